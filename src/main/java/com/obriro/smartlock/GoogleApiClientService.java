/*
 * Runs activity recognition through a GoogleApiClient. onCreate builds the client only if Play
 * services reports SUCCESS, each onStartCommand connects it, onConnected registers a PendingIntent
 * aimed at ActivityRecognitionIntentService and sets the service_google_recognition_started
 * preference, and onDestroy unregisters and disconnects. The client and the connected flag are
 * static, so every instance of the service in the process shares them.
 */
package com.obriro.smartlock;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.obriro.smartlock.customtoast.TastyToast;

public class GoogleApiClientService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Set in onConnected and cleared in onDestroy; it gates removeActivityUpdates so only a client
     * that has connected is unregistered.
     */
    private static boolean mConnected = false;
    private static GoogleApiClient mGApiClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // Without the application context no client is built here, and the instance never reaches
        // Play services.
        if(null == ApplicationClass.getContext()) {
            return;
        }

        if(isPlayServiceAvailable() == true) {
            mGApiClient = new GoogleApiClient.Builder(ApplicationClass.getContext())
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } else {
            // With Play services unavailable no client is built, so onStartCommand has nothing to
            // connect.
            TastyToast.makeText(getApplicationContext(),
                    getString(R.string.need_google_play_service_update),
                    TastyToast.LENGTH_SHORT, TastyToast.ERROR);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if(mGApiClient != null) {
            // connect is called on each start command; the connection result arrives later in
            // onConnected or onConnectionFailed.
            mGApiClient.connect();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 리스너를 끈다
        if(mConnected == true) {
            Intent intent = new Intent(ApplicationClass.getContext(), ActivityRecognitionIntentService.class);
            // Uses the same target, request code 0 and flag as onConnected, so it matches the
            // registered PendingIntent and removeActivityUpdates stops that registration.
            PendingIntent mActivityRecongPendingIntent = PendingIntent.getService(ApplicationClass.getContext(), 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGApiClient, mActivityRecongPendingIntent);
            mConnected = false;

            SharedPreference.getInstance().putValue("service_google_recognition_started", false);
        }

        if(null != mGApiClient) {
            mGApiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        mConnected = true;
        Intent intent = new Intent(ApplicationClass.getContext(), ActivityRecognitionIntentService.class);

        PendingIntent mActivityRecongPendingIntent = PendingIntent.getService(ApplicationClass.getContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // A detection interval of 0 asks for updates at the shortest interval the API allows.
        ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGApiClient, 0, mActivityRecongPendingIntent);

        SharedPreference.getInstance().putValue("service_google_recognition_started", true);
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private boolean isPlayServiceAvailable() {

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(
                ApplicationClass.getContext());
        // Every result other than SUCCESS, including one that only needs an update, counts as
        // unavailable.
        return resultCode == ConnectionResult.SUCCESS;
    }
}
