/*
 * Receives a broadcast, logs the time since boot, and starts RefreshService through
 * startWakefulService, which holds a wake lock that keeps the device awake until the service
 * releases it.
 */
package com.tk.android.fbsmart.service;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

public class RefreshAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final Intent serviceIntent = new Intent(context, RefreshService.class);
        Log.i("RefreshAlarmRcv", "Starting service @ " + SystemClock.elapsedRealtime());
        startWakefulService(context, serviceIntent);
    }
}
