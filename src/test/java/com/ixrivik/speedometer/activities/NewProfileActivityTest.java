/*
 * Robolectric tests for NewProfileActivity and the MainActivity drawer header that opens it. They
 * cover showing the name, e-mail and photo, the weight dialog with its kg and lb conversion and
 * input checks, editing the name, confirmed logout, and the wipe to guest when the preferences say
 * signed in but Firebase has no user. setUp signs in "Pía" through NewLoginActivityTest.signedIn,
 * and the tests check preferences, server values under users/<uid> and the local trip list.
 */
package com.ixrivik.speedometer.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static com.ixrivik.speedometer.NewProcess.*;
import static com.ixrivik.speedometer.activities.NewLoginActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NewProfileActivityTest {
    /**
     * Set by setUp for each test and used to build the server paths users/<uid>/...
     */
    private String uid;

    @Before
    public void setUp() {
        fresh();
        uid = signedIn("pia@x.com", "Pía");
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static NewProfileActivity profile() {
        return Robolectric.buildActivity(NewProfileActivity.class).setup().get();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    /**
     * Returns the resource id the circle image's drawable was made from; R.drawable.usuario is the
     * placeholder shown when there is no stored picture.
     */
    static int photo(android.app.Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.circle_image)).getDrawable()).getCreatedFromResId();
    }

    /** The main screen as the host starts it: battery broadcast and GPS on. */
    static ActivityController<MainActivity> main() {
        Context app = RuntimeEnvironment.getApplication();
        // A sticky battery broadcast at level 80 and an enabled GPS provider are in place before
        // setup, so MainActivity finds both when it starts.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * First header view of the navigation drawer; clicking it opens the profile when signed in or
     * the login as a guest.
     */
    static ViewGroup header(MainActivity m) {
        return (ViewGroup) ((NavigationView) m.findViewById(R.id.nav_view)).getHeaderView(0);
    }

    @Test
    public void showsNameEmailAndPhotoOrPlaceholder() {
        NewProfileActivity p = profile();
        assertEquals("Pía", text(p, R.id.name));
        assertEquals("pia@x.com", text(p, R.id.email));
        assertEquals(R.drawable.usuario, photo(p));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // An 8×8 PNG stored as Base64 under "imgUser" and committed before a new profile is built
        // makes the photo differ from the placeholder.
        prefs().edit().putString("imgUser", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)).commit();
        assertNotEquals(R.drawable.usuario, photo(profile()));
    }

    /**
     * Empty input gives message_empty, the field refuses "abc", and "70,5" in lb gives
     * message_num_valid and saves nothing. Saving 150 lb shows "150.00 lb" and stores 150 × 0.4536
     * ≈ 68.04 kg, both locally and on the server with isKg false. On reopening, switching to kg
     * turns 150.00 into 68.04, and 70 kg switched to lb becomes 154.32; saving in kg gives "70.00
     * kg", server "70.0" and isKg true.
     */
    @Test
    public void weightDialogConvertsRefusesAndSavesToServer() {
        NewProfileActivity p = profile();
        p.findViewById(R.id.wrapperType).performClick();
        AlertDialog d = dialog();
        TextView error = d.findViewById(R.id.error);
        EditText field = d.findViewById(R.id.weightEditText);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(p.getString(R.string.message_empty), error.getText().toString());
        field.setText("abc");
        assertEquals("", field.getText().toString());
        unit(d, R.id.lb);
        field.setText("70,5");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(p.getString(R.string.message_num_valid), error.getText().toString());
        assertNull(prefs().getString("weight", null));
        field.setText("150");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        assertEquals("150.00 lb", text(p, R.id.typeView));
        assertEquals(68.04, Double.parseDouble(prefs().getString("weight", null)), 0.005);
        assertEquals(prefs().getString("weight", null), read("users/" + uid + "/weight"));
        assertEquals(false, read("users/" + uid + "/isKg"));

        p.findViewById(R.id.wrapperType).performClick();
        d = dialog();
        field = d.findViewById(R.id.weightEditText);
        assertEquals("150.00", field.getText().toString());
        unit(d, R.id.kg);
        assertEquals("68.04", field.getText().toString());
        field.setText("70");
        unit(d, R.id.lb);
        assertEquals("154.32", field.getText().toString());
        unit(d, R.id.kg);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("70.00 kg", text(p, R.id.typeView));
        assertEquals("70.0", read("users/" + uid + "/weight"));
        assertEquals(true, read("users/" + uid + "/isKg"));
    }

    /**
     * Opens the unit popup through its wrapper, then calls the popup's menu listener directly with
     * the chosen item.
     */
    static void unit(AlertDialog d, int item) {
        d.findViewById(R.id.wrapperWeightDialog).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void nameChangeIsSavedToServer() {
        NewProfileActivity p = profile();
        p.findViewById(R.id.name).performClick();
        AlertDialog d = dialog();
        // The text field is the first child of the dialog's custom frame; a lone space is refused
        // with a message_empty toast, and a real name is saved to the view, the preferences and
        // the server.
        EditText edit = (EditText) ((ViewGroup) d.findViewById(R.id.custom)).getChildAt(0);
        edit.setText(" ");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(p.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
        edit.setText("Pía Ruiz");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pía Ruiz", text(p, R.id.name));
        assertEquals("Pía Ruiz", prefs().getString("name", null));
        assertEquals("Pía Ruiz", read("users/" + uid + "/name"));
    }

    /**
     * Reaches the profile the way a user does, through the header of a running MainActivity, which
     * is paused and stopped while the profile is in front.
     */
    @Test
    public void logoutAfterConfirmWipesAndReturnsAsGuest() {
        localTrips("d1");
        ActivityController<MainActivity> main = main();
        idle();
        assertEquals("Pía", text(main.get(), R.id.username));
        header(main.get()).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();
        NewProfileActivity p = Robolectric.buildActivity(NewProfileActivity.class, open).setup().get();
        p.findViewById(R.id.logoutButton).performClick();
        // The negative button keeps the account; the positive one finishes the profile, empties
        // local trips, removes the sign-in preferences and signs Firebase out, after which the
        // restarted main screen shows the guest name and an empty e-mail.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(p.isFinishing());
        p.findViewById(R.id.logoutButton).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(p.isFinishing());
        assertTrue(localTrips().isEmpty());
        assertFalse(prefs().contains("isAuthenticated"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        main.restart().start().resume();
        idle();
        assertEquals(main.get().getString(R.string.preferences_guest), text(main.get(), R.id.username));
        assertEquals("", text(main.get(), R.id.email));
    }

    @Test
    public void signedInPrefsWithoutFirebaseUserAreWipedToGuest() throws Exception {
        FirebaseAuth.getInstance().signOut();
        localTrips("d1");
        MainActivity m = main().get();
        // Polls at most 50 times, 20 ms apart, until the flag is cleared and the e-mail text is
        // empty; the non-short-circuit | evaluates both checks each round.
        for (int i = 0; i < 50 && prefs().getBoolean("isAuthenticated", false) | !text(m, R.id.email).isEmpty(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(localTrips().isEmpty());
        assertFalse(prefs().contains("firebaseUserId"));
        assertEquals(m.getString(R.string.preferences_guest), text(m, R.id.username));
        assertEquals("", text(m, R.id.email));
        // Once wiped, the header opens NewLoginActivity instead of the profile.
        header(m).performClick();
        assertEquals(NewLoginActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
