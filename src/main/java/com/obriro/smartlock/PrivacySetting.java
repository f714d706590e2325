/*
 * Keeps per-app lock settings for the app named by ApplicationClass.mSelectItem in the
 * SharedPreference store, and starts or stops the background services that enforce them.
 * privacyEnable adds the app to, or drops it from, the comma-led "privacy_list" and then recounts
 * the list. setPrivacy writes the lock type or a smart condition under keys that end in the
 * package name. Both methods use removeSelectItem so a list holds at most one ",pkg" entry per
 * app, and both rebuild the usage-stats index through setUsageApp when
 * ApplicationClass.mGetUsageSetting is set. Callers must set mSelectItem before calling either
 * method, since every key and every list edit is built from it.
 */
package com.obriro.smartlock;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class PrivacySetting {
    /**
     * Volatile, so the unlocked null test in getInstance only ever sees a fully constructed object
     * that another thread published.
     */
    private static volatile PrivacySetting uniqueInstance;

    private PrivacySetting(){
    }

    /**
     * Creates the single instance lazily. The second null test inside the lock stops two threads
     * that both passed the first test from each creating an instance.
     */
    public static PrivacySetting getInstance(){
        if(uniqueInstance == null){
            synchronized (PrivacySetting.class){
                if(uniqueInstance == null){
                    uniqueInstance = new PrivacySetting();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Turns locking on or off for mSelectItem. It stores a per-app boolean under the package name
     * itself and edits "privacy_list". On enable, it starts AppCheckService only when the
     * "service_app_check_started" flag is false and the engine setting equals
     * SETTING_ENGINE_POWER.
     */
    public void privacyEnable(boolean enable){
        // 잠금 목록 추가/삭제
        String lockList = SharedPreference.getInstance().getValue("privacy_list", "");

        if (enable) {
            SharedPreference.getInstance().putValue(ApplicationClass.mSelectItem, true);
            // Strip any earlier entry before appending, so enabling twice leaves a single ",pkg"
            // entry.
            lockList = removeSelectItem(lockList);
            SharedPreference.getInstance().putValue("privacy_list", lockList + "," + ApplicationClass.mSelectItem);
            // Let Service to check activity
            if(!SharedPreference.getInstance().getValue("service_app_check_started", false)) {
                if(SharedPreference.getInstance().getValue("setting_new_engine", 0) == Constants.SETTING_ENGINE_POWER) {
                    ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), AppCheckService.class));
                }
            }
        }
        // 잠금 목록 삭제
        else {
            SharedPreference.getInstance().putValue(ApplicationClass.mSelectItem, false);
            lockList = removeSelectItem(lockList);
            SharedPreference.getInstance().putValue("privacy_list", lockList);
        }
        // The list is stored with a leading comma, so split gives an empty first element, which
        // the minus one discounts. For example, ",a,b" splits to ["", "a", "b"] and counts 2,
        // while an empty list splits to [""] and counts 0.
        SharedPreference.getInstance().putValue("privacy_cnt", SharedPreference.getInstance().getValue("privacy_list", "").split(",").length - 1);

        if(ApplicationClass.mGetUsageSetting) {
            setUsageApp();
        }
    }

    /**
     * Applies one setting choice i to mSelectItem. ALWAYS, SMART and RECORD write "privacy_type"
     * only when check is true, so unchecking them writes nothing. The other cases store check as a
     * per-app boolean.
     */
    public void setPrivacy(int i, boolean check){
        switch(i) {
            case Constants.ALWAYS:
                if(check) {
                    SharedPreference.getInstance().putValue("privacy_type" + ApplicationClass.mSelectItem, Constants.PRIVACY_TYPE_ALWAYS);
                    // The recursive call also runs setUsageApp, so when mGetUsageSetting is set
                    // the index is rebuilt twice in one call.
                    setPrivacy(Constants.ACTIVITY, false); // turn the smart activity lock off
                }
                break;
            case Constants.SMART:
                if(check) {
                    SharedPreference.getInstance().putValue("privacy_type" + ApplicationClass.mSelectItem, Constants.PRIVACY_TYPE_SMART);
                }
                break;

            // SMART
            case Constants.ACTIVITY: // smart activity
                if(check) {
                    SharedPreference.getInstance().putValue("privacy_type_smart_activity" + ApplicationClass.mSelectItem, true);
                    String lockList = SharedPreference.getInstance().getValue("privacy_type_smart_activity_list", "");
                    lockList = removeSelectItem(lockList);
                    SharedPreference.getInstance().putValue("privacy_type_smart_activity_list", lockList + "," + ApplicationClass.mSelectItem);
                }
                else {
                    SharedPreference.getInstance().putValue("privacy_type_smart_activity" + ApplicationClass.mSelectItem, false);
                    SharedPreference.getInstance().putValue("privacy_type_smart_activity_list",
                            removeSelectItem(SharedPreference.getInstance().getValue("privacy_type_smart_activity_list", "")));
                }
                // The activity recognition service runs only while at least one app is on the
                // smart activity list. Removing the last ",pkg" leaves "" and stops the service.
                // The service is started only if its started flag is not already set.
                if(SharedPreference.getInstance().getValue("privacy_type_smart_activity_list", "").equals("")){
                    ApplicationClass.getContext().stopService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));
                }
                else{
                    if(!SharedPreference.getInstance().getValue("service_google_recognition_started", false)) {
                        ApplicationClass.getContext().startService(new Intent(ApplicationClass.getContext(), GoogleApiClientService.class));
                    }
                }
                break;
            case Constants.PLACE: // place
                if(check) {
                    SharedPreference.getInstance().putValue("privacy_type_smart_place" + ApplicationClass.mSelectItem, true);
                } else {
                    SharedPreference.getInstance().putValue("privacy_type_smart_place" + ApplicationClass.mSelectItem, false);
                }
                break;
            case Constants.PLACE_HOME: // place - home
                if(check) {
                    SharedPreference.getInstance().putValue("privacy_type_smart_place_home" + ApplicationClass.mSelectItem, true);
                } else {
                    SharedPreference.getInstance().putValue("privacy_type_smart_place_home" + ApplicationClass.mSelectItem, false);
                }
                break;
            case Constants.PLACE_OFFICE: // place - office
                if(check) {
                    SharedPreference.getInstance().putValue("privacy_type_smart_place_office" + ApplicationClass.mSelectItem, true);
                } else {
                    SharedPreference.getInstance().putValue("privacy_type_smart_place_office" + ApplicationClass.mSelectItem, false);
                }
                break;
            case Constants.TIME: // time
                if(check) {
                    SharedPreference.getInstance().putValue("privacy_type_smart_time" + ApplicationClass.mSelectItem, true);
                } else {
                    SharedPreference.getInstance().putValue("privacy_type_smart_time" + ApplicationClass.mSelectItem, false);
                }
                break;
            case Constants.RECORD:
                if(check) {
                    SharedPreference.getInstance().putValue("privacy_type" + ApplicationClass.mSelectItem, Constants.PRIVACY_TYPE_RECORD);
                    setPrivacy(Constants.ACTIVITY, false); // turn the smart activity lock off
                }
                break;
        }

        if(ApplicationClass.mGetUsageSetting) {
            setUsageApp();
        }
    }

    /**
     * The list without the selected app's ",pkg" entry; a longer name that starts with it stays.
     */
    private static String removeSelectItem(String list) {
        // Pattern.quote makes the dots in a package name match only literal dots, and the
        // lookahead leaves the following comma in place. For example, with mSelectItem "com.a",
        // ",x,com.a,y" becomes ",x,y".
        return list.replaceAll("," + Pattern.quote(ApplicationClass.mSelectItem) + "(?=,|$)", "");
    }

    /**
     * Records the positions in today's usage stats of apps that are on the lock list. The usage
     * engine reads only that this list exists; it matches recent use by package name.
     */
    private void setUsageApp(){
        try{
            String[] lockedPackages = SharedPreference.getInstance().getValue("privacy_list", "").split(",");

            // Created on first use. It is cleared below on each pass, so it holds positions from
            // the latest query only.
            if(ApplicationClass.mUsageAppListIndex==null) ApplicationClass.mUsageAppListIndex = new ArrayList<>();

            UsageStatsManager mUsageStatsManager = (UsageStatsManager)ApplicationClass.getContext().getSystemService(Context.USAGE_STATS_SERVICE);
            Date now = new Date();
            // The query asks for daily buckets overlapping the last 60,000 ms. Each stored index
            // is a position in this returned list, not a package name.
            List<UsageStats> mUsageStatsList = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now.getTime() - 1000*60, now.getTime());
            ApplicationClass.mUsageAppListIndex.clear();
            for(int i=0; i<mUsageStatsList.size(); i++){
                UsageStats mUsageApp = mUsageStatsList.get(i);
                for(String str : lockedPackages){
                    // An app that appears in several buckets adds several indices.
                    if(str.equals(mUsageApp.getPackageName())) {
                        ApplicationClass.mUsageAppListIndex.add(i);
                    }
                }
            }
        }
        catch (Exception e){
        }
    }
}
