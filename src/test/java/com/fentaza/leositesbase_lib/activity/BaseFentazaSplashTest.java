package com.fentaza.leositesbase_lib.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaza.leositesbase_lib.R;
import com.ixrivik.speedometer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseFentazaSplashTest {

    /** A caller app's splash: sets what it shows and where it goes before the base onCreate. */
    public static class AppSplash extends BaseFentazaSplash {
        static Drawable image;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            image = getResources().getDrawable(R.drawable.logo_login);
            setText("Velocímetro GPS");
            setImgSplash(image);
            setBackgroundSplash(Color.rgb(33, 150, 243));
            setMainClass(MainActivity.class);
            super.onCreate(savedInstanceState);
        }
    }

    @Test
    public void splashShowsItsTextImageAndBackgroundThenOpensTheMainClassAfterThreeSeconds() throws Exception {
        AppSplash splash = Robolectric.buildActivity(AppSplash.class).setup().get();
        assertEquals("Velocímetro GPS", ((TextView) splash.findViewById(R.id.txtSplash)).getText().toString());
        assertSame(AppSplash.image, ((ImageView) splash.findViewById(R.id.imgSplash)).getDrawable());
        assertEquals(Color.rgb(33, 150, 243), ((ColorDrawable) splash.findViewById(R.id.relativeView1).getBackground()).getColor());

        Thread.sleep(2500);
        assertNull(shadowOf(splash).getNextStartedActivity());
        Intent next = null;
        for (int i = 0; i < 40 && next == null; i++) {
            Thread.sleep(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
