/*
 * Compares each activity-recognition result with the previous activity stored in SharedPreference.
 * When the activity changes, it sets the lock-by-activity flag for every app in the
 * comma-separated activity list. The first result after "NONE" only records the activity.
 */
package com.obriro.smartlock;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives activity-recognition updates. When the user's activity changes, every app with the
 * smart activity lock is locked again.
 */
public class ActivityRecognitionIntentService extends IntentService {

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ActivityRecognitionResult.hasResult(intent)) {
            return;
        }

        ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
        // Only the most probable activity counts, and its confidence is not checked; each type
        // maps to a fixed name through getActivityName.
        String activity = getActivityName(result.getMostProbableActivity().getType());
        // "NONE" is written by the unlock screens: nothing to compare with yet.
        String preActivity = SharedPreference.getInstance().getValue(Constants.RECOGNITION_PRE_ACTIVITY, "NONE");

        if (!activity.equals(preActivity) && !"NONE".equals(preActivity)) {
            // An empty setting splits into a single empty item, and the check below skips it, so
            // nothing gets locked.
            String[] appList = SharedPreference.getInstance().getValue(Constants.PRIVACY_TYPE_ACTIVITY_LIST, "").split(",");
            for (String app : appList) {
                if ("".equals(app) || ",".equals(app)) continue;
                SharedPreference.getInstance().putValue(Constants.APP_LOCK_BY_ACTIVITY + app, true);
            }
        }

        // Written whether or not a change was found, so each result is compared only with the one
        // just before it.
        SharedPreference.getInstance().putValue(Constants.RECOGNITION_PRE_ACTIVITY, activity);
    }

    private String getActivityName(int type) {
        switch (type) {
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.TILTING:
                return "TILTING";
        }
        return "UNKNOWN";
    }
}
