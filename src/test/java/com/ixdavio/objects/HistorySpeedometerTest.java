/*
 * Checks that trip records sort by date, are read back from their saved JSON text, and survive a
 * Parcel round trip with every field intact. Each test starts from fresh(), which resets the
 * process-wide singletons. stored() fills the preferences and builds a record from the JSON that
 * getVelocimetroFile returns, so the assertions read the same text a trip saves. A route is kept
 * as one string, and Utils.getCoordinates turns that string back into LatLng points.
 */
package com.ixdavio.objects;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.TaximetroConstants;
import com.ixdavio.helpers.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class HistorySpeedometerTest {

    @Before
    public void setUp() {
        fresh();
    }

    /**
     * Minimal record holding only a start date and a start point, with a uuid of "u" plus the id.
     * The sort test passes either a 14-digit date or unreadable text.
     */
    static HistorySpeedometer entry(int id, String date) {
        return new HistorySpeedometer(id, "{\"initDate\":\"" + date + "\",\"initCoordinates\":[1,2]}", "u" + id);
    }

    // The record the trip writes, as HistoryActivity reads it back
    static HistorySpeedometer stored(ArrayList<LatLng> route) {
        // One speed sample and one different altitude sample give the two lists distinct contents,
        // which lets parcelKeepsEveryField tell them apart after the round trip.
        DataBaseManager.addSpeed(36);
        DataBaseManager.addAltitude(2600);
        PreferencesTaxiMetro prefs = new PreferencesTaxiMetro(RuntimeEnvironment.getApplication());
        // The start date is taken at call time, so the parcel test compares it with the source
        // record rather than with a fixed string.
        prefs.setInitDate();
        prefs.setTypeSpeed(TaximetroConstants.KNOT);
        prefs.setSpeedAveg("29.6");
        prefs.setSpeedMax("55.5");
        prefs.setTime("0 h 25 m");
        prefs.setDistance("12.34");
        prefs.setLatLngBegin(new LatLng(4.5, -74.1));
        prefs.setAltitude("2650");
        prefs.setCalories("120");
        prefs.setDegrees("90.5");
        // The id 7 and the uuid "uuid-7" are the values parcelKeepsEveryField expects back.
        return new HistorySpeedometer(7, prefs.getVelocimetroFile(route, TaximetroConstants.MOTO), "uuid-7");
    }

    @Test
    public void sortPutsNewestFirstAndUnreadableDatesOnTop() {
        // Expected order 3, 2, 4, 1: the unreadable "sin fecha" goes first, then 20240101120000,
        // 20231231235959 and 20230101120000, newest to oldest.
        List<HistorySpeedometer> items = new ArrayList<>(Arrays.asList(entry(1, "20230101120000"),
                entry(2, "20240101120000"), entry(3, "sin fecha"), entry(4, "20231231235959")));
        Collections.sort(items);
        int[] ids = new int[4];
        for (int i = 0; i < 4; i++) ids[i] = items.get(i).getId();
        assertArrayEquals(new int[]{3, 2, 4, 1}, ids);
    }

    @Test
    public void routeRebuiltFromStoredCoordinates() {
        ArrayList<LatLng> route = new ArrayList<>(Arrays.asList(new LatLng(4.6, -74.08), new LatLng(4.60018, -74.0799), new LatLng(-33.9, 151.2)));
        HistorySpeedometer h = stored(route);
        assertEquals(new LatLng(4.5, -74.1), h.getInitCoordinates());
        // The stored coordinate string parses back to the same three points, including one with a
        // negative latitude and a positive longitude.
        assertEquals(route, Utils.getCoordinates(h.getStrCoordinates()));
        // Pairs are split on ";" and each pair on ",". The piece "mal" and the lone "5" are
        // dropped, leaving two points.
        assertEquals(Arrays.asList(new LatLng(4.6, -74.1), new LatLng(4.7, -74.0)), Utils.getCoordinates("4.6,-74.1;mal;4.7,-74.0;5"));
        // A record saved with an empty route yields an empty list, not an error.
        assertTrue(Utils.getCoordinates(stored(new ArrayList<>()).getStrCoordinates()).isEmpty());
    }

    // Records without their start point, as another client may store them, are still read.
    @Test
    public void recordsWithoutStartPointAreRead() {
        assertEquals("3.2", new HistorySpeedometer(1, "{\"distance\":\"3.2\"}", "u1").getDistance());
        assertEquals("bog", new HistoryItem(2, "{\"city\":\"bog\"}", "u2").getCity());
    }

    @Test
    public void parcelKeepsEveryField() {
        HistorySpeedometer h = stored(new ArrayList<>(Collections.singletonList(new LatLng(4.6, -74.08))));
        // The Parcel is rewound to position 0 after writing; without that, createFromParcel would
        // start reading after the written data.
        Parcel parcel = Parcel.obtain();
        h.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        HistorySpeedometer p = HistorySpeedometer.CREATOR.createFromParcel(parcel);
        assertEquals(7, p.getId());
        assertEquals(TaximetroConstants.MOTO, p.getTypeTransport());
        assertEquals(TaximetroConstants.KNOT, p.getTypeSpeed());
        assertEquals(h.getStrDate(), p.getStrDate());
        // "4.6,-74.08" is the string form of the one-point route that stored() was given.
        assertEquals(Arrays.asList("29.6", "55.5", "12.34", "0 h 25 m", "4.6,-74.08", "uuid-7", "2650", "90.5", "120"),
                Arrays.asList(p.getSpeedAverage(), p.getSpeedMax(), p.getDistance(), p.getTime(), p.getStrCoordinates(),
                        p.getUuid(), p.getAltitude(), p.getDegrees(), p.getCalories()));
        assertEquals(new LatLng(4.5, -74.1), p.getInitCoordinates());
        assertEquals(h.getSpeedList(), p.getSpeedList());
        assertEquals(h.getAltitudeList(), p.getAltitudeList());
        assertNotEquals(p.getSpeedList(), p.getAltitudeList());
    }
}
