/*
 * Runs the first setup screen, which walks the user through enabling this app's accessibility
 * service and then usage access. Each permission button writes a step number to
 * ApplicationClass.mSettingCheckStep, starts SettingCheckService and opens the matching system
 * settings page. Resuming, moving on or closing the screen stops that service again. Half a second
 * after every resume, the screen re-reads both permissions and highlights the next action. It
 * enables Next only when accessibility is on and usage access is either granted or waived through
 * the underlined link. Next re-checks the same conditions, then opens SetupWizard2 on API 23 and
 * later, or SetupWizard3 below that.
 */
package com.obriro.smartlock;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obriro.smartlock.customtoast.TastyToast;

import java.util.List;

public class SetupWizard1 extends AppCompatActivity {

    /**
     * The views are bound once in onCreate, and onButtonClick dispatches on their view ids.
     */
    private Button mButtonNext;
    private Button mButtonPermission1;
    private Button mButtonPermission2;
    private ImageView mImageviewExample;
    private TextView mTextviewTitle;
    private TextView mTextviewDesc;
    private TextView mTextviewMoveNotSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wizard1);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);

        mTextviewTitle = (TextView)findViewById(R.id.textview_setupwizard_title1);
        mTextviewDesc = (TextView)findViewById(R.id.textview_permission_desc);
        mImageviewExample = (ImageView)findViewById(R.id.imageview_permission_example);

        //밑줄넣기
        mTextviewMoveNotSetting = (TextView)findViewById(R.id.textview_move_not_setting);
        SpannableString content = new SpannableString(getString(R.string.move_not_setting));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mTextviewMoveNotSetting.setText(content);

        mButtonPermission1 = (Button)findViewById(R.id.button_setupwizard1_1);
        mButtonPermission2 = (Button)findViewById(R.id.button_setupwizard1_2);
        mButtonNext = (Button)findViewById(R.id.button_setupwizard1_3);

        // Below API 21 only the accessibility step is offered: the first button is removed from
        // the layout, and the second button is relabelled to stand in for it. The title also
        // switches to an alternate string.
        if(Build.VERSION.SDK_INT < 21) {
            mTextviewTitle.setText(getString(R.string.title_activity_setup_wizard1_not_m));
            mButtonPermission1.setVisibility(View.GONE);
            mButtonPermission2.setText(getResources().getString(R.string.request_1));
        }

        // The guide flag is set as soon as this screen is created, before any permission has been
        // granted.
        SharedPreference.getInstance().putValue("first_user_guide", true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Coming back from a settings page ends the SettingCheckService that a permission button
        // started, so the service does not outlive the trip to system settings.
        stopService(new Intent(ApplicationClass.getContext(), SettingCheckService.class));

        // The link and example image are reset here, and the real state is chosen after the delay
        // below, so each resume starts from the default layout.
        mTextviewMoveNotSetting.setVisibility(View.GONE);
        mImageviewExample.setVisibility(View.VISIBLE);

        // Handler() binds to the looper of the calling thread, which is the main thread in
        // onResume, so the check runs on the UI thread 500 ms later and may touch views directly.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                // There are three states: accessibility missing (step 1); accessibility on but
                // usage access neither granted nor waived (step 2); or both satisfied (done). For
                // example, accessibility on, checkOpNoThrow returning MODE_DEFAULT and no waiver
                // lands in step 2.
                if(isAccessibilityEnabled()) {
                    if (checkUsageSetting() || SharedPreference.getInstance().getValue("not_support_usage_setting", false)) {
                        mTextviewMoveNotSetting.setVisibility(View.GONE);
                        mButtonNext.setEnabled(true);
                        mTextviewDesc.setText(getString(R.string.first_permission_desc_3));
                        mImageviewExample.setVisibility(View.GONE);
                        mButtonPermission1.setBackgroundColor(getResources().getColor(R.color.light_gray));
                        mButtonPermission2.setBackgroundColor(getResources().getColor(R.color.light_gray));
                        mButtonNext.setBackgroundColor(getResources().getColor(R.color.primary_light3));
                    } else {
                        // Step 2 also reveals the link that lets the user waive usage access,
                        // which is stored as not_support_usage_setting.
                        mTextviewMoveNotSetting.setVisibility(View.VISIBLE);
                        mTextviewDesc.setText(getString(R.string.first_permission_desc_2));
                        mImageviewExample.setImageResource(R.drawable.permission_example_2);
                        mButtonPermission2.setEnabled(true);
                        mButtonNext.setEnabled(false);
                        mButtonPermission1.setBackgroundColor(getResources().getColor(R.color.light_gray));
                        mButtonPermission2.setBackgroundColor(getResources().getColor(R.color.primary_light3));
                        mButtonNext.setBackgroundColor(getResources().getColor(R.color.light_gray));
                    }
                } else {
                    // Step 1 highlights only the accessibility request, and Next stays off until
                    // the check passes.
                    mTextviewDesc.setText(getString(R.string.first_permission_desc_1));
                    mImageviewExample.setImageResource(R.drawable.permission_example_1);
                    mButtonPermission1.setEnabled(true);
                    // Below API 21 the second button is the accessibility request button.
                    mButtonPermission2.setEnabled(Build.VERSION.SDK_INT < 21);
                    mButtonNext.setEnabled(false);
                    mButtonPermission1.setBackgroundColor(getResources().getColor(R.color.primary_light3));
                    mButtonPermission2.setBackgroundColor(getResources().getColor(Build.VERSION.SDK_INT < 21 ? R.color.primary_light3 : R.color.light_gray));
                    mButtonNext.setBackgroundColor(getResources().getColor(R.color.light_gray));
                }
            }
        };
        // The message carries no data; only its delivery time matters.
        mHandler.sendEmptyMessageDelayed(0,500);
    }

    /**
     * Left empty, so the back key does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping the service again here keeps it from outliving this screen, however the screen
        // is closed.
        stopService(new Intent(ApplicationClass.getContext(), SettingCheckService.class));
    }

    /**
     * A single click dispatcher for this screen; views not listed in the switch are ignored.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            // The waiver is stored before the UI changes, so later resumes and the Next check
            // treat usage access as satisfied even if it is never granted. The delayed message
            // then redraws the screen in the same done state that the resume check uses, one
            // second later.
            case R.id.textview_move_not_setting:
                TastyToast.makeText(ApplicationClass.getContext(), getString(R.string.move_not_setting_desc), TastyToast.LENGTH_LONG, TastyToast.INFO);
                SharedPreference.getInstance().putValue("not_support_usage_setting", true);

                stopService(new Intent(ApplicationClass.getContext(), SettingCheckService.class));

                Handler mHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mButtonNext.setEnabled(true);
                        mTextviewDesc.setText(getString(R.string.first_permission_desc_3));
                        mImageviewExample.setVisibility(View.GONE);
                        mButtonPermission1.setBackgroundColor(getResources().getColor(R.color.light_gray));
                        mButtonPermission2.setBackgroundColor(getResources().getColor(R.color.light_gray));
                        mButtonNext.setBackgroundColor(getResources().getColor(R.color.primary_light3));
                        mTextviewMoveNotSetting.setVisibility(View.GONE);
                    }
                };
                mHandler.sendEmptyMessageDelayed(0,1000);
                break;
            case R.id.button_setupwizard1_1:
                try {
                    // The step number is written before the service starts, and the usage access
                    // case below writes 2. Any failure, such as no activity handling the settings
                    // intent, shows an error toast instead of crashing.
                    ApplicationClass.mSettingCheckStep = 1;
                    startService(new Intent(ApplicationClass.getContext(), SettingCheckService.class));
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    Toast.makeText(this, getString(R.string.toast_setting_guide), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    TastyToast.makeText(ApplicationClass.getContext(), "ERROR", TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                }
                break;
            case R.id.button_setupwizard1_2:
                // Guarded because ACTION_USAGE_ACCESS_SETTINGS only exists from API 21. Below
                // that, this button asks for accessibility, as the hidden first button does.
                if(Build.VERSION.SDK_INT >= 21) {
                    try {
                        ApplicationClass.mSettingCheckStep = 2;
                        startService(new Intent(ApplicationClass.getContext(), SettingCheckService.class));
                        startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        Toast.makeText(this, getString(R.string.toast_setting_guide), Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        TastyToast.makeText(ApplicationClass.getContext(), "ERROR", TastyToast.LENGTH_SHORT, TastyToast.ERROR);
                    }
                } else {
                    // mButtonPermission1 has the id button_setupwizard1_1, so this call re-enters
                    // the switch at the accessibility case even though that button is hidden below
                    // API 21.
                    onButtonClick(mButtonPermission1);
                }
                break;
            case R.id.button_setupwizard1_3:
                // Next re-checks the live state rather than trusting its enabled flag, and if
                // either condition fails the click does nothing.
                if(isAccessibilityEnabled()) {

                    if(checkUsageSetting() || SharedPreference.getInstance().getValue("not_support_usage_setting", false)) {
                        // Runtime permissions exist from API 23, so older devices skip the
                        // permission screen and go straight to SetupWizard3.
                        if(Build.VERSION.SDK_INT >= 23)
                            startActivity(new Intent(ApplicationClass.getContext(), SetupWizard2.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        else
                            startActivity(new Intent(ApplicationClass.getContext(), SetupWizard3.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                        stopService(new Intent(ApplicationClass.getContext(), SettingCheckService.class));

                        // Called right after startActivity so that the slide animation covers this
                        // transition, matching the one run in onCreate.
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_in_left);
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Reads the usage-stats app op for this package's uid. Only MODE_ALLOWED counts as granted;
     * any other mode, or a package that cannot be found, yields false.
     */
    private boolean checkUsageSetting() {
        boolean granted = false;

        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return granted;
    }

    /**
     * Static, so it can be called without an instance, and it reads the system service through the
     * application context. It asks for enabled services of every feedback type and returns true
     * only on an exact id match with AppCheckService2; an empty list gives false.
     */
    public static boolean isAccessibilityEnabled() {
        AccessibilityManager accessibilityManager = (AccessibilityManager)ApplicationClass.getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo info : runningServices) {
            if ("com.obriro.smartlock/.AppCheckService2".equals(info.getId())) {
                return true;
            }
        }
        return false;
    }
}
