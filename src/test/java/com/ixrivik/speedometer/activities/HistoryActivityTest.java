/*
 * Checks, under Robolectric, how HistoryActivity lists finished trips and opens one on a map. Each
 * trip is saved by calling MainActivity's end-of-trip handler. The list must put trips newest
 * first and show figures converted to each trip's saved unit. Tapping a row must open
 * MapHistoryActivity with the stored route. Each test starts from fresh() and a new
 * PreferencesTaxiMetro. record writes a trip's figures into preferences and the location store,
 * then fires onTerminateCareer, so trips must be recorded before HistoryActivity is built.
 */
package com.ixrivik.speedometer.activities;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.ixdavio.bus.TerminateCareerEvent;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.TaximetroConstants;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static com.ixrivik.speedometer.NewProcess.*;
import static com.ixrivik.speedometer.activities.MapActivityTest.map;
import static com.ixrivik.speedometer.activities.MapActivityTest.marker;
import static com.ixrivik.speedometer.activities.MapActivityTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {
    Application app;
    PreferencesTaxiMetro prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        fresh();
        prefs = new PreferencesTaxiMetro(app);
    }

    // A finished trip as the main screen stores it when the trip service ends
    void record(MainActivity main, String date, int transport, int unit, String avg, String max, String time, String distance, LatLng... route) {
        // The start time goes to default shared preferences as a 14-digit
        // year-month-day-hour-minute-second string; "20240310174500" later shows as "10/03/2024,
        // 5:45 PM".
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("initDate", date).commit();
        prefs.setTypeTransport(transport);
        prefs.setTypeSpeed(unit);
        prefs.setSpeedAveg(avg);
        prefs.setSpeedMax(max);
        prefs.setTime(time);
        prefs.setDistance(distance);
        // route[0] becomes the begin point and every later point goes to DataBaseManager, so route
        // needs at least one point or this throws ArrayIndexOutOfBoundsException.
        prefs.setLatLngBegin(route[0]);
        for (int i = 1; i < route.length; i++) DataBaseManager.addLocation(route[i]);
        // The handler is called directly, with no running service, and reads back everything
        // written above.
        main.onTerminateCareer(new TerminateCareerEvent());
    }

    static String row(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void tripsListedNewestFirstAndTapOpensDetailOnMap() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        LatLng a = new LatLng(4.6, -74.08), b = new LatLng(4.601, -74.08), c = new LatLng(4.601, -74.079);
        // Recorded first but dated later, so it must come out at position 0.
        record(main, "20240310174500", TaximetroConstants.CAR, TaximetroConstants.KPH, "29.6", "55.0", "0 h 25 m", "12.34", a, b);
        // Saved figures are km and km/h even for an MPH trip: 3.00 km shows as 1.86 mi (3 × 0.6214
        // = 1.864), 100 as 62.1 mph and 120 as 74.6 mph.
        record(main, "20240105083000", TaximetroConstants.MOTO, TaximetroConstants.MPH, "100", "120", "1 h 5 m", "3.00", b, c, a);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for each position.
        View newest = list.getAdapter().getView(0, null, list), oldest = list.getAdapter().getView(1, null, list);
        assertEquals("10/03/2024, 5:45 PM", row(newest, R.id.date));
        assertEquals("Distancia: 12.34 km", row(newest, R.id.distance));
        assertEquals("Duración: 0 h 25 m", row(newest, R.id.duration));
        assertEquals("Velocidad media: 29.6 km/h", row(newest, R.id.speedAverage));
        assertEquals("Velocidad máxima: 55.0 km/h", row(newest, R.id.speedMax));
        assertEquals(R.drawable.ic_car, shadowOf(((ImageView) newest.findViewById(R.id.transport)).getDrawable()).getCreatedFromResId());
        assertEquals("05/01/2024, 8:30 AM", row(oldest, R.id.date));
        assertEquals("Distancia: 1.86 mi", row(oldest, R.id.distance));
        assertEquals("Velocidad media: 62.1 mph", row(oldest, R.id.speedAverage));
        assertEquals("Velocidad máxima: 74.6 mph", row(oldest, R.id.speedMax));
        assertEquals(R.drawable.ic_moto, shadowOf(((ImageView) oldest.findViewById(R.id.transport)).getDrawable()).getCreatedFromResId());

        // Position 1 is the older MPH trip, whose route has three points.
        list.performItemClick(oldest, 1, 1);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(MapHistoryActivity.class.getName(), detail.getComponent().getClassName());
        // The started intent is handed on, so the detail screen receives exactly the extras the
        // list sent.
        MapHistoryActivity activity = Robolectric.buildActivity(MapHistoryActivity.class, detail).setup().get();
        GoogleMap map = map(activity);
        // The line runs from the begin point b through the stored c and a in insertion order; the
        // start pin sits on the first point and the finish pin on the last.
        assertEquals(Arrays.asList(b, c, a), map.getPolylines().get(0).getPoints());
        assertEquals(b, marker(map, R.drawable.pin_start).getPosition());
        assertEquals(a, marker(map, R.drawable.ic_finish).getPosition());
        assertEquals("Distancia: 1.86 mi", text(activity, R.id.distance));
        assertEquals("Duración: 1 h 5 m", text(activity, R.id.duration));
        assertEquals("05/01/2024, 8:30 AM", text(activity, R.id.date));
    }

    @Test
    public void noTripsListsNothing() {
        // No trip was recorded, so the adapter must be empty rather than missing.
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        assertEquals(0, ((ListView) history.findViewById(R.id.listView)).getAdapter().getCount());
    }
}
