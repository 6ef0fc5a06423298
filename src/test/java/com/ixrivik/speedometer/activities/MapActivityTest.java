/*
 * Robolectric tests for MapActivity, which is reached from MainActivity's maps button and driven
 * here by GPS fixes, touch drags, clicks, stored trip preferences and locations saved in the local
 * database. The helpers fetch the GoogleMap, find markers by icon, read text views, send a pan
 * gesture and fill the shadow ActivityManager's running-service list, so that each test can check
 * the camera, markers, polylines and labels. setUp enables the GPS provider and makes AsyncTasks
 * run inline before each test builds its own activity. The tests cover idle following, trip start
 * and route drawing, broadcasts after the screen is destroyed, reopening during a trip, and
 * stopping a trip.
 */
package com.ixrivik.speedometer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.TaximetroConstants;
import com.ixdavio.objects.Friend;
import com.ixdavio.services.CareerService;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    // 20 m steps at 4.6° N
    static final double D = 0.00018;
    /**
     * Base point for the tests; the other positions are offsets from it in whole or half multiples
     * of D.
     */
    static final LatLng A = new LatLng(4.6, -74.08);

    /**
     * Reassigned by setUp before each test; prefs is read after activity actions, so its
     * assertions see what the activities wrote.
     */
    Application app;
    LocationManager lm;
    PreferencesTaxiMetro prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        fresh();
        lm = app.getSystemService(LocationManager.class);
        // Turns the GPS provider on in the shadow LocationManager so the activities find GPS
        // enabled when they start.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = new PreferencesTaxiMetro(app);
        // With Runnable::run as the executor, every AsyncTask runs on the calling thread at once,
        // so its results are in place by the next statement.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Sends one fix through gpsFix, then moves the main looper 600 ms ahead so that main-thread
     * work posted for that window runs before the caller asserts.
     */
    void fix(double lat, double lng) {
        gpsFix(lat, lng, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /**
     * getMapAsync hands the map over through a callback; the one-slot array lets the lambda store
     * it, and idle() makes the callback run before returning, or the result is null.
     */
    static GoogleMap map(Activity a) {
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) a.findViewById(R.id.mapView)).getMapAsync(g -> m[0] = g);
        idle();
        return m[0];
    }

    /**
     * Picks the first marker whose icon equals the descriptor built from the given drawable
     * resource; returns null when no marker carries that icon.
     */
    static Marker marker(GoogleMap map, int drawable) {
        for (Marker m : map.getMarkers())
            if (m.getIcon().equals(BitmapDescriptorFactory.fromResource(drawable))) return m;
        return null;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Sends a down, move, up sequence with one downTime, moving 60 px left and 60 px down over 20
     * ms, which the map handles as a user pan.
     */
    void drag(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 160, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 40, 160, 0));
    }

    /**
     * When on is true, the running-service list holds only CareerService; otherwise it is empty,
     * so the activity sees no trip service running.
     */
    void running(boolean on) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CareerService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(on ? Collections.singletonList(info) : new ArrayList<>());
    }

    /**
     * Follows the screen from MainActivity's maps button to the back press, checking camera
     * following, the pan that stops it, the gps button that restores it, and the friend lists
     * returned to the caller.
     */
    @Test
    public void idleMapFollowsUntilGestureAndBackHandsFriendsToMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Friend friend = new Friend();
        friend.setKey("f1");
        // The friend lists are set before the click so they can travel to MapActivity and come
        // back in its result.
        main.friends = new ArrayList<>(Collections.singletonList(friend));
        main.friendsReceiveNotifications = new ArrayList<>(Collections.singletonList("f1"));
        main.findViewById(R.id.maps).performClick();
        // MainActivity starts the map for a result; the extras copy the distance, duration and
        // altitude texts shown on the main screen.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(text(main, R.id.distance), open.getStringExtra("DISTANCE_MAP"));
        assertEquals(text(main, R.id.duration), open.getStringExtra("DURATION_MAP"));
        assertEquals(text(main, R.id.altitude), open.getStringExtra("ALTITUDE_MAP"));

        MapActivity activity = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        GoogleMap map = map(activity);
        assertFalse(map.getUiSettings().isMapToolbarEnabled());
        // Bottom padding is the overlay height plus 10 px, which keeps the map's own controls
        // clear of that panel.
        assertEquals(activity.findViewById(R.id.constraintLayout2).getMeasuredHeight() + 10, map.getPadding()[3]);

        // The first fix centers the camera on A at zoom 17 and places the start pin there.
        fix(A.latitude, A.longitude);
        assertEquals(A, map.getCameraPosition().target);
        assertEquals(17f, map.getCameraPosition().zoom, 0);
        assertEquals(A, marker(map, R.drawable.pin_start).getPosition());

        View gps = activity.findViewById(R.id.gps);
        // After the pan the gps button shows, the stored follow flag is off and the camera has
        // left A; the next fix, D to the north, no longer moves the camera.
        drag(activity.findViewById(R.id.mapView));
        assertEquals(View.VISIBLE, gps.getVisibility());
        assertFalse(prefs.isGPS());
        assertNotEquals(A, map.getCameraPosition().target);
        fix(A.latitude + D, A.longitude);
        assertNotEquals(new LatLng(A.latitude + D, A.longitude), map.getCameraPosition().target);

        // Clicking gps hides the button and centers again on the latest fix, A plus D.
        gps.performClick();
        idle();
        assertEquals(View.INVISIBLE, gps.getVisibility());
        assertEquals(new LatLng(A.latitude + D, A.longitude), map.getCameraPosition().target);

        // The lists on main are cleared so the final assertions can pass only if the values come
        // back through the result intent.
        main.friends = null;
        main.friendsReceiveNotifications = new ArrayList<>();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Delivers the activity's result code and intent to main by hand, since the two activities
        // were built apart.
        shadowOf(main).receiveResult(open, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        assertEquals("f1", main.friends.get(0).getKey());
        assertEquals(Collections.singletonList("f1"), main.friendsReceiveNotifications);
    }

    /**
     * Trip start waits for two fixes close together: fixes 40 m apart start nothing, while the
     * next fix 10 m away starts the trip, pins and the service. The service's broadcasts then draw
     * one polyline per move and the camera follows; rotation mode turns the camera instead of the
     * arrow.
     */
    @Test
    public void tripStartsOnCloseFixesAndServiceBroadcastsDrawFollowAndRotate() {
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        GoogleMap map = map(activity);
        activity.findViewById(R.id.start).performClick();
        idle();
        fix(A.latitude, A.longitude);
        fix(A.latitude + 2 * D, A.longitude); // 40 m: the window slides on
        assertNull(shadowOf(app).peekNextStartedService());
        LatLng begin = new LatLng(A.latitude + 2 * D + D / 2, A.longitude);
        fix(begin.latitude, begin.longitude); // 10 m: the trip starts here
        assertEquals("2600 m", text(activity, R.id.altitude));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.start).getVisibility());
        assertTrue(prefs.isCareer());
        assertEquals(begin, prefs.getLatLngBegin());
        assertEquals(begin, marker(map, R.drawable.pin_start).getPosition());
        assertEquals(begin, marker(map, R.drawable.pin_arrow).getPosition());

        // The trip start launched CareerService; the test builds and starts it from that intent so
        // later fixes reach the activity through the service.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CareerService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(CareerService.class, service).create().startCommand(0, 1);
        idle();
        LatLng north = new LatLng(begin.latitude + D, begin.longitude);
        fix(north.latitude, north.longitude);
        LatLng east = new LatLng(north.latitude, north.longitude + D);
        fix(east.latitude, east.longitude);
        // Each move becomes its own two-point polyline: begin to north, then north to east.
        assertEquals(Arrays.asList(begin, north), map.getPolylines().get(0).getPoints());
        assertEquals(Arrays.asList(north, east), map.getPolylines().get(1).getPoints());
        Marker arrow = marker(map, R.drawable.pin_arrow);
        // The arrow is checked with a 1e-5 tolerance, while the camera target must match east
        // exactly.
        assertEquals(east.latitude, arrow.getPosition().latitude, 1e-5);
        assertEquals(east.longitude, arrow.getPosition().longitude, 1e-5);
        assertEquals(east, map.getCameraPosition().target);
        // Without rotation the camera bearing stays 0 and the flat arrow carries the heading: 90
        // for the eastward move.
        assertTrue(arrow.isFlat());
        assertEquals(90, arrow.getRotation(), 1);
        assertEquals(0, map.getCameraPosition().bearing, 0);

        // With rotation on, the camera takes the heading instead: 90 at once, 180 after the move
        // south, while the arrow turns upright with rotation 0.
        activity.findViewById(R.id.imgRotation).performClick();
        assertTrue(prefs.isRotate());
        assertEquals(90, map.getCameraPosition().bearing, 1);
        LatLng south = new LatLng(east.latitude - D, east.longitude);
        fix(south.latitude, south.longitude);
        assertEquals(180, map.getCameraPosition().bearing, 1);
        assertEquals(south, map.getCameraPosition().target);
        assertFalse(arrow.isFlat());
        assertEquals(0, arrow.getRotation(), 0);
    }

    /**
     * After pause, stop and destroy, a broadcast on "custom-event-name" with code 2 and speed 50.0
     * must leave the speed text as it was before teardown.
     */
    @Test
    public void leftMapTakesNoMoreBroadcasts() {
        ActivityController<MapActivity> c = Robolectric.buildActivity(MapActivity.class).setup();
        String speed = text(c.get(), R.id.speed);
        c.pause().stop().destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("custom-event-name").putExtra("code", 2).putExtra("speed", 50.0));
        idle();
        assertEquals(speed, text(c.get(), R.id.speed));
    }

    /**
     * A trip stored in preferences and the database, with the service reported running, is drawn
     * again when the screen opens.
     */
    @Test
    public void reopenDuringTripRedrawsStoredRoute() {
        LatLng begin = A, b = new LatLng(A.latitude + D, A.longitude), c = new LatLng(A.latitude + D, A.longitude + D);
        prefs.setCareer(true);
        prefs.setLatLngBegin(begin);
        prefs.setLatLngCurrent(c);
        prefs.setDistanceCurrent("0.04");
        DataBaseManager.addLocation(b);
        DataBaseManager.addLocation(c);
        running(true);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        GoogleMap map = map(activity);
        // The expected single polyline is begin, b, b, c: the start to the first stored point,
        // then each stored segment, so b appears twice.
        assertEquals(Arrays.asList(begin, b, b, c), map.getPolylines().get(0).getPoints());
        assertEquals(begin, marker(map, R.drawable.pin_start).getPosition());
        assertEquals(c, map.getCameraPosition().target);
        assertEquals("0.04 km", text(activity, R.id.distance));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.stop).getVisibility());
    }

    /**
     * Stored km values are shown in the chosen unit: 10 km gives 10 × 0.621 = "6.21 mi" and 100
     * km/h gives "62.1 mph".
     */
    @Test
    public void stopConfirmShowsSummaryInUnitAndReturnsToIdle() {
        prefs.setTypeSpeed(TaximetroConstants.MPH);
        prefs.setCareer(true);
        prefs.setLatLngBegin(A);
        prefs.setLatLngCurrent(A);
        prefs.setSpeedAveg("100");
        prefs.setSpeedMax("100");
        prefs.setDistanceCurrent("10");
        running(true);
        MapActivity activity = Robolectric.buildActivity(MapActivity.class).setup().get();
        GoogleMap map = map(activity);
        assertEquals("6.21 mi", text(activity, R.id.distance));
        activity.findViewById(R.id.stop).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the stop opens the summary dialog, stops CareerService, clears the trip flag
        // and the map, shows start again and resets the distance to "0.00 mi".
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        android.app.Dialog summary = ShadowDialog.getLatestDialog();
        assertEquals("62.1 mph", ((TextView) summary.findViewById(R.id.dialogSpeedAvg)).getText().toString());
        assertEquals("62.1 mph", ((TextView) summary.findViewById(R.id.dialogSpeedMax)).getText().toString());
        assertEquals("6.21 mi", ((TextView) summary.findViewById(R.id.dialogDistance)).getText().toString());
        assertEquals(CareerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(prefs.isCareer());
        assertTrue(map.getMarkers().isEmpty() && map.getPolylines().isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.start).getVisibility());
        assertEquals("0.00 mi", text(activity, R.id.distance));
    }
}
