package com.ixrivik.speedometer.activities;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FriendsActivityTest {

    /** Signs A in as the e-mail login does: the Auth stand-in's user plus the login preferences. Returns A's uid. */
    public static String signIn(String email, String name) {
        FirebaseUser user = FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1").getResult().getUser();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isAuthenticated", true).putBoolean("isAuthenticatedFirebase", true)
                .putString("firebaseUserId", user.getUid()).putString("name", name).putString("email", email).commit();
        return user.getUid();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void clear() {
        FirebaseDatabase.getInstance().getReference().removeValue(null);
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void signedOutAsksToSignInAndCancelCloses() {
        FriendsActivity activity = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
