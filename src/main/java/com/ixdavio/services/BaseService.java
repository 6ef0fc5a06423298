/*
 * Abstract base for services that push live activity data to the UI and keep an ongoing
 * notification with a finish button. Each update method puts its values in an Intent with action
 * "custom-event-name" and an integer "code" that tells the receiver which extras to read. It sends
 * that Intent through the LocalBroadcastManager obtained in onCreate. Before onCreate the manager
 * is null and updates are silently dropped, and onDestroy sends code 10 as the last message. A
 * subclass must set mainClass before building a notification, because it is the activity the
 * content intent opens. The finish action targets ActionReceiver, which stops CareerService.
 */
package com.ixdavio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.ixdavio.R;

public abstract class BaseService extends Service {
    private static final String TAG = "BaseService";
    /**
     * Process-local broadcaster set in onCreate; every sender checks it for null, so calls made
     * before onCreate send nothing.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Activity launched when the notification body is tapped; the subclass has to assign it before
     * showNotification or showNotificationForeground runs.
     */
    public Class<?> mainClass;
    /**
     * Filled lazily by getManager; checkNotification reads this field directly rather than through
     * getManager.
     */
    private NotificationManager mNotificationManager;


    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Code 11: elapsed time split into separate hour, minutes and seconds int extras.
     */
    public void updateTime(int hour, int minutes, int seconds)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 11);
            intent.putExtra("hour", hour);
            intent.putExtra("minutes", minutes);
            intent.putExtra("seconds", seconds);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 1: time progress value for a bar, in the "barTime" extra.
     */
    public void updateBarTime(int barTime)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 1);
            intent.putExtra("barTime", barTime);
            broadcastManager.sendBroadcast(intent);
        }
    }
    /**
     * Code 13: altitude as an int extra.
     */
    public void updateAltitude(int altitude)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 13);
            intent.putExtra("altitude", altitude);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 14: compass heading as a float in the "compassDegrees" extra.
     */
    public void updateCompassDegree(float compassDegrees)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 14);
            intent.putExtra("compassDegrees", compassDegrees);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 2: current speed as a double.
     */
    public void updateSpeed(double speed)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 2);
            intent.putExtra("speed", speed);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 12: average speed as a double, kept apart from code 2 so the receiver can show both.
     */
    public void updateSpeedAverage(double speedAverage)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 12);
            intent.putExtra("speedAverage", speedAverage);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 3: LatLng is Parcelable, so the position travels in the extra as an object.
     */
    public void updateCamera(LatLng location)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 3);
            intent.putExtra("location", location);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 4: one segment given by its two endpoints in the "init" and "end" extras.
     */
    public void updateMapPolyline(LatLng init, LatLng end)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 4);
            intent.putExtra("init", init);
            intent.putExtra("end", end);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 5: current position in the "current" extra.
     */
    public void updateMarker(LatLng current)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 5);
            intent.putExtra("current", current);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 6 is shared with the float overload below, but this one stores an int extra. A receiver
     * reading the other type gets its default value instead of the number, so it must match what
     * the sender used.
     */
    public void updateUnits(int units)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 6);
            intent.putExtra("units", units);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Same code 6 and key as the int overload, but the extra is stored as a float.
     */
    public void updateUnits(float units)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 6);
            intent.putExtra("units", units);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 7: distance progress for a bar; each call also logs the value at error level.
     */
    public void updateBarDistance(int barDistance)
    {
        Log.e(TAG, "Progress Distance: " + barDistance);
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 7);
            intent.putExtra("barDistance", barDistance);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 8: distance as a string the caller has already formatted.
     */
    public void updateDistance(String distance)
    {
        if(broadcastManager != null)
        {
            Intent intent =  new Intent("custom-event-name");
            intent.putExtra("code", 8);
            intent.putExtra("distance", distance);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 15: maximum speed as a double.
     */
    public void updateMaxSpeed(double maxSpeed)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 15);
            intent.putExtra("maxSpeed", maxSpeed);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 16: calories as a preformatted string.
     */
    public void updateCalories(String calories)
    {
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 16);
            intent.putExtra("calories", calories);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 17: bearing as a float extra.
     */
    public void updateBearing(float  bearing)
    {
        if(broadcastManager!= null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 17);
            intent.putExtra("bearing", bearing);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Code 10 carries no extras and is sent after super.onDestroy, marking the end of the service
     * for listeners.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if(broadcastManager != null)
        {
            Intent intent = new Intent("custom-event-name");
            intent.putExtra("code", 10);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Builds the API 26+ ongoing, silent notification on the channel id "default"; code 1 picks
     * the active-career title, and any other value picks the static one. The content intent
     * reopens mainClass in a cleared task, and the finish action broadcasts "action"="finish" to
     * ActionReceiver. The icon and button label are looked up by resource name at run time.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification showNotificationForeground(int code)
    {
        Intent intent = new Intent(this, mainClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Intent actionFinish = new Intent(this, ActionReceiver.class);
        actionFinish.putExtra("action", "finish");
        PendingIntent actionIntentFinish = PendingIntent.getBroadcast(this, 0 , actionFinish, 0);

        Notification.Action action = new Notification.Action.Builder(R.drawable.ic_finish,
                getString(getResources().getIdentifier("button.finish.career", "string", getPackageName())), actionIntentFinish)
                .build();

        Notification.Builder builder = new Notification.Builder(this, "default")
                .setSmallIcon(getResources().getIdentifier("ic_notification", "drawable", getPackageName()))
                .setContentIntent(pendingIntent)
                .addAction(action)
                .setSound(null)
                .setOngoing(true);

        if(code == 1)
        {
            builder.setContentTitle(getString(R.string.message_career_active));
        }
        else
        {
            builder.setContentTitle(getString(R.string.message_career_static));
        }
        return builder.build();
    }

        /**
         * Pre-O counterpart built with NotificationCompat and no channel, using the same content
         * intent and finish action. On API 23 and lower the title is the app name and the career
         * message goes in the content text. Above that, the message itself is the title. Only the
         * non-active case raises the priority.
         */
        public Notification showNotification(int code)
        {
            Intent intent = new Intent(this, mainClass);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

            Intent actionFinish = new Intent(this, ActionReceiver.class);
            actionFinish.putExtra("action", "finish");
            PendingIntent actionIntentFinish = PendingIntent.getBroadcast(this, 0 , actionFinish, 0);

            NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                    R.drawable.ic_finish, getString(getResources().getIdentifier("button.finish.career", "string", getPackageName())),
                    actionIntentFinish)
                    .build();

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getResources().getIdentifier("ic_notification", "drawable", getPackageName()))
                    .setContentIntent(pendingIntent)
                    .setSound(null)
                    .addAction(action)
                    .setOngoing(true);

                if(code == 1)
                {
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    {
                        builder.setContentTitle(getString(getResources().getIdentifier("app_name","string",getPackageName())));
                        builder.setContentText(getString(R.string.message_career_active));
                    }
                    else
                    {
                        builder.setContentTitle(getString(R.string.message_career_active));
                    }
                }
                else
                {
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                    {
                        builder.setContentTitle(getString(getResources().getIdentifier("app_name","string",getPackageName())));
                        builder.setContentText(getString(R.string.message_career_static));
                    }
                    else
                    {
                        builder.setContentTitle(getString(R.string.message_career_static));
                    }
                    // High priority is set only in the static case, and only from API 16 onward.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        builder.setPriority(Notification.PRIORITY_HIGH);
                    }
                }
            return builder.build();
    }

    /**
     * Removes every notification this app has posted, not just the ones built here.
     */
    public void cancelNotification()
    {
        getManager().cancelAll();
    }

    /**
     * Fetches the system NotificationManager once and caches it, so cancelNotification and
     * cancelSpecifyNotification work even on their first call.
     */
    public NotificationManager getManager()
    {
        if (mNotificationManager == null)
        {
            mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        }
        return mNotificationManager;
    }

    public void cancelSpecifyNotification(int id)
    {
        getManager().cancel(id);
    }

    
    /**
     * Scans the currently shown notifications for a matching id (getActiveNotifications needs API
     * 23+). It reads the cached field, so it returns false until getManager has run at least once,
     * for example through a cancel call.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean checkNotification(int id)
    {
        if(mNotificationManager != null)
        {
            for (StatusBarNotification notification : mNotificationManager.getActiveNotifications()) {
                if(notification.getId() == id)
                {
                    return true;
                }
            }
        }
        return false;
    }

}
