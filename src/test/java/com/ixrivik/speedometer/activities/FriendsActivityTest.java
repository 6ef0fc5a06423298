/*
 * Tests FriendsActivity and invitation links against a server tree that fresh() leaves empty.
 * signIn sets up user A as the e-mail login does. asUser lets FirebaseManager write as another uid
 * by swapping the login preferences and then restoring them. befriend combines both to make B a
 * named friend of A. Results are checked on the server tree through read(), and on the list rows
 * through dot(), which reads the status dot's drawable resource.
 */
package com.ixrivik.speedometer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.objects.Friend;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    /** Signs A in as the e-mail login does: the Auth stand-in's user plus the login preferences. Returns A's uid. */
    public static String signIn(String email, String name) {
        // getResult() is read at once, so the sign-up task must already be complete when it
        // returns.
        FirebaseUser user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").getResult().getUser();
        // commit() writes the preferences synchronously, so the activities created next see A
        // signed in.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isAuthenticated", true).putBoolean("isAuthenticatedFirebase", true)
                .putString("firebaseUserId", user.getUid()).putString("name", name).putString("email", email).commit();
        return user.getUid();
    }

    /** Runs writes as B's own app would: FirebaseManager acts for the user the preferences name. */
    public static void asUser(String uid, String name, Runnable writes) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // A copy of the preferences taken before the swap, used to restore A afterwards.
        Map<String, ?> before = new HashMap<>(sp.getAll());
        sp.edit().putBoolean("isAuthenticated", true).putString("firebaseUserId", uid).putString("name", name).commit();
        writes.run();
        // A missing isAuthenticated is restored as false. A missing uid or name is restored as
        // null, which SharedPreferences treats as removing the key; the e-mail and
        // isAuthenticatedFirebase keys are never touched.
        sp.edit().putBoolean("isAuthenticated", Boolean.TRUE.equals(before.get("isAuthenticated")))
                .putString("firebaseUserId", (String) before.get("firebaseUserId")).putString("name", (String) before.get("name")).commit();
    }

    /** B (named) exists and A accepted B's invitation. */
    public static void befriend(String b, String name) {
        // B's name is saved under B's uid; addFriend then runs as A.
        asUser(b, name, FirebaseManager::saveName);
        FirebaseManager.addFriend(b);
        idle();
    }

    @Before
    public void setUp() {
        fresh();
    }

    @Test
    public void signedOutAsksToSignInAndCancelCloses() {
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative button on the sign-in prompt must finish the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signedInWithoutFriendsShowsEmptyListAndInvitesWithOwnLink() {
        // The accented name checks that the link's query parameters decode back to the exact text.
        String a = signIn("a2@x.es", "Ana María");
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        idle();
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        activity.findViewById(R.id.addFriends).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        Uri link = Uri.parse(text.substring(text.indexOf("https://")));
        assertEquals(a, link.getQueryParameter("uid"));
        assertEquals("Ana María", link.getQueryParameter("name"));
    }

    @Test
    public void acceptedInvitationLinkMakesFriendsOnBothNodes() {
        String a = signIn("a3@x.es", "Ana");
        asUser("uidB3", "Beto", FirebaseManager::saveName);
        // Opening MainActivity with B's link must forward to FriendsActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link("uidB3")).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FriendsActivity.class.getName(), next.getComponent().getClassName());
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class, next).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // B's name was saved beforehand, so the prompt starts with it.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Beto"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting must write true under both users' friends nodes.
        assertEquals(true, read("users/" + a + "/friends/uidB3"));
        assertEquals(true, read("users/uidB3/friends/" + a));
        ListView list = activity.findViewById(R.id.listView);
        // Accepting fetches the list twice (the button and the new friends node): B once, progress closed.
        assertEquals(1, list.getCount());
        assertEquals("Beto", ((Friend) list.getItemAtPosition(0)).getName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void declinedOrOwnLinkAddsNobody() {
        String a = signIn("a4@x.es", "Ana");
        asUser("uidB4", "Beto", FirebaseManager::saveName);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link("uidB4")).setup().get();
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Declining must write no friends node for either user.
        assertNull(read("users/" + a + "/friends"));
        assertNull(read("users/uidB4/friends"));
        assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getCount());
        // A link with A's own uid must start nothing.
        MainActivity own = Robolectric.buildActivity(MainActivity.class, link(a)).setup().get();
        assertNull(shadowOf(own).getNextStartedActivity());
    }

    @Test
    public void dotIsGreenOnlyWhileBSharesWithA() {
        String a = signIn("a5@x.es", "Ana");
        befriend("uidB5", "Beto");
        ListView list = Robolectric.buildActivity(FriendsActivity.class).setup().get().findViewById(R.id.listView);
        idle();
        // Before B shares anything, A sees B with a red dot.
        assertEquals(R.drawable.circle_red, dot(list));
        // B's first share ever: shared and userShare are new keys of B's node.
        asUser("uidB5", "Beto", () -> {
            FirebaseManager.setSharedUser(true);
            FirebaseManager.setSharedOnlyUsers("[\"" + a + "\"]");
        });
        idle();
        assertEquals(R.drawable.circle_green, dot(list));
        // Each step rewrites B's userShare: another user's list gives red, A's list gives green,
        // null gives red, and A's list again gives green.
        String[] shares = {"[\"uidC5\"]", "[\"" + a + "\"]", null, "[\"" + a + "\"]"};
        int[] dots = {R.drawable.circle_red, R.drawable.circle_green, R.drawable.circle_red, R.drawable.circle_green};
        for (int i = 0; i < shares.length; i++) {
            String share = shares[i];
            asUser("uidB5", "Beto", () -> FirebaseManager.setSharedOnlyUsers(share));
            idle();
            assertEquals("userShare " + share, dots[i], dot(list));
        }
        // Turning off B's shared flag makes the dot red even though userShare still lists A.
        asUser("uidB5", "Beto", () -> FirebaseManager.setSharedUser(false));
        idle();
        assertEquals(R.drawable.circle_red, dot(list));
    }

    @Test
    public void deleteAfterConfirmRemovesBothSides() {
        String a = signIn("a6@x.es", "Ana");
        befriend("uidB6", "Beto");
        ListView list = Robolectric.buildActivity(FriendsActivity.class).setup().get().findViewById(R.id.listView);
        idle();
        // The same row view is used for both delete clicks that follow.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.deleteFriend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(true, read("users/" + a + "/friends/uidB6"));
        row.findViewById(R.id.deleteFriend).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(read("users/" + a + "/friends"));
        assertNull(read("users/uidB6/friends"));
        assertEquals(0, list.getCount());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    static Intent link(String uid) {
        // Invitation URL carrying the inviter's uid and the fixed name "Beto".
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://speedometer.example.com/invite?uid=" + uid + "&name=Beto"));
    }

    /**
     * Builds the first row and returns the resource id its status background was created from,
     * such as R.drawable.circle_green.
     */
    static int dot(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        return shadowOf(row.findViewById(R.id.status).getBackground()).getCreatedFromResId();
    }
}
