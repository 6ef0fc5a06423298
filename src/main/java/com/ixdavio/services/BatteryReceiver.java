/*
 * Passes the EXTRA_LEVEL of each battery broadcast to the assigned listener, using 0 when the
 * extra is missing; with no listener the value is dropped.
 */
package com.ixdavio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class BatteryReceiver extends BroadcastReceiver {

    public BatteryListener listener;


    @Override
    public void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        if (listener != null) {
            listener.onLevelBattery(level);
        }
    }

}
