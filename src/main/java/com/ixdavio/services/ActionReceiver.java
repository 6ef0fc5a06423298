/*
 * Handles the notification's finish button: an "action" extra of "finish" stops CareerService, and
 * every broadcast then closes system dialogs so the notification shade collapses.
 */
package com.ixdavio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ActionReceiver extends BroadcastReceiver {
    public static final String TAG = "ActionReceiver";
    private Context context;


    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored so saveCareer can reach a context outside onReceive.
        this.context = context;
        String action = intent.getStringExtra("action");

        if (action.equals("finish")) {
            saveCareer();
        }

        Intent closeNotify = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.sendBroadcast(closeNotify);
    }

    public void saveCareer() {
        context.stopService(new Intent(context, CareerService.class));
    }

}
