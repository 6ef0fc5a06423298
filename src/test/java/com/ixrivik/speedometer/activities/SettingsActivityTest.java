/*
 * Robolectric tests that drive the settings screen through its preference list and dialogs, then
 * check the effects on other screens. They cover the main screen's units, transport icon and
 * calories box during a trip, the keep-screen-on window flag, the screen the account entry starts,
 * and the toast shown when no update is available. open builds a fully set-up SettingsActivity,
 * tap clicks a list entry by its preference key, and choose taps an entry and then picks an item
 * in the dialog it opens. setUp runs fresh before each test and keeps a PreferencesTaxiMetro over
 * the application, used to seed trip values and read the transport back.
 */
package com.ixrivik.speedometer.activities;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.TaximetroConstants;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.ixrivik.speedometer.NewProcess.*;
import static com.ixrivik.speedometer.activities.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    Application app;
    PreferencesTaxiMetro prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        fresh();
        prefs = new PreferencesTaxiMetro(app);
    }

    static SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so its preference fragment
        // is attached and its list filled before tap reads it.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return s;
    }

    /** A tap on the entry with this key in the settings list. */
    static void tap(SettingsActivity s, String key) {
        // The preference fragment comes from the framework fragment manager, and its entries live
        // in the ListView with the platform id android.R.id.list.
        ListView list = s.getFragmentManager().findFragmentById(R.id.frmPreferences).getView().findViewById(android.R.id.list);
        // Every position whose Preference key matches is clicked, with the position also passed as
        // the id and no row view; an unknown key clicks nothing and returns quietly.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) list.performItemClick(null, i, i);
        idle();
    }

    static void choose(SettingsActivity s, String key, int item) {
        tap(s, key);
        // The tapped entry is expected to open a list dialog, and clickOnItem picks the zero-based
        // item of the newest AlertDialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void unitsAndTransportChangeTheMainScreenAtOnceDuringATrip() {
        // A trip is marked active and running, with a stored maximum of 200 and current distance
        // of 10, before the main screen is built, so the main screen shows values the unit change
        // has to convert.
        prefs.setCareer(true);
        prefs.setSpeedMax("200");
        prefs.setDistanceCurrent("10");
        prefs.setDistance("3");
        running(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity s = open();
        // list item, unit, maximum, distance, limit, gauge top
        Object[][] want = {{1, R.string.mph, "124.3", "6.21 mi", "60", 130}, {2, R.string.knot, "108.1", "10.00 " + app.getString(R.string.knot), "80", 110},
                {0, R.string.kph, "200.0", "10.00 km", "80", 200}};
        // Each row changes the unit and checks the main screen that is already open, without
        // rebuilding it, so the change must reach it at once. The last row returns to item 0,
        // km/h, where the stored 200 and 10 show unconverted as 200.0 and 10.00 km.
        for (Object[] w : want) {
            choose(s, "type", (Integer) w[0]);
            String unit = app.getString((Integer) w[1]);
            assertEquals(unit, text(main, R.id.typeSpeed));
            assertEquals(w[2] + " " + unit, text(main, R.id.speedMax));
            assertEquals(w[3], text(main, R.id.distance));
            assertEquals(w[4], text(main, R.id.speedLimit));
            // The gauge exposes no getter here, so its private field top is read by reflection and
            // compared with the Integer from the table.
            assertEquals(w[5], ReflectionHelpers.getField(main.findViewById(R.id.gaugeView), "top"));
        }
        // Item 2 of the transport dialog must be stored as RUN, swap the main screen's icon to the
        // trotting drawable and make the calories box visible.
        choose(s, "transport", 2);
        assertEquals(TaximetroConstants.RUN, prefs.getTypeTransport());
        assertEquals(R.drawable.ic_trotting, resId(((ImageView) main.findViewById(R.id.transport)).getDrawable()));
        assertEquals(View.VISIBLE, main.findViewById(R.id.wrapperCalories).getVisibility());
    }

    @Test
    public void keepScreenOnSetsOrClearsTheMainWindowFlag() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsActivity s = open();
        // The first tap is expected to turn the setting off and the second to turn it on again;
        // after each tap both the stored preference and the open main window's FLAG_KEEP_SCREEN_ON
        // must follow.
        for (boolean on : new boolean[]{false, true}) {
            tap(s, "keepScreen");
            assertEquals(on, PreferencesTaxiMetro.getKeepScreenPreference());
            assertEquals(on, (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
    }

    @Test
    public void accountEntryOpensSignInAsGuestAndProfileWhenSignedIn() {
        // After fresh the user is a guest, so the entry keyed isAuthenticated must start
        // NewLoginActivity with LOGGED set to 0; the default -1 would show that the extra is
        // missing.
        SettingsActivity guest = open();
        tap(guest, "isAuthenticated");
        Intent login = shadowOf(guest).getNextStartedActivity();
        assertEquals(NewLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(0, login.getIntExtra("LOGGED", -1));

        // With isAuthenticated stored true, a new settings screen lists an entry keyed authSesion,
        // and tapping it opens the profile.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAuthenticated", true).commit();
        SettingsActivity user = open();
        tap(user, "authSesion");
        assertEquals(NewProfileActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updatesSaysLastVersionWhenTheRemoteIsNotNewer() {
        SettingsActivity s = open();
        // The update check must end with the last-version toast and no dialog offering an update.
        tap(s, "updates");
        assertEquals(app.getString(R.string.message_last_version), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
