/*
 * Recomputes preminum_version from the purchase flag and from the trial start time stored by the
 * try-pro dialog. A purchase means true, no trial means false, and a trial counts only within
 * ONE_HOUR of its start.
 */
package com.obriro.smartlock;

public class CheckTemporaryProVersion {
    //define 1000 * 60 * 60 = 1hour
    public static final int ONE_HOUR = 1000 * 60 * 60;

    public static void setStatus() {
        if(SharedPreference.getInstance().getValue("setting_set_pro_version", false)) {
            SharedPreference.getInstance().putValue("preminum_version", true);
        } else {
            if(SharedPreference.getInstance().getValue("setting_try_pro_version", 0L) == 0L) {
                SharedPreference.getInstance().putValue("preminum_version", false);
            } else {
                if(System.currentTimeMillis() - SharedPreference.getInstance().getValue("setting_try_pro_version", 0L) < ONE_HOUR) {
                    SharedPreference.getInstance().putValue("preminum_version", true);
                } else {
                    // Once the trial has expired (for example, when checked 61 minutes after its
                    // start), the background saved at trial start is restored and the start time
                    // is reset to 0, so later calls take the no-trial branch.
                    SharedPreference.getInstance().putValue("background_image_type", SharedPreference.getInstance().getValue("previous_bg_img", "bg_basic_2"));
                    SharedPreference.getInstance().putValue("preminum_version", false);
                    SharedPreference.getInstance().putValue("setting_try_pro_version", 0L);
                }
            }
        }
    }
}
