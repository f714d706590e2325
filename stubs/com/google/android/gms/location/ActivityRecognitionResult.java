package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;

// Stand-in for Google Play services' ActivityRecognitionResult: this machine has no Play services; a result travels in an Intent as the extra EXTRA_RESULT.
public class ActivityRecognitionResult implements Serializable {

    public static final String EXTRA_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_RESULT";

    /**
     * Keeps one activity; Play services also keeps a ranked list.
     */
    private final DetectedActivity mMostProbableActivity;

    // The times are not kept: nothing reads them.
    public ActivityRecognitionResult(DetectedActivity mostProbableActivity, long time, long elapsedRealtimeMillis) {
        mMostProbableActivity = mostProbableActivity;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA_RESULT) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA_RESULT) : null;
    }

    public DetectedActivity getMostProbableActivity() {
        return mMostProbableActivity;
    }
}
