package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

// Stand-in for Google Play services' ActivityRecognitionApi: this machine has no Play services; it keeps the registered PendingIntent and sends no update.
public class ActivityRecognitionApi {

    private PendingIntent mPendingIntent;

    /**
     * Returns nothing, unlike Play services, which returns a PendingResult.
     */
    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        mPendingIntent = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(mPendingIntent)) mPendingIntent = null;
    }

    // The PendingIntent that updates would go to, or null.
    public PendingIntent getPendingIntent() {
        return mPendingIntent;
    }
}
