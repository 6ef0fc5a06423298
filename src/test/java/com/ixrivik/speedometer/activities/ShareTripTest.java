/*
 * Robolectric tests of sharing a running trip with friends from the main screen and the map. They
 * cover the order of checks before the friend dialog opens (trip, network, sign-in, friends), what
 * choosing friends writes under the user's database node, the push requests sent to each chosen
 * friend's device tokens, stopping a share, and the service's periodic position upload. setUp
 * starts a local HttpServer, stores its address as the notificationUrl preference and records
 * every push request it receives in pushes. The static helpers inTrip, share, dialog, click, tick
 * and tapRow prepare a trip and drive the share dialog in that order.
 */
package com.ixrivik.speedometer.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.objects.Friend;
import com.ixdavio.services.CareerService;
import com.ixrivik.speedometer.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static com.ixrivik.speedometer.NewProcess.*;
import static com.ixrivik.speedometer.activities.FriendsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTripTest {
    private HttpServer server;
    /** Each push request the endpoint got: its Authorization header and body. */
    private final List<String[]> pushes = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        fresh();
        // AsyncTask work runs at once on the calling thread, so work the app hands to AsyncTask
        // finishes within the action that started it, before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port on the loopback address, and a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/send", exchange -> {
            // The handler runs on the server's own thread, which is why pushes is a synchronized
            // list.
            pushes.add(new String[]{exchange.getRequestHeaders().getFirst("Authorization"),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            // Status 200 with length -1 answers with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The URL carries the port the server was bound to, pointing the app's push requests at
        // this server's /send context.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("notificationUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/send").commit();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    /** A trip is running: its flag, and its service listed by the OS. */
    static void inTrip() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isCareer", true).commit();
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.service = new ComponentName(app, CareerService.class);
        // setServices replaces the whole running-service list with CareerService alone.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
    }

    /** Presses share: the main screen's button or the map's menu item. */
    static void share(Activity screen) {
        if (screen instanceof MainActivity) screen.findViewById(R.id.shareFriends).performClick();
        else shadowOf(screen).clickMenuItem(R.id.shareFriend);
        idle();
    }

    static AlertDialog dialog() {
        // Whatever dialog is newest gets cast, so the newest dialog must be an appcompat
        // AlertDialog or the cast throws.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        // button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEUTRAL in these tests, and the
        // dialog must already be showing for its buttons to exist.
        dialog.getButton(button).performClick();
        idle();
    }

    /** The position of the friend with this key in the list. */
    static int at(ListView list, String key) {
        int i = 0;
        while (!((Friend) list.getItemAtPosition(i)).getKey().equals(key)) i++;
        return i;
    }

    /** Ticks the friend with this key in the open selection dialog. */
    static void tick(String key) {
        ListView list = dialog().findViewById(R.id.listFriends);
        // A fresh row is built with no view to reuse and its box is clicked, so the tick goes
        // through whatever listener the adapter set on that box.
        list.getAdapter().getView(at(list, key), null, list).findViewById(R.id.check).performClick();
    }

    /** Taps the row, not its box, of the friend with this key, then binds the row again as a scroll does. */
    static void tapRow(String key) {
        ListView list = dialog().findViewById(R.id.listFriends);
        View row = list.getAdapter().getView(at(list, key), null, list);
        row.performClick();
        // Passing the tapped row back as the view to reuse also covers the row being bound again
        // after the tap.
        list.getAdapter().getView(at(list, key), row, list);
    }

    @Test
    public void shareNeedsTripThenNetworkThenSignIn() {
        // Both screens are built before any step, so each stage is checked on each screen against
        // the same stored state.
        Activity[] screens = {Robolectric.buildActivity(MainActivity.class).setup().get(), Robolectric.buildActivity(MapActivity.class).setup().get()};
        for (Activity screen : screens) {
            share(screen);
            assertEquals(screen.getString(R.string.message_sharing_without_career_active), ShadowToast.getTextOfLatestToast());
        }
        inTrip();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the trip running, sharing now stops at the internet check.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (Activity screen : screens) {
            share(screen);
            assertEquals(screen.getString(R.string.message_check_internet), ShadowToast.getTextOfLatestToast());
        }
        // A connected Wi-Fi network passes the check; since no one is signed in after fresh, the
        // dialog's positive button leads to NewLoginActivity.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (Activity screen : screens) {
            share(screen);
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(NewLoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withoutFriendsShareOffersInvite() {
        // Ana is signed in and in a trip but has no friends, so the positive button of the dialog
        // shown leads to the friends screen.
        signIn("a10@x.es", "Ana");
        inTrip();
        for (Activity screen : new Activity[]{Robolectric.buildActivity(MainActivity.class).setup().get(), Robolectric.buildActivity(MapActivity.class).setup().get()}) {
            share(screen);
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals(FriendsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void choosingBWithNoteSharesAndPushesEachOfBsDevices() throws Exception {
        String a = signIn("a11@x.es", "Ana");
        befriend("uidB11", "Beto");
        // Beto's Android token is stored while acting as Beto, and his iOS token is written
        // straight to his node; Carla gets no token, so every push must go to one of Beto's two
        // devices.
        asUser("uidB11", "Beto", () -> FirebaseManager.setTokenDeviceFirebase("tokAndroidB"));
        FirebaseDatabase.getInstance().getReference().child("users/uidB11/tokenDeviceiOS").setValue("tokIosB", null);
        befriend("uidC11", "Carla");
        inTrip();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        share(main);
        // No ProgressDialog may still be showing once share returns, so the newest dialog is the
        // friend selection.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
        AlertDialog select = dialog();
        assertEquals(2, ((ListView) select.findViewById(R.id.listFriends)).getCount());
        // Confirming with no friend ticked must keep the dialog open and ask for a choice.
        click(select, DialogInterface.BUTTON_POSITIVE);
        assertTrue(select.isShowing());
        assertEquals(main.getString(R.string.message_select_friend), ShadowToast.getTextOfLatestToast());

        tick("uidB11");
        ((EditText) select.findViewById(R.id.note)).setText("Voy al centro");
        click(select, DialogInterface.BUTTON_POSITIVE);
        assertFalse(select.isShowing());
        // The confirmed share writes the flag, the chosen keys as a JSON array, and the note under
        // Ana's node.
        assertEquals(true, read("users/" + a + "/shared"));
        assertEquals("[\"uidB11\"]", read("users/" + a + "/userShare"));
        assertEquals("Voy al centro", read("users/" + a + "/note"));
        // One push goes to each device token: two for Beto and none for Carla.
        assertEquals(2, pushes.size());
        HashSet<String> tokens = new HashSet<>();
        for (String[] push : pushes) {
            // Each request must carry the key= header built from the token_notification string, a
            // data part with OBTAIN_DATA "true" and Ana's uid, and a notification body that
            // contains her name.
            assertEquals("key=" + main.getString(R.string.token_notification), push[0]);
            JSONObject body = new JSONObject(push[1]);
            tokens.add(body.getString("to"));
            assertEquals("true", body.getJSONObject("data").getString("OBTAIN_DATA"));
            assertEquals(a, body.getJSONObject("data").getString("uuid"));
            assertTrue(body.getJSONObject("notification").getString("body").contains("Ana"));
        }
        assertEquals(new HashSet<>(Arrays.asList("tokAndroidB", "tokIosB")), tokens);
    }

    @Test
    public void shareOpensAgainAfterInviteFriends() {
        signIn("a15@x.es", "Ana");
        befriend("uidB15", "Beto");
        inTrip();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        share(main);
        AlertDialog first = dialog();
        // With no share running, the neutral button leads to the friends screen to invite more.
        click(first, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(FriendsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        share(main);
        // The second share must build a new dialogShared and show it, not reuse the first one.
        assertNotSame(first, main.dialogShared);
        assertTrue(main.dialogShared.isShowing());
    }

    @Test
    public void devicesTokenReachesServerAtStartAfterEachSignInAndPushesGoToIt() throws Exception {
        String b = signIn("b14@x.es", "Beto");
        // Creating and destroying MainActivity after sign-in is expected to keep this device's
        // token in the preferences and upload it to Beto's node.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        idle();
        String token = PreferencesTaxiMetro.getTokenDeviceFirebase();
        assertNotNull(token);
        assertEquals(token, read("users/" + b + "/tokenDeviceAndroid"));
        // B logs out, as the profile does (the endpoint stays this machine's), and signs in again; the server's copy is
        // dropped so that the upload shows
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Clearing the preferences keeps notificationUrl, so later pushes still reach the local
        // server.
        sp.edit().clear().putString("notificationUrl", sp.getString("notificationUrl", null)).commit();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().child("users/" + b + "/tokenDeviceAndroid").removeValue(null);
        assertNull(PreferencesTaxiMetro.getTokenDeviceFirebase());
        FirebaseAuth.getInstance().signInWithEmailAndPassword("b14@x.es", "secret1");
        // The flags and firebaseUserId are written directly, giving the next MainActivity a
        // signed-in state.
        sp.edit().putBoolean("isAuthenticated", true).putBoolean("isAuthenticatedFirebase", true).putString("firebaseUserId", b).commit();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        idle();
        // The locally kept token is unchanged and is uploaded again, now that the server's copy
        // was removed.
        assertEquals(token, PreferencesTaxiMetro.getTokenDeviceFirebase());
        assertEquals(token, read("users/" + b + "/tokenDeviceAndroid"));

        // Ana then shares with Beto, and the single push must be addressed to the token uploaded
        // above.
        signIn("a14@x.es", "Ana");
        befriend(b, "Beto");
        inTrip();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        share(main);
        tick(b);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, pushes.size());
        assertEquals(token, new JSONObject(pushes.get(0)[1]).getString("to"));
    }

    @Test
    public void shareAgainChangesSelectionOrStops() {
        String a = signIn("a12@x.es", "Ana");
        befriend("uidB12", "Beto");
        befriend("uidC12", "Carla");
        asUser("uidC12", "Carla", () -> FirebaseManager.setTokenDeviceFirebase("tokC"));
        inTrip();
        for (Activity screen : new Activity[]{Robolectric.buildActivity(MainActivity.class).setup().get(), Robolectric.buildActivity(MapActivity.class).setup().get()}) {
            // The loop runs on the main screen, then on the map; pushes is emptied each time, and
            // the previous iteration has already stopped the share.
            pushes.clear();
            share(screen);
            tick("uidB12");
            // Beto has no stored token, so this share sends no push, and the one push counted
            // below is Carla's.
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals("[\"uidB12\"]", read("users/" + a + "/userShare"));
            assertEquals(true, read("users/" + a + "/shared"));

            share(screen);
            // The second share opens with Beto still chosen; tapping Carla's row, not her box,
            // adds her after him in the stored array.
            tapRow("uidC12");
            click(dialog(), DialogInterface.BUTTON_POSITIVE);
            assertEquals("[\"uidB12\",\"uidC12\"]", read("users/" + a + "/userShare"));
            assertEquals(1, pushes.size());
            assertTrue(pushes.get(0)[1].contains("tokC"));

            share(screen);
            // While a share is running, the neutral button stops it: the flag becomes false and
            // userShare is removed.
            click(dialog(), DialogInterface.BUTTON_NEUTRAL);
            assertEquals(false, read("users/" + a + "/shared"));
            assertNull(read("users/" + a + "/userShare"));
        }
    }

    @Test
    public void serviceSendsPositionEvery30sWhileSharing() {
        String a = signIn("a13@x.es", "Ana");
        inTrip();
        // With isSharedRace stored true and GPS enabled, the started CareerService is expected to
        // upload the latest fix every 30 seconds.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("isSharedRace", true).commit();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // MAIN_CLASS names the activity class; startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(CareerService.class, new Intent().putExtra("MAIN_CLASS", MainActivity.class.getName())).create().startCommand(0, 1);
        idle();
        shadowOf(lm).simulateLocation(fix(40.4, -3.7));
        // After 29 simulated seconds nothing has been written, and one more second reaches the
        // 30-second mark, when the first fix's latitude appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(read("users/" + a + "/latitude"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(40.4, read("users/" + a + "/latitude"));
        // The value sent at the next 30-second mark must come from this second fix, as its
        // longitude shows.
        shadowOf(lm).simulateLocation(fix(40.5, -3.6));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(-3.6, read("users/" + a + "/longitude"));
    }

    static Location fix(double lat, double lng) {
        // The fix gets an accuracy of 5 m, and both its wall-clock time and elapsed-realtime stamp
        // are set to now, so it is dated in both clocks.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
