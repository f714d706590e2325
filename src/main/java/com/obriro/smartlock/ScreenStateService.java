/*
 * Registers a ScreenStateReceiver for screen-on and screen-off in onCreate and unregisters that
 * same instance in onDestroy. The receiver therefore lives exactly as long as the service does.
 */
package com.obriro.smartlock;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Keeps a ScreenStateReceiver registered while it runs: screen on/off broadcasts reach only
 * receivers registered in code.
 */
public class ScreenStateService extends Service {

    private ScreenStateReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenStateReceiver();
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed, and
        // onCreate then registers a new receiver.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
