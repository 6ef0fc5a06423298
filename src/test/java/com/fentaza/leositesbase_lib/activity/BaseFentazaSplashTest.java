/*
 * Runs a splash subclass under Robolectric. It checks that the base splash shows the text, image
 * and background it was given, then starts the main class after a delay and finishes. The delay
 * runs on another thread, so both tests poll in real time, sleeping and idling the main looper
 * until a started activity appears or a deadline passes.
 */
package com.fentaza.leositesbase_lib.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaza.leositesbase_lib.R;
import com.ixrivik.speedometer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseFentazaSplashTest {

    /** A caller app's splash: sets what it shows and where it goes before the base onCreate. */
    public static class AppSplash extends BaseFentazaSplash {
        /**
         * Static so the test can read the values of the instance Robolectric built, and after a
         * recreate, of the newest one.
         */
        static Drawable image;
        static volatile long created, opened;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            image = getResources().getDrawable(R.drawable.logo_login);
            setText("Velocímetro GPS");
            setImgSplash(image);
            setBackgroundSplash(Color.rgb(33, 150, 243));
            setMainClass(MainActivity.class);
            // Taken just before the base onCreate, so opened minus created measures the splash
            // delay.
            created = System.currentTimeMillis();
            super.onCreate(savedInstanceState);
        }

        @Override
        public void startActivity(Intent intent) {
            opened = System.currentTimeMillis();
            super.startActivity(intent);
        }
    }

    @Test
    public void splashShowsItsTextImageAndBackgroundThenOpensTheMainClassAfterThreeSeconds() throws Exception {
        AppSplash splash = Robolectric.buildActivity(AppSplash.class).setup().get();
        assertEquals("Velocímetro GPS", ((TextView) splash.findViewById(R.id.txtSplash)).getText().toString());
        assertSame(AppSplash.image, ((ImageView) splash.findViewById(R.id.imgSplash)).getDrawable());
        assertEquals(Color.rgb(33, 150, 243), ((ColorDrawable) splash.findViewById(R.id.relativeView1).getBackground()).getColor());

        Intent next;
        // Waits up to six seconds after creation; if nothing starts, next stays null and the
        // assertion below fails on it.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < AppSplash.created + 6000) {
            Thread.sleep(50); // the splash's timer thread waits for the main looper
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The main class opens no sooner than three seconds after creation, and the splash
        // finishes itself.
        assertTrue(AppSplash.opened - AppSplash.created >= 3000);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashRotatedDuringItsDelayOpensTheMainClassOnce() throws Exception {
        // recreate() destroys and rebuilds the splash, as a rotation would, while the first
        // instance's delay may still be running.
        AppSplash splash = Robolectric.buildActivity(AppSplash.class).setup().recreate().get();
        int opened = 0;
        for (long end = System.currentTimeMillis() + 6000; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // Counts each started activity found; the first one moves the deadline to one second
            // later, leaving time for a second start to show up.
            for (; shadowOf(splash).getNextStartedActivity() != null; opened++)
                end = Math.min(end, System.currentTimeMillis() + 1000);
        }
        assertEquals(1, opened);
    }
}
