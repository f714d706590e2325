/*
 * Builds static lists of installed apps for display, sorted by name, plus an index of where each
 * initial letter first appears. getList clears and refills all four static collections from
 * PackageManager, leaving out this app, launcher packages and most system packages, and saves each
 * label in preferences. getInitial supplies the letter for the index, turning Hangul syllables
 * into their initial consonant. The lists stay empty until getList has run, since no other code
 * shown fills them.
 */
package com.obriro.smartlock.applist;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import com.obriro.smartlock.ApplicationClass;
import com.obriro.smartlock.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppList {

    /**
     * Installed apps shown in the list, sorted by name.
     */
    public static List<AppListItem> ITEMS = new ArrayList<AppListItem>();

    /**
     * The listed apps, by ID.
     */
    public static Map<String, AppListItem> ITEM_MAP = new HashMap<String, AppListItem>();

    /**
     * Flat pairs of an initial and the ITEMS index where it first appears, both as strings: for
     * names Alarm, Apps, Browser it holds A, 0, B, 2.
     */
    public static ArrayList<String> mCharList = new ArrayList<String>();
    /**
     * Package names in the same order as ITEMS after sorting.
     */
    public static ArrayList<String> mItemListIndex = new ArrayList<String>();

    /**
     * Nineteen entries, indexed 0 to 18 by the initial-consonant number getInitial computes.
     */
    private static final char[] CHO = {0x3131, 0x3132, 0x3134, 0x3137, 0x3138,
            0x3139, 0x3141, 0x3142, 0x3143, 0x3145, 0x3146, 0x3147, 0x3148,
            0x3149, 0x314a, 0x314b, 0x314c, 0x314d, 0x314e};

    /**
     * All four collections are emptied first, so a repeat call rebuilds them instead of appending;
     * it returns true on every run that completes.
     */
    public static boolean getList() {
        if(ITEMS != null) {
            ITEMS.clear();
        }

        if(ITEM_MAP != null) {
            ITEM_MAP.clear();
        }

        if(mCharList != null) {
            mCharList.clear();
        }

        if(mItemListIndex != null) {
            mItemListIndex.clear();
        }

        PackageManager manager = ApplicationClass.getContext().getPackageManager();
        Intent mainIntent = new Intent("android.intent.action.MAIN", null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> resList = manager.queryIntentActivities(mainIntent, 0);
        Collections.sort(resList, new ResolveInfo.DisplayNameComparator(manager));

        List<PackageInfo> packs = manager.getInstalledPackages(0);

        boolean bViewSystemApp = SharedPreference.getInstance().getValue("setting_view_system_apps", false);

        // i indexes packs, not ITEMS, so kept items get ids with gaps, such as 0, 3, 4.
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo packageInfo = packs.get(i);
            ApplicationInfo appInfo = packageInfo.applicationInfo;

            if (packageInfo.packageName.equals("com.obriro.smartlock")) {
                continue;
            }

            // Any package whose name contains launcher, in any letter case, is left out.
            if(packageInfo.packageName.toLowerCase().contains("launcher")) {
                continue;
            }

            if(((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) || ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 1)) {

                // With system apps hidden, a flagged package stays only if its name holds a
                // keyword and its label lacks com.; com.android.camera2 labelled Camera is kept, a
                // package matching no keyword is skipped.
                if (bViewSystemApp == false) {
                    String lowerCasePkg = packageInfo.packageName.toLowerCase();

                    // Hidden system apps: only well-known user-facing ones stay in the list
                    if (!(lowerCasePkg.contains("calendar")
                            || lowerCasePkg.contains("camera")
                            || lowerCasePkg.contains("chrome")
                            || lowerCasePkg.contains("contacts")
                            || lowerCasePkg.contains("facebook")
                            || lowerCasePkg.contains("evernote")
                            || lowerCasePkg.contains("gallery")
                            || lowerCasePkg.contains("gmail")
                            || lowerCasePkg.contains("maps")
                            || lowerCasePkg.contains("music")
                            || lowerCasePkg.contains("photos")
                            || lowerCasePkg.contains("video")
                            || lowerCasePkg.contains("weather")
                            || lowerCasePkg.contains("youtube"))
                            || packageInfo.applicationInfo.loadLabel(manager).toString().contains("com.")) {
                        continue;
                    }
                }
            }

            AppList.addItem(AppList.createItems(i, packageInfo.applicationInfo.loadLabel(manager).toString(),
                    packageInfo.applicationInfo.loadIcon(ApplicationClass.getContext().getPackageManager()), packageInfo.packageName));

            // The label is also saved under the package name plus _name, overwritten on each call.
            SharedPreference.getInstance().putValue(packageInfo.packageName + "_name", packageInfo.applicationInfo.loadLabel(manager).toString());
        }

        try {
            // Case-insensitive sort; if it throws, ITEMS keeps the packs order.
            Collections.sort(ITEMS, new NameAscCompare());
        }
        catch (Exception e) {

        }

        // mCharList was emptied above, so this block builds it afresh each time.
        if (mCharList.size() == 0) {
            for (int i = 0; i < ITEMS.size(); i++) {
                mItemListIndex.add(ITEMS.get(i).pack);

                if (mCharList.size() == 0) {
                    mCharList.add(getInitial(ITEMS.get(i).name));
                    mCharList.add(String.valueOf(i));
                }
                else {
                    // size minus 2 is the last stored initial, so a new pair is added only when
                    // the initial differs from the item before.
                    if (!mCharList.get(mCharList.size() - 2).equals(getInitial(ITEMS.get(i).name))) {
                        mCharList.add(getInitial(ITEMS.get(i).name));
                        mCharList.add(String.valueOf(i));
                    }
                }
            }
        }

        return true;
    }

    /**
     * Reads the first character, so an empty name throws StringIndexOutOfBoundsException.
     */
    public static String getInitial(String in) {

        // Hangul syllable: map to its initial consonant
        if (in.charAt(0) >= 0xAC00 && in.charAt(0) <= 0xD7A3) {
            // Syllables come in blocks of 21 vowels times 28 finals per initial, so the offset
            // divided by 588 is the initial index: offset 588 gives 588/28 = 21, then 21/21 = 1
            // and CHO[1]; the last syllable, offset 11171, gives 18.
            char uniVal = (char) (in.charAt(0) - 0xAC00);
            char cho = (char) (((uniVal - (uniVal % 28)) / 28) / 21);
            return String.valueOf(CHO[cho]);
        } else {
            // Other characters are upper-cased, so names starting with a and A share one index
            // entry.
            return String.valueOf(in.charAt(0)).toUpperCase();
        }
    }

    /**
     * A repeated id would replace the map entry but still add a second list item.
     */
    private static void addItem(AppListItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    private static AppListItem createItems(int pos, String name, Drawable drawable, String pack) {
        return new AppListItem(String.valueOf(pos), name, drawable, pack);
    }

    /**
     * An installed app shown in the list.
     */
    public static class AppListItem {
        /**
         * The app's position in the installed-package list as a string, and its ITEM_MAP key.
         */
        public final String id;
        public final String name;
        public final Drawable icon;
        public final String pack;

        public AppListItem(String id, String name, Drawable icon, String pack) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.pack = pack;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Compares upper-cased names, so letter case doesn't change the order.
     */
    static class NameAscCompare implements Comparator<AppListItem> {
        public int compare(AppListItem list1, AppListItem list2) {
            return list1.name.toUpperCase().compareTo(list2.name.toUpperCase());
        }
    }
}
