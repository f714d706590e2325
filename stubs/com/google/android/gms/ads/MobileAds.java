package com.google.android.gms.ads;

import android.content.Context;

// Stand-in for Google Play services' MobileAds: this machine has no Play services; shows no ad.
public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
