/*
 * Polls during setup: every 500 ms it checks the permission chosen by
 * ApplicationClass.mSettingCheckStep, where step 1 checks this app's accessibility service and
 * step 2 checks usage access. Once that permission is granted, it opens SetupWizard1 and stops
 * itself. Any other step value makes each tick do nothing.
 */
package com.obriro.smartlock;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.accessibility.AccessibilityManager;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SettingCheckService extends Service{
	private Timer mTimer;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A daemon timer, so it does not keep the process alive; onDestroy cancels it. Each start
		// command cancels the timer of the one before, so only one is polling.
		if(mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer("uiTimer", true);
		mTimer.schedule(new CheckTimerTask(), 500, 500);

		return super.onStartCommand(intent, flags, startId);
	}

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if(mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		super.onDestroy();
	}

	private class CheckTimerTask extends TimerTask {
		@Override
		public void run() {
			// The task runs on the timer thread and starts the activity from a service context,
			// which needs FLAG_ACTIVITY_NEW_TASK. stopSelf leads to onDestroy, which cancels the
			// timer and ends further ticks.
			if(ApplicationClass.mSettingCheckStep == 1) {
				// 접근성
                if(isAccessibilityEnabled()) { // ON
                    startActivity(new Intent(ApplicationClass.getContext(), SetupWizard1.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					SettingCheckService.this.stopSelf();
                }
			}
			else if(ApplicationClass.mSettingCheckStep == 2){
				// 어플 접근 권한
                if(checkUsageSetting()){ // ON
                    startActivity(new Intent(ApplicationClass.getContext(), SetupWizard1.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					SettingCheckService.this.stopSelf();
                }
            }
		}
	}

	private boolean checkUsageSetting() {
		// Before Lollipop there is no usage access setting to check, so the method returns true.
		// Otherwise only MODE_ALLOWED counts; any other mode gives false, and so does a failed
		// lookup of this package.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				PackageManager packageManager = getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
				AppOpsManager appOpsManager = (AppOpsManager) getSystemService(APP_OPS_SERVICE);
				int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
				return (mode == AppOpsManager.MODE_ALLOWED);
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		} else {
			return true;
		}
	}

	public static boolean isAccessibilityEnabled() {
		AccessibilityManager manager = (AccessibilityManager) ApplicationClass.getContext().getSystemService(ACCESSIBILITY_SERVICE);
		List<AccessibilityServiceInfo> runningServices = manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);

		boolean isEnabled = false;
		for(AccessibilityServiceInfo service : runningServices){
			// Looks for the component id of this app's AppCheckService2 among enabled services of
			// every feedback type. The method is static, so it can be called without a running
			// instance.
			if("com.obriro.smartlock/.AppCheckService2".equals(service.getId())){
				isEnabled = true;
				break;
			}
		}

		return isEnabled;
	}
}
