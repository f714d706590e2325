package com.obriro.smartlock.applist;

import android.graphics.drawable.Drawable;

import com.obriro.smartlock.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Filters AppList.ITEMS to the apps named in the saved "privacy_list"; AppList.getList() must run
 * first.
 */
public class PrivacyAppList {

    /**
     * Listed apps that are in the saved privacy list, sorted by name.
     */
    public List<AppListItem> ITEMS = new ArrayList<AppListItem>();

    /**
     * The privacy apps, by ID.
     */
    public static Map<String, AppListItem> ITEM_MAP = new HashMap<String, AppListItem>();

    public PrivacyAppList() {
        ITEMS.clear();

        for(int i=0;i<AppList.ITEMS.size();i++) {
            // Each entry is ",pkg", so only a whole listed name matches.
            if((SharedPreference.getInstance().getValue("privacy_list", "") + ",").contains("," + AppList.ITEMS.get(i).pack + ",")) {
                // These two names are never shown in the locked-apps list.
                if("android".equals(AppList.ITEMS.get(i).pack) || "com".equals(AppList.ITEMS.get(i).pack)){

                }
                else {
                    addItem(createItems(AppList.ITEMS.get(i).id, AppList.ITEMS.get(i).name, AppList.ITEMS.get(i).icon, AppList.ITEMS.get(i).pack));
                }
            }
        }

        Collections.sort(ITEMS, new NameAscCompare());
    }

    private void addItem(AppListItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }

    private static AppListItem createItems(String id, String name, Drawable drawable, String pack) {
        return new AppListItem(id, name, drawable, pack);
    }

    /**
     * An app in the privacy list.
     */
    public static class AppListItem {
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

    static class NameAscCompare implements Comparator<AppListItem> {
        public int compare(AppListItem list1, AppListItem list2) {
            // Case-sensitive, unlike AppList, so upper-case names sort before lower-case ones.
            return list1.name.compareTo(list2.name);
        }
    }
}
