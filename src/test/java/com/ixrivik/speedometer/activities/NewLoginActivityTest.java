/*
 * Robolectric tests for NewLoginActivity: e-mail sign-in and what it stores, and the sync of trip
 * history between the server path users/<uid>/history and the local DataBaseManager history. The
 * static helpers prepare both sides: signedIn writes the sign-in preferences, serverTrips and
 * localTrips(String...) replace each store's trips, and loggedIn calls getAllData on a new
 * activity to run the post-login steps. NewProfileActivityTest imports these helpers as well.
 */
package com.ixrivik.speedometer.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.objects.HistorySpeedometer;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import objects.AccountUser;

import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NewLoginActivityTest {

    /**
     * The application's default SharedPreferences, which the assertions read after each login.
     */
    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the uuids in the order getAllHistorySpeedometer gives them; after downloading s1 and
     * s2 the test expects s2 first.
     */
    static List<String> localTrips() {
        List<String> l = new ArrayList<>();
        for (HistorySpeedometer h : DataBaseManager.getAllHistorySpeedometer()) l.add(h.getUuid());
        return l;
    }

    @Before
    public void setUp() {
        fresh();
    }

    /**
     * The user is created, verified and signed out, and server settings weight "80.5" and isKg
     * false are written. Sign-in then takes two clicks on buttonSignIn: the first after the
     * e-mail, the second after the password.
     */
    @Test
    public void verifiedEmailSignInStoresAccountAndLoadsSettings() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        String uid = auth.createUserWithEmailAndPassword("eva@x.com", "secret1").getResult().getUser().getUid();
        auth.getCurrentUser().sendEmailVerification();
        FirebaseAuth.openVerificationLink("eva@x.com");
        auth.signOut();
        FirebaseDatabase.getInstance().getReference().child("users/" + uid).setValue(map("weight", "80.5", "isKg", false), null);

        NewLoginActivity a = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((CheckBox) a.findViewById(R.id.terms1View)).setChecked(true);
        a.findViewById(R.id.emailButton).performClick();
        idle();
        ((TextView) a.findViewById(R.id.emailView)).setText("eva@x.com");
        a.findViewById(R.id.buttonSignIn).performClick();
        idle();
        ((TextView) a.findViewById(R.id.passwordView)).setText("secret1");
        a.findViewById(R.id.buttonSignIn).performClick();
        idle();

        SharedPreferences p = prefs();
        assertTrue(p.getBoolean("isAuthenticated", false) && p.getBoolean("isAuthenticatedFirebase", false));
        assertFalse(p.getBoolean("isAuthenticatedFB", true) || p.getBoolean("isAuthenticatedGPlus", true));
        assertEquals(uid, p.getString("firebaseUserId", null));
        assertEquals(uid, p.getString("userId", null));
        assertEquals("eva@x.com", p.getString("email", null));
        assertEquals("80.5", p.getString("weight", null));
        assertFalse(p.getBoolean("isKg", true));
        assertTrue(a.isFinishing());
    }

    /** Signs in by e-mail as the login does: the Auth stand-in's user plus the login preferences. Returns the uid. */
    public static String signedIn(String email, String name) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        Task<AuthResult> made = auth.createUserWithEmailAndPassword(email, "secret1");
        // When creation fails, for example for an e-mail created earlier, it signs in instead, so
        // either way the uid comes back; commit() writes the preferences before returning.
        String uid = (made.isSuccessful() ? made : auth.signInWithEmailAndPassword(email, "secret1")).getResult().getUser().getUid();
        prefs().edit().putBoolean("isAuthenticated", true).putBoolean("isAuthenticatedFirebase", true)
                .putString("firebaseUserId", uid).putString("name", name).putString("email", email).commit();
        return uid;
    }

    /** NewLoginActivity told that the login screens are done, as they tell it. */
    static NewLoginActivity loggedIn() {
        NewLoginActivity a = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        a.getAllData(new AccountUser());
        idle();
        return a;
    }

    /**
     * Uses the key as the distance so each trip can be told apart: trip("d1") gives
     * {"distance":"d1","initCoordinates":[0,0]}.
     */
    static String trip(String k) {
        return "{\"distance\":\"" + k + "\",\"initCoordinates\":[0,0]}";
    }

    static void serverTrips(String uid, String... keys) {
        // Clears the history node first, so the given keys replace the server's trips; with no
        // keys the history is left empty.
        FirebaseDatabase.getInstance().getReference().child("users/" + uid + "/history").removeValue(null);
        for (String k : keys) FirebaseDatabase.getInstance().getReference().child("users/" + uid + "/history/" + k).setValue(trip(k), null);
    }

    static void localTrips(String... keys) {
        // Deletes all local history before adding, so the keys become the whole local list, each
        // stored with its key as uuid.
        DataBaseManager.deleteAllHistory();
        for (String k : keys) DataBaseManager.addHistory(trip(k), k);
    }

    /**
     * With trips only on the server they are downloaded and the name "Fer" is written to the
     * server; with trips only on the device they are uploaded, leaving exactly d1 on the server.
     */
    @Test
    public void historyOnlyOnServerIsDownloadedOnlyOnDeviceIsUploaded() {
        String uid = signedIn("fer@x.com", "Fer");
        serverTrips(uid, "s1", "s2");
        NewLoginActivity a = loggedIn();
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList("s2", "s1"), localTrips());
        assertEquals("Fer", read("users/" + uid + "/name"));

        serverTrips(uid);
        localTrips("d1");
        a = loggedIn();
        assertTrue(a.isFinishing());
        assertEquals(map("d1", trip("d1")), read("users/" + uid + "/history"));
    }

    /**
     * With trips on both sides a dialog asks: the positive button keeps the server's s1 locally,
     * and the negative button keeps the device's d1 and leaves only d1 on the server.
     */
    @Test
    public void historyOnBothAsksAndKeepsTheChosenSide() {
        String uid = signedIn("gil@x.com", "Gil");
        serverTrips(uid, "s1");
        localTrips("d1");
        NewLoginActivity a = loggedIn();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(a.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList("s1"), localTrips());

        localTrips("d1");
        a = loggedIn();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
        assertEquals(Arrays.asList("d1"), localTrips());
        assertEquals(Collections.singleton("d1"), ((Map<?, ?>) read("users/" + uid + "/history")).keySet());
    }

    /**
     * Builds a map from key, value pairs, keys cast to String: map("weight", "80.5", "isKg",
     * false) gives two entries; an odd count throws on the missing value.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
