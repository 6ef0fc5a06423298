/*
 * Checks the offline ads that screens show and the BaseInterstitialAd screen used as the fallback
 * ad. APP maps each ad image's drawable entry name to the package its store link must name, and
 * WEB is the web store prefix both are joined to. One test taps the offline ad on each main
 * screen. Another checks that UtilTaximeter's per-app arrays pair each image with its own link. A
 * trip test checks that no interstitial loads and that leaving the app opens the fallback ad. The
 * remaining tests cover the fallback's buttons and its early finish when an extra is missing.
 */
package com.ixrivik.speedometer.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentaza.leositesbase_lib.activity.BaseInterstitialAd;
import com.ixdavio.util.UtilTaximeter;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final String WEB = "https://play.google.com/store/apps/details?id=";
    /**
     * Keys are drawable entry names as name() returns them, so an image resource id can be turned
     * into the package its link must contain.
     */
    private static final Map<String, String> APP = new HashMap<>();
    static {
        APP.put("ad_full_velocimetro", "com.ixrivik.speedometer");
        APP.put("ad_full_taximetro", "com.fentaza.taximetrogps");
        APP.put("ad_full_dolar", "com.fentaza.dolarhoy");
        APP.put("ad_full_embarazo", "com.trucosdemujeres.embarazosemanaasemana");
        APP.put("ad_full_ejercicios", "com.ejercicioscaseros");
    }

    @Before
    public void setUp() {
        fresh();
    }

    /**
     * Turns a resource id into its entry name, for example R.drawable.ad_full_dolar into
     * "ad_full_dolar".
     */
    private static String name(int res) {
        return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res);
    }

    /** Resource of the image shown, found among the drawables it may be. */
    private static int shownImage(ImageView view, Integer[] candidates) {
        for (int res : candidates)
            if (view.getContext().getDrawable(res).getConstantState() == view.getDrawable().getConstantState())
                return res;
        throw new AssertionError("image is none of the offline ads");
    }

    private static void answer(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = info.activityInfo.name = "viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    @Test
    public void screensShowTheOfflineAdOfTheAppArraysAndATapOpensItsLink() {
        // Each of the four screens is checked the same way.
        for (Class<? extends Activity> screen : new Class[]{MainActivity.class, MapActivity.class, HistoryActivity.class, FriendsActivity.class}) {
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            idle();
            ViewGroup area = activity.findViewById(R.id.lytFrgMain);
            // The ad is taken to be the last child of the lytFrgMain area.
            ImageView ad = (ImageView) area.getChildAt(area.getChildCount() - 1);
            // The candidates are the offline images for app id 1.
            String image = name(shownImage(ad, UtilTaximeter.adsOfflineArray(1)));
            while (shadowOf(activity).getNextStartedActivity() != null) ;
            // The empty loop above drains the intents the screen started during setup, so the next
            // started activity after this click is the ad's link.
            ad.performClick();
            // The screen's name is the assertion message, so a failure shows which screen was
            // wrong.
            assertEquals(screen.getSimpleName(), WEB + APP.get(image), shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    // Every app id leaves its own ad out and keeps each image with its own app's link.
    @Test
    public void offlineArraysPairEachImageWithItsOwnAppLink() {
        // App ids run from 1 to 5. Each yields four images and four links, one of the five apps
        // being left out.
        for (int appID = 1; appID <= 5; appID++) {
            Integer[] images = UtilTaximeter.adsOfflineArray(appID);
            String[] urls = UtilTaximeter.adsUrlOfflineArray(appID);
            assertEquals(4, images.length);
            assertEquals(4, urls.length);
            for (int i = 0; i < 4; i++)
                assertEquals(WEB + APP.get(name(images[i])), urls[i]);
            // The package at index appID - 1 is the app's own package, and its link must not
            // appear among that app's ads.
            assertFalse(java.util.Arrays.asList(urls).contains(WEB + new String[]{"com.ixrivik.speedometer", "com.fentaza.taximetrogps",
                    "com.fentaza.dolarhoy", "com.trucosdemujeres.embarazosemanaasemana", "com.ejercicioscaseros"}[appID - 1]));
        }
    }

    @Test
    public void tripInterstitialNeverShowsAndExitOpensTheFallbackAd() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Without an enabled GPS provider the trip could not receive the simulated fixes.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts a trip; two fixes follow, each followed by a 3 s idle of the main looper.
        main.findViewById(R.id.start).performClick();
        for (int i = 0; i < 2; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(4.65);
            fix.setLongitude(-74.05);
            fix.setTime(System.currentTimeMillis());
            // The fix carries the current elapsed-realtime clock, which the 3 s idle after each
            // fix moves forward.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        }
        // The stop button being shown means the trip is running.
        assertTrue(main.findViewById(R.id.stop).isShown());
        assertFalse(main.isInterstitialLoaded());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        // With no interstitial loaded, this static call must start no activity.
        base.BaseActivityInterstitialAdMob.showInterstitial();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Leaving the app without a loaded interstitial starts BaseInterstitialAd, whose extras
        // describe one offline ad.
        main.showInterstitialAndFinishApp(null);
        Intent fallback = shadowOf(main).getNextStartedActivity();
        assertEquals(BaseInterstitialAd.class.getName(), fallback.getComponent().getClassName());
        // The image extra decides which app the ad is for; URL_1 must be that app's store-app link
        // and URL_2 its web page.
        String app = APP.get(name(fallback.getIntExtra("IMAGE_ID_AD", 0)));
        assertEquals("market://details?id=" + app, fallback.getStringExtra("URL_1"));
        assertEquals(WEB + app, fallback.getStringExtra("URL_2"));

        BaseInterstitialAd ad = Robolectric.buildActivity(BaseInterstitialAd.class, fallback).setup().get();
        assertEquals(fallback.getStringExtra("TITLE_AD"), ((TextView) ad.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(fallback.getStringExtra("MESSAGE_AD"), ((TextView) ad.findViewById(R.id.txtMessage)).getText().toString());
        // The shown image must be the drawable named by IMAGE_ID_AD.
        assertEquals(name(fallback.getIntExtra("IMAGE_ID_AD", 0)), name(shownImage(ad.findViewById(R.id.imgInstertitial), new Integer[]{fallback.getIntExtra("IMAGE_ID_AD", 0)}) ));

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // Only the web link gets an answer, so the action button must open URL_2 and then finish
        // the ad screen.
        answer(WEB + app);
        ad.findViewById(R.id.btnAction).performClick();
        assertEquals(WEB + app, shadowOf(ad).getNextStartedActivity().getDataString());
        assertTrue(ad.isFinishing());

        // The fallback ad returning RESULT_CANCELED to MainActivity must finish MainActivity as
        // well.
        shadowOf(main).receiveResult(fallback, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void installOpensTheMarketLinkWhenAStoreAppAnswersAndCloseFinishes() {
        // All six extras are set, so the ad screen stays open.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseInterstitialAd.class)
                .putExtra("COLOR", "#D27B34").putExtra("TITLE_AD", "Taximetro GPS").putExtra("MESSAGE_AD", "Tarifa justa")
                .putExtra("IMAGE_ID_AD", R.drawable.ad_full_taximetro)
                .putExtra("URL_1", "market://details?id=com.fentaza.taximetrogps").putExtra("URL_2", WEB + "com.fentaza.taximetrogps");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The store-app link gets an answer, so the action button must open URL_1.
        answer("market://details?id=com.fentaza.taximetrogps");
        BaseInterstitialAd ad = Robolectric.buildActivity(BaseInterstitialAd.class, intent).setup().get();
        ad.findViewById(R.id.btnAction).performClick();
        assertEquals("market://details?id=com.fentaza.taximetrogps", shadowOf(ad).getNextStartedActivity().getDataString());

        // A new instance is built because the first one may already be finishing after the click.
        ad = Robolectric.buildActivity(BaseInterstitialAd.class, intent).setup().get();
        ad.clickClose(null);
        assertTrue(ad.isFinishing());
    }

    // Started without any one of its six extras (or with no image), the fallback ad finishes at once.
    @Test
    public void fallbackAdFinishesAtOnceWhenAnExtraIsMissing() {
        // Each pass leaves out one of these six keys and sets the other five.
        String[] keys = {"COLOR", "TITLE_AD", "MESSAGE_AD", "IMAGE_ID_AD", "URL_1", "URL_2"};
        for (String missing : keys) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BaseInterstitialAd.class);
            for (String key : keys)
                if (!key.equals(missing)) {
                    // The image extra is a real drawable id and COLOR a valid hex color, so only
                    // the missing key can cause the finish.
                    if (key.equals("IMAGE_ID_AD")) intent.putExtra(key, R.drawable.ad_full_dolar);
                    else intent.putExtra(key, key.equals("COLOR") ? "#E0B338" : "x");
                }
            assertTrue(missing, Robolectric.buildActivity(BaseInterstitialAd.class, intent).setup().get().isFinishing());
        }
        // Started with no intent at all, the screen must also finish at once.
        assertTrue(Robolectric.buildActivity(BaseInterstitialAd.class).setup().get().isFinishing());
    }
}
