/*
 * Drives MainActivity under Robolectric through startup checks, a trip from first fix to stored
 * history, and its menus and dialogs. Assertions cover views, dialogs, started intents and stored
 * data. Fixes come from gpsFix and are paired with idle through fix. CareerService is not started
 * for the test, so serve takes the intent MainActivity sent, marks the service running through
 * running and builds it by hand. Tests that end a trip must then destroy the service, clear the
 * service list and idle before checking history. dialogs finds open dialogs by their text, since
 * the shadow keeps closed ones too.
 */
package com.ixrivik.speedometer.activities;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.TaximetroConstants;
import com.ixdavio.services.CareerService;
import com.ixrivik.speedometer.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    // About 1 m north and 20.5 m east at 4.6° N
    static final double M = 1 / 110577.0, E = 0.000185;
    /**
     * Base point for every fix; later fixes are whole multiples of M and E away from it.
     */
    static final double LAT = 4.6, LNG = -74.08;

    Application app;
    LocationManager lm;
    PreferencesTaxiMetro prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        fresh();
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = new PreferencesTaxiMetro(app);
        // AsyncTask work then runs inline on the thread that executes it, so its results are in
        // place before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    String signIn() {
        // nanoTime makes each email unique, so account creation never meets one made earlier in
        // the run.
        String email = "u" + System.nanoTime() + "@example.com";
        String uid = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").getResult().getUser().getUid();
        // Marks the session as signed in through default shared preferences; the end-of-trip
        // upload later lands under users/<uid>/history.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAuthenticated", true)
                .putBoolean("isAuthenticatedFirebase", true).putString("firebaseUserId", uid).putString("email", email).commit();
        return uid;
    }

    void fix(double lat, double lng, float speed) {
        // Each call feeds one fix and then runs idle, the pair used before every screen assertion.
        gpsFix(lat, lng, speed);
        idle();
    }

    /** The OS's list of running services, which isMyServiceRunning reads. */
    static void running(boolean on) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, CareerService.class);
        // Off installs an empty list, replacing any entries set earlier.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(on ? Collections.singletonList(info) : new ArrayList<>());
    }

    /** The OS starting the service MainActivity asked for. */
    ServiceController<CareerService> serve() {
        // Precondition: MainActivity must already have asked for the service, otherwise this is
        // null and getComponent throws.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(CareerService.class.getName(), intent.getComponent().getClassName());
        running(true);
        // The service is marked running first, so MainActivity's check sees it; startCommand(0, 1)
        // delivers the intent with no flags and start id 1.
        ServiceController<CareerService> service = Robolectric.buildService(CareerService.class, intent).create().startCommand(0, 1);
        idle();
        return service;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Shown dialogs whose message or rate text is the given string. */
    List<Dialog> dialogs(int string) {
        List<Dialog> found = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            for (int id : new int[]{android.R.id.message, R.id.contentText}) {
                TextView t = d.findViewById(id);
                // getShownDialogs also returns dialogs already closed, hence the isShowing check;
                // a dialog whose text matches is added once per matching view.
                if (d.isShowing() && t != null && t.getText().toString().equals(app.getString(string))) found.add(d);
            }
        return found;
    }

    void confirmFinish(MainActivity a) {
        // Stop raises the finish question even on an idle screen, which the rate test relies on;
        // if none is showing, get(0) throws.
        a.findViewById(R.id.stop).performClick();
        ((AlertDialog) dialogs(R.string.dialog_finish_description).get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static int resId(Object drawable) {
        return shadowOf((android.graphics.drawable.Drawable) drawable).getCreatedFromResId();
    }

    @Test
    public void startTicksDateAndShowsBatteryLevelTextAndDrawable() throws Exception {
        // Sticky and sent before the activity exists, so its battery receiver gets level 50 as
        // soon as it registers.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The date view shows the wall clock, so real sleeps are needed; the later 1.1 s one
        // guarantees the text has moved on before the next tick.
        Thread.sleep(200);
        idle();
        String date = text(a, R.id.currentDate);
        assertFalse(date.isEmpty());
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotEquals(date, text(a, R.id.currentDate));

        ProgressBar bar = a.findViewById(R.id.progressBattery);
        // Level to drawable: 15 still shows the middle drawable and 14 the low one, which pins the
        // low boundary between them.
        int[][] cases = {{50, R.drawable.progress_battery_full}, {15, R.drawable.progress_battery_middle}, {14, R.drawable.progress_battery_low}};
        for (int[] c : cases) {
            // Level 50 was already broadcast before creation, so it is not sent again.
            if (c[0] != 50) app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, c[0]));
            idle();
            assertEquals(c[0], bar.getProgress());
            assertEquals(c[0] + " %", text(a, R.id.currentBattery));
            assertEquals(c[1], resId(bar.getProgressDrawable()));
        }
        // the version check at start finds nothing newer and says nothing
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void startOffersPublishedNewerVersionLeadingToStoreAndSettingsCheckShowsItToo() {
        Map<String, Object> published = new HashMap<>();
        published.put("android_version_code", 39);
        published.put("android_version_name", "1.2.22");
        // Values published before creation are read at startup; the name 1.2.22 fills the offer
        // text.
        FirebaseRemoteConfig.publish(published);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        String offer = app.getString(R.string.preferences_update_content, "1.2.22");
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(offer, ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting opens the store page as a VIEW intent's data.
        assertEquals(app.getString(R.string.store_page), shadowOf(a).getNextStartedActivity().getDataString());
        // The settings "updates" entry must show the same offer.
        SettingsActivityTest.tap(SettingsActivityTest.open(), "updates");
        assertEquals(offer, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void tripOnScreenResumedThreeTimesAddsOneChartPointAFix() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // setup already resumed once, so the screen resumes three times before the trip; each fix
        // must still add exactly one point per chart.
        c.pause().resume().pause().resume();
        MainActivity a = c.get();
        a.findViewById(R.id.start).performClick();
        idle();
        fix(LAT, LNG, 10);
        fix(LAT, LNG + E, 10);
        serve();
        LineChart chart = a.findViewById(R.id.chartSpeed);
        // Counted after serve, so the difference isolates the single next fix.
        int points = chart.getData().getEntryCount();
        fix(LAT, LNG + 2 * E, 10);
        assertEquals(points + 1, chart.getData().getEntryCount());
        assertEquals(points + 1, ((LineChart) a.findViewById(R.id.chartAltitude)).getData().getEntryCount());
    }

    @Test
    public void screenRecreatedDuringTripLetsOldScreenGo() {
        // The career flag plus a running service make the screen start in trip mode.
        prefs.setCareer(true);
        running(true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity old = c.get();
        String speed = text(old, R.id.currentSpeed);
        c.recreate();
        assertFalse(EventBus.getDefault().isRegistered(old));
        // Code 2 carries a speed; 50.0 must show as "50" on the new screen while the old screen
        // keeps its earlier text.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("custom-event-name").putExtra("code", 2).putExtra("speed", 50.0));
        idle();
        assertEquals("50", text(c.get(), R.id.currentSpeed));
        assertEquals(speed, text(old, R.id.currentSpeed));
    }

    @Test
    public void tripStartsOnCloseFixesShowsFiguresAndStopStoresSummaryAndHistory() {
        String uid = signIn();
        prefs.setTypeTransport(TaximetroConstants.BIKE);
        // The limit uses a comma decimal, i.e. 80.5.
        prefs.setMaxSpeedLimit("80,5");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.start).performClick();
        idle();
        fix(LAT, LNG, 10);
        // A 45 m jump north; no service is requested after it.
        fix(LAT + 45 * M, LNG, 10);
        assertNull(shadowOf(app).peekNextStartedService());
        double lat = LAT + 57 * M, lng = LNG;
        // 57 m from the first fix and 12 m from the second; this fix starts the trip, showing Stop
        // and requesting the service.
        fix(lat, lng, 10);
        assertEquals(View.VISIBLE, a.findViewById(R.id.stop).getVisibility());
        ServiceController<CareerService> service = serve();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(app.getString(R.string.message_career_active), n.extras.getString(Notification.EXTRA_TITLE));

        // 22.4 m/s × 3.6 = 80.64 km/h, shown rounded as "81" and red because it exceeds 80.5.
        fix(lat, lng += E, 22.4f);
        assertEquals("81", text(a, R.id.currentSpeed));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.currentSpeed)).getCurrentTextColor());
        // 22.3 m/s × 3.6 = 80.28 km/h, shown as "80" in black, while the gauge target keeps the
        // unrounded 80.28.
        fix(lat, lng += E, 22.3f);
        assertEquals("80", text(a, R.id.currentSpeed));
        assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.currentSpeed)).getCurrentTextColor());
        assertEquals(80.28, (float) ReflectionHelpers.getField(a.findViewById(R.id.gaugeView), "target"), 0.01);
        // With no weight stored yet, a bike trip raises exactly one calories prompt.
        assertEquals(1, dialogs(R.string.dialog_calories_description).size());
        dialogs(R.string.dialog_calories_description).get(0).dismiss();

        prefs.setWeight("70");
        // a minute later (the service times the trip by the wall clock)
        CareerService s = service.get();
        // startTime is moved 60 000 ms back, so the wall-clock duration reads one minute once
        // idleFor lets the timer tick.
        ReflectionHelpers.setField(s, "startTime", (long) ReflectionHelpers.getField(s, "startTime") - 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(lat, lng += E, 10);
        // Weight 70 is now set, so no new calories prompt appears.
        assertEquals(0, dialogs(R.string.dialog_calories_description).size());
        assertEquals("19 Kcal", text(a, R.id.calories));
        // Max keeps 80.64 km/h from the fast fix, at one decimal.
        assertEquals("80.6 km/h", text(a, R.id.speedMax));
        // Three eastward steps of about 20.5 m make about 61.5 m, so 0.06 km; the 45 m and 12 m
        // moves before the trip started are not counted.
        assertEquals("0.06 km", text(a, R.id.distance));
        assertEquals("0 h 1 m", text(a, R.id.duration));
        assertEquals("2600 m", text(a, R.id.altitude));
        // Movement due east gives a bearing of 90°.
        assertEquals("90.000 º", text(a, R.id.degrees));
        assertNotEquals("0.0 km/h", text(a, R.id.speedAverage));
        // Four entries: the fix that started the trip plus the three eastward ones.
        assertEquals(4, ((LineChart) a.findViewById(R.id.chartSpeed)).getData().getEntryCount());
        assertEquals(4, ((LineChart) a.findViewById(R.id.chartAltitude)).getData().getEntryCount());

        // Snapshot taken before finishing; the summary dialog must repeat these four values in the
        // same order.
        String[] held = {text(a, R.id.speedAverage), text(a, R.id.speedMax), text(a, R.id.duration), text(a, R.id.distance)};
        confirmFinish(a);
        Dialog summary = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.dialogSpeedAvg, R.id.dialogSpeedMax, R.id.dialogTime, R.id.dialogDistance};
        for (int i = 0; i < ids.length; i++)
            assertEquals(held[i], ((TextView) summary.findViewById(ids[i])).getText().toString());
        // After finishing, the live figures are reset to zero.
        assertEquals("0", text(a, R.id.currentSpeed));
        assertEquals("0.0 km/h", text(a, R.id.speedMax));
        assertEquals("0.00 km", text(a, R.id.distance));
        // Finishing only asks the service to stop; the test destroys it, empties the service list
        // and idles before checking history.
        assertEquals(CareerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        running(false);
        idle();
        assertEquals(1, DataBaseManager.getAllHistorySpeedometer().size());
        assertEquals("0.06", DataBaseManager.getAllHistorySpeedometer().get(0).getDistance());
        // read returns the server copy; its single key must also be in the local sync map.
        Map<?, ?> server = (Map<?, ?>) read("users/" + uid + "/history");
        assertEquals(1, server.size());
        assertTrue(DataBaseManager.getAllHistorySync().containsKey(server.keySet().iterator().next()));
    }

    @Test
    public void notificationFinishActionEndsTripAndStoresIt() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.start).performClick();
        idle();
        fix(LAT, LNG, 10);
        // E/4 is about 5 m east, close enough to start the trip here.
        fix(LAT, LNG + E / 4, 10);
        ServiceController<CareerService> service = serve();
        // One further step of about 20.5 m rounds to 0.02 km.
        fix(LAT, LNG + E / 4 + E, 10);
        assertEquals("0.02 km", text(a, R.id.distance));

        // Sending the first notification action's pending intent acts like tapping finish in the
        // notification.
        shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
        idle();
        assertEquals(CareerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        running(false);
        idle();
        // The screen returns to its idle state and the career flag clears.
        assertEquals("0.00 km", text(a, R.id.distance));
        assertEquals(View.VISIBLE, a.findViewById(R.id.start).getVisibility());
        assertFalse(prefs.isCareer());
        assertEquals(1, DataBaseManager.getAllHistorySpeedometer().size());
    }

    @Test
    public void startWithGpsOffShowsGpsDialogLeadingToLocationSettings() {
        // GPS is off before creation, so the startup check raises the GPS dialog.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The dialog raised at startup is closed first, so the next match is the one Start raises.
        dialogs(R.string.dialog_gps_message).get(0).dismiss();
        a.findViewById(R.id.start).performClick();
        AlertDialog gps = (AlertDialog) dialogs(R.string.dialog_gps_message).get(0);
        gps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Location settings are started for a result, and no trip service is requested.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void transportChoicesSetIconPanelAndTypeKeptAfterRestart() {
        int[] types = {TaximetroConstants.CAR, TaximetroConstants.MOTO, TaximetroConstants.BIKE, TaximetroConstants.RUN, TaximetroConstants.SKATING};
        int[] icons = {R.drawable.ic_car, R.drawable.ic_moto, R.drawable.ic_bike, R.drawable.ic_trotting, R.drawable.ic_skating};
        for (int i = 0; i < 5; i++) {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            c.get().findViewById(R.id.transport).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
            MainActivity chosen = c.get();
            // Both the instance that made the choice and a new one are checked, so the choice must
            // persist across a restart.
            c.pause().stop().destroy();
            for (MainActivity a : new MainActivity[]{chosen, Robolectric.buildActivity(MainActivity.class).setup().get()}) {
                assertEquals(types[i], prefs.getTypeTransport());
                assertEquals(icons[i], resId(((ImageView) a.findViewById(R.id.transport)).getDrawable()));
                // The calories panel is visible for bike, run and skating (i ≥ 2) and INVISIBLE,
                // not GONE, for car and moto.
                assertEquals("choice " + i, i >= 2 ? View.VISIBLE : View.INVISIBLE, a.findViewById(R.id.wrapperCalories).getVisibility());
            }
        }
    }

    @Test
    public void speedLimitDialogStoresTypedTextAndEmptyAsZero() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Typed text and the value expected to be stored and shown; an empty field stores "0".
        for (String[] c : new String[][]{{"95,5", "95,5"}, {"", "0"}}) {
            a.findViewById(R.id.speedLimit).performClick();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) d.findViewById(R.id.speedLimitEditText)).setText(c[0]);
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertFalse(d.isShowing());
            assertEquals(c[1], prefs.getMaxSpeedLimit());
            assertEquals(c[1], text(a, R.id.speedLimit));
        }
    }

    @Test
    public void speedLimitIsComparedInTheShownUnitWithCommaDecimals() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 100 km/h is 62.14 mph and 54.05 knots
        Object[][] cases = {{TaximetroConstants.KPH, "99,9", Color.RED}, {TaximetroConstants.KPH, "100,1", Color.BLACK},
                {TaximetroConstants.MPH, "62,1", Color.RED}, {TaximetroConstants.MPH, "62.2", Color.BLACK},
                {TaximetroConstants.KNOT, "54", Color.RED}, {TaximetroConstants.KNOT, "54,1", Color.BLACK}};
        // The broadcast speed is 100.0, and in each unit a limit just under the converted value
        // turns the speed red while one just over leaves it black; "62.2" shows a dot is accepted
        // as well as a comma.
        for (Object[] c : cases) {
            prefs.setTypeSpeed((Integer) c[0]);
            prefs.setMaxSpeedLimit((String) c[1]);
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("custom-event-name").putExtra("code", 2).putExtra("speed", 100.0));
            idle();
            assertEquals(c[1] + " " + c[0], c[2], ((TextView) a.findViewById(R.id.currentSpeed)).getCurrentTextColor());
        }
    }

    @Test
    public void drawerOpensFriendsHistorySettingsAboutAndFeedbackChooser() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.menuDrawer).performClick();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // the frame the host never draws, where the drawer's slide moves on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        idle();
        assertTrue(drawer.isDrawerOpen(android.view.Gravity.START));
        NavigationView nav = a.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_friends, R.id.nav_history, R.id.nav_settings, R.id.nav_about};
        Class<?>[] screens = {FriendsActivity.class, HistoryActivity.class, SettingsActivity.class, AboutUs.class};
        for (int i = 0; i < items.length; i++) {
            // Each drawer item must start its own screen.
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
        // Feedback wraps a mailto: intent in a chooser.
        nav.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:", mail.getDataString());
    }

    @Test
    public void backTwiceWithinFiveSecondsLeavesAndDuringTripAsksToFinish() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.onBackPressed();
        // A first press only shows the backPress toast.
        assertEquals(app.getString(R.string.backPress), ShadowToast.getTextOfLatestToast());
        // the first press was 6 s ago (the wall clock)
        ReflectionHelpers.setField(a, "lastPress", System.currentTimeMillis() - 6000);
        // More than five seconds have passed, so this counts as a new first press: a second toast
        // and no finish.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals(2, ShadowToast.shownToastCount());
        // Within five seconds of the last press, the screen finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());

        prefs.setCareer(true);
        running(true);
        MainActivity trip = Robolectric.buildActivity(MainActivity.class).setup().get();
        // During a trip, each press asks to finish instead, leaving two open finish dialogs.
        trip.onBackPressed();
        trip.onBackPressed();
        assertFalse(trip.isFinishing());
        assertEquals(2, dialogs(R.string.dialog_finish_description).size());
    }

    @Test
    public void rateDialogAfterLongTripLeadsToStoreOrEmailAndNotAgainOnceAnswered() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 10.00 km is not enough for the rate prompt, but 10.01 is, so the threshold lies strictly
        // above 10.
        prefs.setDistanceCurrent("10.00");
        confirmFinish(a);
        assertTrue(dialogs(R.string.rate_title_1).isEmpty());

        prefs.setDistanceCurrent("10.01");
        confirmFinish(a);
        ((AlertDialog) dialogs(R.string.rate_title_1).get(0)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(prefs.isRate());
        // This string is looked up by its resource name at runtime.
        int mailStep = app.getResources().getIdentifier("rate.title.3", "string", app.getPackageName());
        ((AlertDialog) dialogs(mailStep).get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // Once answered, even a 25 km trip brings no prompt.
        prefs.setDistanceCurrent("25.00");
        confirmFinish(a);
        assertTrue(dialogs(R.string.rate_title_1).isEmpty());

        // Clearing the answered flag brings the prompt back.
        prefs.setRate(false);
        prefs.setDistanceCurrent("25.00");
        confirmFinish(a);
        ((AlertDialog) dialogs(R.string.rate_title_1).get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int storeStep = app.getResources().getIdentifier("rate.title.2", "string", app.getPackageName());
        ((AlertDialog) dialogs(storeStep).get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.store_page), store.getDataString());
    }
}
