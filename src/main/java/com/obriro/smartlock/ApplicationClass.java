/*
 * Keeps the application Context captured in onCreate, plus a set of public static flags and
 * strings that other components read and write as process-wide state. getContext and
 * noticeVibrator both depend on onCreate having run, because mContext stays null until then.
 */
package com.obriro.smartlock;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;

import java.util.ArrayList;

public class ApplicationClass extends Application{
    private static Context mContext;
    public static String mSelectItem ="";
    public static String mSelectItemName = "";

    public static boolean mPassOk;

    public static String mTopAppPackage ="";
    public static String mTopAppPackageName ="";
    public static boolean mShowAllAppList = true;

    public static String mLocationSetting = "";

    public static long mCurrentLocMeasTime = 0;
    public static boolean mSubMenuOpen = false;
    public static boolean mAppStartLock = false;
    public static String mLockingByAnotherService = "";
    public static boolean mChangePassword = false;
    public static boolean mFakeNotiSettingChanged = false;
    public static boolean mAppGuide = false;
    public static boolean mAppListLoadingComplete = false;
    public static ArrayList<Integer> mUsageAppListIndex = null;
    public static int mPreviousItemIndex = 0;
    public static boolean mFingerSettingFailForSamsung = false;
    public static String mPreviousLockName = "";
    public static long mPreviousLockTime = 0;

    public static int mSettingCheckStep = 0;
    public static int mLockviewSettingType = 0;
    public static boolean mGetUsageSetting = false;
    public static boolean mNeedRestart = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, unlike an activity context, so it
        // can be held in a static field.
        mContext = getApplicationContext();
    }

    public static Context getContext(){
        return mContext;
    }

    public static void noticeVibrator() {
        Vibrator vibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern is a delay of 0 ms, a 20 ms vibration and a 20 ms pause; repeat index -1
        // plays it once, giving a single short tick.
        long[] pattern = {0, 20, 20};
        vibrator.vibrate(pattern, -1);
    }
}
