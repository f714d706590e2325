/*
 * Shows a splash layout, then on each resume records "screen_on" and refreshes the usage-stats
 * flag. It starts loading the app list on the thread pool and, 800 ms later, decides where to go.
 * If setup is complete and the app's accessibility service is enabled, it marks the app as the
 * lock target and opens the lock screen for the stored lock type. Otherwise it opens the first
 * setup wizard screen. In both cases it finishes, so back does not return to the splash.
 */
package com.obriro.smartlock;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.accessibility.AccessibilityManager;

import com.obriro.smartlock.applist.AppList;

import java.util.List;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreference.getInstance().putValue("screen_on", true);

        // Writes false only when usage access is granted; when it is not, the stored value is left
        // as it was.
        if (checkUsageSetting()) {
            SharedPreference.getInstance().putValue("not_support_usage_setting", false); // support usage stats
        }

        // THREAD_POOL_EXECUTOR runs the load in parallel instead of queuing on the serial default
        // executor; the navigation below does not wait for mAppListLoadingComplete.
        new ApplistLoadingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // The no-argument Handler binds to the looper of the calling thread, here the main thread
        // in onResume, so handleMessage runs on the UI thread after the 800 ms delay.
        new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (SharedPreference.getInstance().getValue("setupwizard_complete", false)
                        && SplashActivity.isAccessibilityEnabled()) {
                    // Both static fields are set before showLockActivity, so they are in place
                    // when the lock screen starts; the app name string is stored as the top app's
                    // package name.
                    ApplicationClass.mAppStartLock = true;
                    ApplicationClass.mTopAppPackageName = getString(R.string.app_name);

                    showLockActivity();
                } else {
                    startActivity(new Intent(ApplicationClass.getContext(), SetupWizard1.class));
                }
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
                finish();
            }
        }.sendEmptyMessageDelayed(0, 800);
    }

    /**
     * Walks the enabled accessibility services of every feedback type, looking for the exact id
     * "com.obriro.smartlock/.AppCheckService2". An empty list returns false, and renaming or
     * moving that service class makes the match fail.
     */
    public static boolean isAccessibilityEnabled() {
        boolean enabled = false;

        AccessibilityManager am = (AccessibilityManager) ApplicationClass.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo service : runningServices) {
            if ("com.obriro.smartlock/.AppCheckService2".equals(service.getId())) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }

    private void showLockActivity() {
        // A missing key defaults to LOCK_TYPE_NUMBER and opens PasswordActivity; a stored value
        // matching no case starts nothing, yet the handler still finishes the splash.
        switch (SharedPreference.getInstance().getValue("lock_type", Constants.LOCK_TYPE_NUMBER)) {
            case Constants.LOCK_TYPE_NUMBER:
                startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                break;
            case Constants.LOCK_TYPE_PATTERN:
                startActivity(new Intent(ApplicationClass.getContext(), PatternActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case Constants.LOCK_TYPE_FINGERPRINT:
                // Fingerprint needs "fingerprint_support" to be true; with it, "fingerprint_type"
                // 1 takes the first branch, and every other value, like missing support, ends in
                // PasswordActivity.
                if (SharedPreference.getInstance().getValue("fingerprint_support", false)) {
                    if (SharedPreference.getInstance().getValue("fingerprint_type", 0) == 1) {
                        // samsung fingerprint
                        startActivity(new Intent(ApplicationClass.getContext(), FingerprintSamsungActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } else if (SharedPreference.getInstance().getValue("fingerprint_type", 0) == 1) {
                        startActivity(new Intent(ApplicationClass.getContext(), FingerprintActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    } else {
                        // fall back to the password lock
                        startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                    }
                } else {
                    // fingerprint not supported, start default password lock activity
                    startActivity(new Intent(ApplicationClass.getContext(), PasswordActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                }
                break;
        }
    }

    /**
     * Returns true below API 21 without any check. From API 21 it asks AppOpsManager about
     * OPSTR_GET_USAGE_STATS for this app's uid, and only MODE_ALLOWED counts, so MODE_DEFAULT
     * yields false. A missing package info also yields false.
     */
    private boolean checkUsageSetting() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                PackageManager packageManager = getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        applicationInfo.uid, applicationInfo.packageName);
                return (mode == AppOpsManager.MODE_ALLOWED);

            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            return true;
        }
    }

    private class ApplistLoadingAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void ... params) {
            // The flag is lowered when the background work starts and raised again in
            // onPostExecute on the UI thread, so it reads false while the list loads; the result
            // of getList is not used here.
            ApplicationClass.mAppListLoadingComplete = false;
            AppList.getList();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            ApplicationClass.mAppListLoadingComplete = true;
        }
    }
}
