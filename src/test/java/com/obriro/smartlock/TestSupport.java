/*
 * Base class for the Robolectric tests. Before each test it takes the application as context and
 * puts the statics of ApplicationClass and AppList, along with private fields of two service
 * classes, back to start values. It also gives helpers to reach the preference store, install a
 * fake launcher app, enable the app's accessibility service and advance the main looper.
 */
package com.obriro.smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.accessibility.AccessibilityManager;

import com.obriro.smartlock.applist.AppList;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Base of the tests: the app keeps its state in statics, which outlive one Robolectric test, so
 * each test starts from the values a fresh process has.
 */
public abstract class TestSupport {

    /**
     * The Robolectric application, set anew before each test.
     */
    protected Context context;

    @Before
    public void resetProcessState() {
        context = RuntimeEnvironment.getApplication();
        // Each static is written back by hand, so a static added to ApplicationClass keeps the
        // previous test's value unless it is reset here too.
        ApplicationClass.mSelectItem = "";
        ApplicationClass.mSelectItemName = "";
        ApplicationClass.mPassOk = false;
        ApplicationClass.mTopAppPackage = "";
        ApplicationClass.mTopAppPackageName = "";
        ApplicationClass.mShowAllAppList = true;
        ApplicationClass.mLocationSetting = "";
        ApplicationClass.mCurrentLocMeasTime = 0;
        ApplicationClass.mSubMenuOpen = false;
        ApplicationClass.mAppStartLock = false;
        ApplicationClass.mLockingByAnotherService = "";
        ApplicationClass.mChangePassword = false;
        ApplicationClass.mFakeNotiSettingChanged = false;
        ApplicationClass.mAppGuide = false;
        ApplicationClass.mAppListLoadingComplete = false;
        ApplicationClass.mUsageAppListIndex = null;
        ApplicationClass.mPreviousItemIndex = 0;
        ApplicationClass.mFingerSettingFailForSamsung = false;
        ApplicationClass.mPreviousLockName = "";
        ApplicationClass.mPreviousLockTime = 0;
        ApplicationClass.mSettingCheckStep = 0;
        ApplicationClass.mLockviewSettingType = 0;
        ApplicationClass.mGetUsageSetting = false;
        ApplicationClass.mNeedRestart = false;
        // The shared app list collections are emptied in place rather than replaced, so any
        // reference already held to them sees them empty.
        AppList.ITEMS.clear();
        AppList.ITEM_MAP.clear();
        AppList.mCharList.clear();
        AppList.mItemListIndex.clear();
        // These fields are private, so they are set through reflection: the LocDetectAlarmRegister
        // instance to null, and GoogleApiClientService back to not connected with no client.
        ReflectionHelpers.setStaticField(LocDetectAlarmRegister.class, "uniqueInstance", null);
        ReflectionHelpers.setStaticField(GoogleApiClientService.class, "mConnected", false);
        ReflectionHelpers.setStaticField(GoogleApiClientService.class, "mGApiClient", null);
    }

    protected static SharedPreference prefs() {
        return SharedPreference.getInstance();
    }

    /** Installs an app with a launcher activity, as the phone's app list would show it. */
    protected void installApp(String packageName, String label) {
        // The package gets an installed PackageInfo and a launcher activity, <package>.Main with
        // MAIN and LAUNCHER, so a query for launcher activities finds it. The label goes into both
        // name and nonLocalizedLabel, so either read returns it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter("android.intent.action.MAIN");
        filter.addCategory("android.intent.category.LAUNCHER");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Turns on this app's accessibility service, AppCheckService2, in the system settings. */
    protected void enableAccessibility() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // setComponentName is hidden API, so it is called through reflection to make the info name
        // AppCheckService2 in this package.
        ReflectionHelpers.callInstanceMethod(info, "setComponentName",
                ReflectionHelpers.ClassParameter.from(ComponentName.class, new ComponentName(context, AppCheckService2.class)));
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The list replaces what Robolectric reports as enabled; afterwards this one service is
        // the only enabled one.
        shadowOf(am).setEnabledAccessibilityServiceList(new ArrayList<>(Collections.singletonList(info)));
    }

    protected static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the main looper's clock forward by millis and runs each task due by then, so
        // posted delays pass without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }
}
