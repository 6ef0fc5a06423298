/*
 * Robolectric tests for MapSharedActivity, the screen that shows one friend's shared position,
 * name, note and online state. Each test signs a user in, adds friend B through befriend, writes
 * B's sharing values and positions through FirebaseManager inside asUser, and then reaches the
 * screen by tapping B in FriendsActivity, by an intent carrying B's uid, or through MainActivity's
 * notification path. idle() follows every write so that the screen's listeners have applied the
 * change before the assertions.
 */
package com.ixrivik.speedometer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.ixdavio.db.FirebaseManager;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import static com.ixrivik.speedometer.NewProcess.*;
import static com.ixrivik.speedometer.activities.FriendsActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapSharedActivityTest {

    @Before
    public void setUp() {
        fresh();
    }

    /** Taps B's row on the friends screen and opens the screen it starts. */
    static MapSharedActivity tapFriend() {
        FriendsActivity friends = Robolectric.buildActivity(FriendsActivity.class).setup().get();
        idle();
        ListView list = friends.findViewById(R.id.listView);
        // Clicks position 0, the first row, so the friends list must not be empty; getView with a
        // null convertView builds a new row view for the click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return open(shadowOf(friends).getNextStartedActivity());
    }

    /**
     * Checks that the intent targets MapSharedActivity before building it, so a launch of the
     * wrong screen fails here.
     */
    static MapSharedActivity open(Intent intent) {
        assertEquals(MapSharedActivity.class.getName(), intent.getComponent().getClassName());
        MapSharedActivity activity = Robolectric.buildActivity(MapSharedActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * Same capture as in MapActivityTest: the map arrives through the getMapAsync callback, which
     * idle() lets run.
     */
    static GoogleMap map(MapSharedActivity activity) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    static String text(MapSharedActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * B never shares with A, so a dialog appears; its positive button finishes the screen.
     */
    @Test
    public void friendNotSharingShowsDialogAndGoesBack() {
        signIn("a7@x.es", "Ana");
        befriend("uidB7", "Beto");
        MapSharedActivity activity = tapFriend();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * B shares a note, an online flag and an allow list naming A, but no position yet, so the map
     * starts without markers. Each new position moves the one marker rather than adding another. A
     * null note hides the note wrapper. Turning sharing off shows offline and a dialog whose
     * positive button leaves the screen open, and clearing the allow list shows offline again with
     * a dialog.
     */
    @Test
    public void sharingFriendShowsPinNoteAndStatusAndFollowsB() {
        String a = signIn("a8@x.es", "Ana");
        befriend("uidB8", "Beto");
        // B shares before B's first position is sent.
        asUser("uidB8", "Beto", () -> {
            FirebaseManager.setSharedNote("Voy al centro");
            FirebaseManager.setSharedUser(true);
            // The allow list is a JSON array string holding A's uid.
            FirebaseManager.setSharedOnlyUsers("[\"" + a + "\"]");
        });
        MapSharedActivity activity = tapFriend();
        GoogleMap map = map(activity);
        assertTrue(map.getMarkers().isEmpty());
        assertEquals("Beto", text(activity, R.id.name));
        assertEquals("Voy al centro", text(activity, R.id.note));
        assertEquals(activity.getString(R.string.online), text(activity, R.id.status));
        for (double[] position : new double[][]{{40.4, -3.7}, {40.5, -3.6}}) {
            asUser("uidB8", "Beto", () -> FirebaseManager.setLocationUser(position[0], position[1]));
            idle();
            assertEquals(1, map.getMarkers().size());
            assertEquals(new LatLng(position[0], position[1]), map.getMarkers().get(0).getPosition());
        }
        asUser("uidB8", "Beto", () -> FirebaseManager.setSharedNote(null));
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.wrapperNote).getVisibility());

        asUser("uidB8", "Beto", () -> FirebaseManager.setSharedUser(false));
        idle();
        assertEquals(activity.getString(R.string.offline), text(activity, R.id.status));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        asUser("uidB8", "Beto", () -> FirebaseManager.setSharedUser(true));
        idle();
        assertEquals(activity.getString(R.string.online), text(activity, R.id.status));
        asUser("uidB8", "Beto", () -> FirebaseManager.setSharedOnlyUsers(null));
        idle();
        assertEquals(activity.getString(R.string.offline), text(activity, R.id.status));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The screen is opened straight from an intent with the "uid" extra; after destroy, the
     * MapView's field named "destroyed", read by reflection, must be true.
     */
    @Test
    public void leavingLoadedMapReleasesIt() {
        signIn("a16@x.es", "Ana");
        befriend("uidB16", "Beto");
        asUser("uidB16", "Beto", () -> FirebaseManager.setSharedUser(true));
        ActivityController<MapSharedActivity> c = Robolectric.buildActivity(MapSharedActivity.class, new Intent().putExtra("uid", "uidB16")).setup();
        idle();
        assertEquals("Beto", text(c.get(), R.id.name));
        c.pause().stop().destroy();
        assertTrue((boolean) ReflectionHelpers.getField(c.get().findViewById(R.id.mapView), "destroyed"));
    }

    /**
     * An ACTION_MAIN intent with OBTAIN_DATA "true" and B's uuid makes MainActivity start B's
     * shared map, whose marker sits at B's stored position 41.4, 2.2.
     */
    @Test
    public void pushFromBOpensBsSharedMap() {
        String a = signIn("a9@x.es", "Ana");
        befriend("uidB9", "Beto");
        asUser("uidB9", "Beto", () -> {
            FirebaseManager.setLocationUser(41.4, 2.2);
            FirebaseManager.setSharedUser(true);
            FirebaseManager.setSharedOnlyUsers("[\"" + a + "\"]");
        });
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("OBTAIN_DATA", "true").putExtra("uuid", "uidB9")).setup().get();
        MapSharedActivity activity = open(shadowOf(main).getNextStartedActivity());
        assertEquals(new LatLng(41.4, 2.2), map(activity).getMarkers().get(0).getPosition());
        assertEquals("Beto", text(activity, R.id.name));
    }
}
