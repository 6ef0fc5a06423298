/*
 * Adds shared helpers for the taximeter activities on top of the interstitial base. onCreate reads
 * the push endpoint and texts into static fields. The version check needs setVersion, then
 * setupRemoteConfig, then fetchRemoteConfig, usually gated by validateDateVersion so it runs once
 * a day. The progress dialog lives in a field so open and close pair up, and the service and
 * notification helpers query system services. SendNotificationRequest reads the static push fields
 * and the stored user id off the UI thread.
 */
package com.ixdavio.activities;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixdavio.R;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.helpers.PreferencesTaxiMetro;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import base.BaseActivityInterstitialAdMob;

/**
 * Base of the taximeter family's screens: version check against Remote Config, progress dialog,
 * service and notification helpers, and the push sent to a friend's device.
 */
public abstract class BaseTaximetroActivity extends BaseActivityInterstitialAdMob {
    private static final String TAG = "BaseTaximetroActivity";

    /**
     * Push endpoint (setting "notificationUrl", by default the string resource) and texts, read in
     * onCreate.
     */
    public static String notificationUrl;
    /**
     * Static and rewritten by every onCreate, so they hold the strings of the last activity
     * created; the body embeds the stored "name" setting, or an empty string when none is set.
     */
    static String notificationTitle;
    static String notificationBody;

    /**
     * Local version from setVersion: it is both the default given to Remote Config and the value
     * the fetched code is compared with.
     */
    private int versionCode;
    private String versionName;
    /**
     * Cache age in seconds for fetch; 43200 is twelve hours, and setupRemoteConfig sets 0 in
     * developer mode so each fetch asks the server.
     */
    private long cacheExpiration = 43200;
    private FirebaseRemoteConfig remoteConfig;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        notificationUrl = sp.getString("notificationUrl", getString(R.string.notification_url));
        notificationTitle = getString(R.string.notification_share_title);
        notificationBody = getString(R.string.notification_share_body, sp.getString("name", ""));
    }

    /**
     * Must run before setupRemoteConfig, which copies these values into the defaults.
     */
    public void setVersion(int versionCode, String versionName) {
        this.versionCode = versionCode;
        this.versionName = versionName;
    }

    /**
     * True when the version check is due: forced, or not yet made today (the day is then stored).
     */
    public boolean validateDateVersion(boolean force) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Days are compared as yyyyMMdd text formatted in Locale.US, so the stored and current
        // strings use the same digits whatever the device locale.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (!force && today.equals(sp.getString("dateVersion", ""))) {
            return false;
        }
        // The day is recorded as soon as the check is granted, before any fetch, so a failed fetch
        // is not retried until the next day unless forced.
        sp.edit().putString("dateVersion", today).apply();
        return true;
    }

    public void setupRemoteConfig(boolean developerMode) {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        cacheExpiration = developerMode ? 0 : 43200;
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("android_version_code", versionCode);
        defaults.put("android_version_name", versionName);
        // With defaults equal to the local version, getLong returns versionCode until fetched
        // values are activated, so no update is offered.
        remoteConfig.setDefaults(defaults);
    }

    /**
     * Fetches the remote version and offers the store page when it is above the local one;
     * showMessage also tells the user when this is already the last version.
     */
    public void fetchRemoteConfig(final boolean showMessage) {
        // Needs setupRemoteConfig first, since remoteConfig starts null; tying the listener to
        // this activity drops it when the activity stops.
        remoteConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // A failed fetch still falls through to the comparison, which then uses whatever
                // values were active before, defaults included.
                if (task.isSuccessful())
                    remoteConfig.activateFetched();
                // E.g. remote 12 against local 11 shows the dialog; an equal or lower code only
                // shows the toast, and only when showMessage is set.
                if (remoteConfig.getLong("android_version_code") > versionCode) {
                    showVersionDialog(remoteConfig.getString("android_version_name"));
                } else if (showMessage) {
                    Toast.makeText(BaseTaximetroActivity.this, R.string.message_last_version, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    void showVersionDialog(String name) {
        // The fetch completes later, so the activity may already be closing; no dialog is built
        // then.
        if (isFinishing())
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.preferences_update_title);
        builder.setMessage(getString(R.string.preferences_update_content, name));
        builder.setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // store_page is tried first; if no app can open it, store_page_in is opened
                // instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_page))));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_page_in))));
                }
            }
        });
        // Not now only dismisses and stores nothing, so the dialog can return on the next due
        // check.
        builder.setNegativeButton(R.string.button_not_now, null);
        builder.create().show();
    }

    public void openProgress() {
        // One dialog at a time: calling openProgress while one is held does nothing.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.message_loading), true);
            // The user can cancel it, but the field stays set until closeProgress runs, so
            // openProgress shows nothing new before then.
            progressDialog.setCancelable(true);
        }
    }

    public void closeProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Clearing the field lets the next openProgress create a new dialog.
            progressDialog = null;
        }
    }

    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches the fully qualified class name against each running service the system
            // reports.
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels every notification this app has posted.
     */
    public void removeAllNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Stores this device's current push token and puts it on the signed-in user's node, so friends can notify it.
     */
    public void checkToken() {
        // getToken can be null before a token is issued; the value goes to local storage as is,
        // while the user node is written only with a token and a signed-in user.
        String token = FirebaseInstanceId.getInstance().getToken();
        PreferencesTaxiMetro.setTokenDeviceFirebase(token);
        if (new PreferencesTaxiMetro(this).isAuthenticated() && token != null)
            FirebaseManager.setTokenDeviceFirebase(token);
    }

    /**
     * execute(deviceToken, serverKey): posts a push for a friend's device telling it to open this
     * user's shared map (OBTAIN_DATA and uuid, read by MainActivity.onResume).
     */
    public static class SendNotificationRequest extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            try {
                JSONObject data = new JSONObject();
                // The flag is the string "true", not a boolean, and uuid is the sender's stored
                // user id.
                data.put("OBTAIN_DATA", "true");
                data.put("uuid", PreferencesTaxiMetro.getFirebaseUserID());
                JSONObject notification = new JSONObject();
                notification.put("title", notificationTitle);
                notification.put("body", notificationBody);
                JSONObject body = new JSONObject();
                // params[0] is the recipient's device token, so the push targets that single
                // device.
                body.put("to", params[0]);
                body.put("notification", notification);
                body.put("data", data);

                HttpURLConnection connection = (HttpURLConnection) new URL(notificationUrl).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // params[1] is sent as the server key after the "key=" prefix.
                connection.setRequestProperty("Authorization", "key=" + params[1]);
                OutputStream os = connection.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
                // Reading the response code completes the request; the HTTP status is returned as
                // is, e.g. 200, and -1 means some step threw.
                int code = connection.getResponseCode();
                connection.disconnect();
                return code;
            } catch (Exception e) {
                Log.e(TAG, "Push failed", e);
                return -1;
            }
        }
    }
}
