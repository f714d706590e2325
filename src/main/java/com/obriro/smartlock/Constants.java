/*
 * Holds the application's shared constants: string keys under which settings are stored and read
 * through SharedPreference, and small int codes for lock types, privacy modes, recognition
 * sources, places and drawer menu entries. Keys are looked up by their exact text, so changing a
 * key's string orphans anything already saved under it, while renaming only the Java field is
 * harmless. Some keys serve as prefixes with a package name appended, and some int codes are
 * compared against values read back from storage, so their numbers must stay stable once data has
 * been saved.
 */
package com.obriro.smartlock;

import android.graphics.Color;

public class Constants {

    // application information
    public static final String LOG_TAG = "smartlock";
    /**
     * Also used as the folder name on external storage from which the user's chosen gallery
     * background is read, giving a path like <external root>/com.obriro.smartlock/selected_img.
     */
    public static final String MY_PACKAGE_NAME = "com.obriro.smartlock";
    public static final int FINGERPRINT_GENERAL = 1;
    public static final int FINGERPRINT_SAMSUNG = 1;
    /**
     * FingerprintActivity reads FINGERPRINT_TYPE with a default of 0, so an absent key counts as
     * this not-set value until the first successful scan stores 1.
     */
    public static final int FINGERPRINT_NOT_SET = 0;
    public static final int LOCK_TYPE_NUMBER = 1;
    public static final int LOCK_TYPE_PATTERN = 2;
    /**
     * FingerprintActivity stores this code in the shared lock view setting type just before
     * opening the lock view settings screen.
     */
    public static final int LOCK_TYPE_FINGERPRINT = 3;

    // privacy mode
    public static final int PRIVACY_TYPE_ALWAYS = 0;
    public static final int PRIVACY_TYPE_SMART = 1;
    public static final int PRIVACY_TYPE_RECORD = 2;

    // default lock type
    public static final String LOCK_TYPE = "lock_type";
    public static final String FINGERPRINT_SUPPORT = "fingerprint_support";
    public static final String FINGERPRINT_TYPE = "fingerprint_type";
    public static final String SETUPWIZARD_COMPLETE = "setupwizard_complete";
    public static final String FIRST_PATTERN = "first_pattern";
    public static final String PATTERN_ONE_HAND = "pattern_one_hand";
    public static final String PATTERN_SIZE = "pattern_size";
    public static final String PATTERN_MARGIN = "pattern_margin";
    public static final String PATTERN_PADDING = "pattern_padding";
    public static final String PASSWORD = "password";
    public static final String PASS_ONE_HAND = "pass_one_hand";

    // Notification code
    public static final int NOTI_CODE = 657831504;
    public static final String START_PROTECT = "start_protect";
    // privacy mode
    public static final String PRIVACY_TYPE = "privacy_type";
    public static final String PRIVACY_CNT = "privacy_cnt";
    public static final String PRIVACY_LIST = "privacy_list";
    public static final String PRIVACY_CNT_NOTI = "privacy_cnt_noti";


    /*services*/
    //service check
    public static final String SERVICE_APP_CHECK_STARTED = "service_app_check_started";
    public static final String SERVICE_GOOGLE_RECOGNITION_STARTED = "service_google_recognition_started";

    //alarm interval
    public static final int ALARM_INTERVAL_ONE_DAY = 86400000;

    // recognition log
    public static final boolean LOG_ENABLE = false;

    // recognition log location accuracy
    public static final int LOCATION_ACCURACY = 300;

    public static final String SHOW_DELAY = "show_delay";
    public static final String SCREEN_OFF_TIME = "screen_off_time";
    public static final String SCREEN_ON = "screen_on";

    // support devices by usage setting access
    public static final String NOT_SUPPORT_USAGE_SETTING = "not_support_usage_setting";

    // user setting
    public static final String SETTING_SHOW_NOTI = "setting_show_noti";

    public static final String SETTING_LOCK_DELAY = "setting_lock_delay";
    public static final String SETTING_TRY_PRO_VERSION = "setting_try_pro_version";
    public static final String SETTING_USE_FAKE_NOTI = "setting_use_fake_noti";
    public static final String SETTING_VIEW_SYSTEM_APPS = "setting_view_system_apps";

    public static final String SETTING_VIEW_PATTERN_PATH = "setting_view_pattern_path";

    // overlay color
    public static final int SETTING_OVERLAY_COLOR_NONE = 0;
    public static final int SETTING_OVERLAY_COLOR_CUSTOM = 1;
    /**
     * When SETTING_OVERLAY_COLOR_TYPE equals SETTING_OVERLAY_COLOR_NONE, the blur overlay is fully
     * transparent; otherwise the int stored under SETTING_OVERLAY_COLOR is used, falling back to
     * OVERLAY_DEFAULT_COLOR.
     */
    public static final String SETTING_OVERLAY_COLOR = "setting_overlay_color";
    public static final String SETTING_OVERLAY_COLOR_TYPE = "setting_overlay_color_type";
    /**
     * Grey of 50 in each colour channel at alpha 40 out of 255, so about 16 percent opaque (40 /
     * 255 ≈ 0.157).
     */
    public static final int OVERLAY_DEFAULT_COLOR = Color.argb(40, 50, 50, 50);

    public static final int SETTING_ENGINE_BATTERY_SAVING = 0;
    public static final int SETTING_ENGINE_POWER = 1;
    public static final String SETTING_NEW_ENGINE = "setting_new_engine";

    // premium version
    public static final String PREMIUM_VERSION = "preminum_version";

    // blur setting
    public static final String SETTING_BLUR_RADIUS = "setting_blur_radius";
    /**
     * The blur radius and this downsample factor are read with defaults of 10 and 5 and handed to
     * the lock screen's blur view.
     */
    public static final String SETTING_DOWNSAMPLE = "setting_downsample";

    // premium version
    public static final String SETTING_SET_PRO_VERSION = "setting_set_pro_version";

    // recognition setting
    public static final String ACTIVITY_THRESHOLD = "activity_threshold";

    /**
     * Together with PLACE_HOME (4), PLACE_OFFICE (5) and RECORD (7), these codes take the distinct
     * values 0 to 7, so a new code needs an unused number to stay distinguishable.
     */
    public static final int ALWAYS = 0;

    public static final int SMART = 1;
    public static final int ACTIVITY = 2;
    public static final int PLACE = 3;
    public static final int TIME = 6;

    // alarm
    public static final int LOC_DETECT_ALARM_HOME = 1;
    public static final int LOC_DETECT_ALARM_OFFICE = 2;

    // place
    public static final int PLACE_HOME = 4;
    public static final int PLACE_OFFICE = 5;
    public static final int SETTING_HOME_LOC = 0;
    public static final int SETTING_OFFICE_LOC = 1;

    // record
    public static final int RECORD = 7;

    // lockview
    public static final String BACKGROUND_IMG_TYPE = "background_image_type";
    /**
     * BACKGROUND_IMG_TYPE holds this marker, IMG_USER_RANDOM, or the name of a drawable resource;
     * the lock screen defaults it to "bg_basic_2" and resolves plain names with getIdentifier.
     */
    public static final String IMG_USER_GALLERY = "img_user_gallery";
    public static final String IMG_USER_RANDOM = "img_user_random";
    /**
     * File name of the gallery image inside the MY_PACKAGE_NAME folder on external storage.
     */
    public static final String USER_IMG_NAME = "selected_img";
    public static final String USER_PATTERN = "user_pattern";

    public static final String PREVIOUS_BG_IMG = "previous_bg_img";

    //tutorial
    public static final String FIRST_USER_GUIDE = "first_user_guide";

    // number of premium background images
    public static final int BG_IMG_MAX = 67;

    public static final String OFFICE_LOCATION_LAT_AUTO_DETECT = "office_location_lat_auto_detect";
    public static final String OFFICE_LOCATION_LON_AUTO_DETECT = "office_location_lon_auto_detect";

    // home location
    public static final String HOME_LOCATION_LAT_AUTO_DETECT = "home_location_lat_auto_detect";
    public static final String HOME_LOCATION_LON_AUTO_DETECT = "home_location_lon_auto_detect";

    /*drawer menu item*/
    public static final int DRAWER_MENU_APP_SETTING = 0;
    /**
     * Drawer codes run consecutively from DRAWER_MENU_APP_SETTING at 0 to DRAWER_MENU_APP_UPGRADE
     * at 8, with no gaps.
     */
    public static final int DRAWER_MENU_CHANGE_PICTURE = 1;
    public static final int DRAWER_MENU_CHANGE_LOCK_TYPE = 2;
    public static final int DRAWER_MENU_CHANGE_PASSWORD = 3;
    public static final int DRAWER_MENU_SHOW_RECORD = 4;
    public static final int DRAWER_MENU_GUIDE = 5;
    public static final int DRAWER_MENU_FAQ = 6;
    public static final int DRAWER_MENU_APP_INFO = 7;
    public static final int DRAWER_MENU_APP_UPGRADE = 8;

    public static final String OFFICE_LOCATION_ADDRESS = "office_location_address";
    public static final String OFFICE_LOCATION_LAT = "office_location_lat";
    public static final String OFFICE_LOCATION_LON = "office_location_lon";
    public static final String HOME_LOCATION_ADDRESS = "home_location_address";
    public static final String HOME_LOCATION_LAT = "home_location_lat";
    public static final String HOME_LOCATION_LON = "home_location_lon";
    public static final String RECOGNITION_PRE_ACTIVITY = "recognition_pre_activity";
    /**
     * Used as a prefix: the top app's package name is appended to form a per-app flag, and a
     * successful fingerprint unlock clears that flag and resets RECOGNITION_PRE_ACTIVITY to
     * "NONE".
     */
    public static final String APP_LOCK_BY_ACTIVITY = "app_lock_by_activity";
    public static final String APP_LOCK_BY_PLACE_HOME = "app_lock_by_place_home";
    public static final String APP_LOCK_BY_PLACE_OFFICE = "app_lock_by_place_office";
    public static final String PRIVACY_TYPE_TIME = "privacy_type_smart_time";
    public static final String PRIVACY_TYPE_TIME_START = "privacy_type_smart_time_start";
    public static final String PRIVACY_TYPE_TIME_END = "privacy_type_smart_time_end";
    public static final String PRIVACY_TYPE_ACTIVITY = "privacy_type_smart_activity";
    public static final String PRIVACY_TYPE_ACTIVITY_LIST = "privacy_type_smart_activity_list";
    public static final String PRIVACY_TYPE_PLACE = "privacy_type_smart_place";
    public static final String PRIVACY_TYPE_PLACE_HOME = "privacy_type_smart_place_home";
    public static final String PRIVACY_TYPE_PLACE_OFFICE = "privacy_type_smart_place_office";
}
