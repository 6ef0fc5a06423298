/*
 * Shows a splash screen whose image, text and background colour come from public fields that a
 * subclass fills through the setters before this onCreate reads them. After a three-second
 * one-shot Timer it opens the activity class held in _mainClass and finishes. For two fixed
 * package names the method returns before any timer is scheduled, so the splash stays on screen.
 * onDestroy cancels any pending timer.
 */
package com.fentaza.leositesbase_lib.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import base.BaseActivityAdMob;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fentaza.leositesbase_lib.R;

import java.util.Timer;
import java.util.TimerTask;

public class BaseFentazaSplash extends BaseActivityAdMob {

    private static final String TAG = "BaseFentazaSplash";
    /**
     * Delay in milliseconds, so 3000 waits three seconds before the main activity is opened.
     */
    private static final long SPLASH_SCREEN_DELAY = 3000;

    private FirebaseAnalytics mFirebaseAnalytics;
    private Timer timer;

    public Drawable _setImgSplash;
    public String _setTextSplash;
    public int _setBackgroundSplash;
    public Class<?> _mainClass;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (_mainClass != null)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ((TextView)findViewById(R.id.txtSplash)).setText(_setTextSplash);
        ((ImageView)findViewById(R.id.imgSplash)).setImageDrawable(_setImgSplash);
        // The colour is a packed ARGB int; if setBackgroundSplash was never called, the field
        // stays 0, which is fully transparent.
        findViewById(R.id.relativeView1).setBackgroundColor(_setBackgroundSplash);

        // Returning here leaves timer null, which is why onDestroy checks it before cancelling.
        if (getPackageName().equals("com.ixrivik.pedidoexpress") || getPackageName().equals("com.ixrivik.pedidoexpressnegocio")) {
            return;
        }

        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                // run executes on the Timer's own thread; if the user already left the splash,
                // nothing is launched.
                if( BaseFentazaSplash.this.isFinishing() ){
                    return;
                }

                // Start your app main activity
                try {

                    // With a null _mainClass, building this Intent throws NullPointerException,
                    // which the catch below only logs, so the splash stays open.
                    Intent i = new Intent().setClass(BaseFentazaSplash.this, _mainClass);
                    startActivity(i);

                    // close this activity
                    finish();
                } catch (NullPointerException ex){
                    Log.e(TAG, "SplashScreen called in MainActivity now!");
                }



            }

        };

        timer = new Timer();
        // Schedules a single run after SPLASH_SCREEN_DELAY; the task does not repeat.
        timer.schedule(task, SPLASH_SCREEN_DELAY);
    }

    @Override
    public void onDestroy() {
        // A splash destroyed before its delay, e.g. by a rotation, opens nothing; its new instance
        // has its own timer.
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }


    /**
     * These setters only store values, so they take effect only when called before onCreate runs,
     * for example in a subclass's onCreate before super.onCreate.
     */
    public void setMainClass(Class<?> mainClass){
        _mainClass = mainClass;
    }

    public void setText(String text){
        _setTextSplash = text;
    }

    public void setImgSplash(Drawable image){
        _setImgSplash = image;
    }

    public void setBackgroundSplash(int color){
        _setBackgroundSplash = color;
    }
}
