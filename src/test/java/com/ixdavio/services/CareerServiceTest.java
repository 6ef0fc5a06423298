/*
 * Runs CareerService under Robolectric and checks the trip values it writes back to
 * PreferencesTaxiMetro as strings. setUp resets process state, enables the GPS provider and sets
 * the career flag. start() saves the start point, starts the service with MainActivity's class
 * name as an extra, and feeds a first fix at that point. fix() hands each position to gpsFix and
 * idles the main looper so the service handles it before the assertions run. Distances are built
 * from M, so 3000 * M north of the start is 3 km.
 */
package com.ixdavio.services;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.ixdavio.helpers.LocationUtil;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixrivik.speedometer.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.ixdavio.helpers.TaximetroConstants.*;
import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CareerServiceTest {
    // one metre north at 4.6° N
    static final double M = 1 / 110581.0;

    Application app;
    LocationManager lm;
    PreferencesTaxiMetro prefs;
    CareerService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        fresh();
        lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        prefs = new PreferencesTaxiMetro(app);
        prefs.setCareer(true);
    }

    /**
     * LocationUtil's instance is created for this test's application before the service is built,
     * because fresh() sets it to null.
     */
    void start(double lat, double lng) {
        prefs.setLatLngBegin(new LatLng(lat, lng));
        LocationUtil.getInstance(app);
        service = Robolectric.buildService(CareerService.class, new Intent().putExtra("MAIN_CLASS", MainActivity.class.getName()))
                .create().startCommand(0, 1).get();
        idle();
        // The zero-speed first fix at the start point gives the trip its first position, which
        // later fixes measure from.
        fix(lat, lng, 0);
    }

    void fix(double lat, double lng, float kmh) {
        // gpsFix takes metres per second, so 20 km/h becomes about 5.56 m/s.
        gpsFix(lat, lng, kmh / 3.6f);
        idle();
    }

    @Test
    public void distanceAverageAndCaloriesFollowTheFixesAndTheTime() {
        prefs.setTypeTransport(BIKE);
        prefs.setWeight("70");
        start(4.6, -74.08);
        // a quarter of an hour later by the wall clock the service times with
        ReflectionHelpers.setField(service, "startTime", (long) ReflectionHelpers.getField(service, "startTime") - 15 * 60_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fix(4.6 + 3000 * M, -74.08, 20);
        assertEquals("3.00", prefs.getDistanceCurrent());
        assertEquals(12.0, Double.parseDouble(prefs.getSpeedAveg()), 0.05);
        // 70 kg × MET × 0.25 h, the MET from the fix's speed band
        assertEquals("140", prefs.getCalories());
        // Each row is a transport type, a speed and the expected calories. The fix repeats the
        // same point, so only the type and speed band change; for example a bike at 40 km/h gives
        // 280 = 70 × 16 × 0.25.
        Object[][] bands = {{BIKE, 40f, "280"}, {RUN, 10f, "175"}, {SKATING, 12f, "123"}, {SKATING, 5f, "95"}, {CAR, 50f, "95"}};
        for (Object[] b : bands) {
            prefs.setTypeTransport((Integer) b[0]);
            fix(4.6 + 3000 * M, -74.08, (Float) b[1]);
            assertEquals(b[0] + " at " + b[1], b[2], prefs.getCalories());
        }
    }

    @Test
    public void approximateLocationAloneFeedsTheTrip() {
        // Only fine location is denied; coarse location stays granted from fresh(), and the 3 km
        // must still be counted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(4.6, -74.08);
        fix(4.6 + 3000 * M, -74.08, 20);
        assertEquals("3.00", prefs.getDistanceCurrent());
    }

    // In price mode each elapsed time step is added to the stored fare, as each distance step is.
    @Test
    public void priceFareStoresItsTimeSteps() {
        prefs.setFromPrice(true);
        prefs.setPriceStart(4100);
        prefs.setPriceTime(100);
        prefs.setNumTime(60);
        // The distance step of 100_000 is too large to be reached here, so only time steps can
        // change the fare.
        prefs.setNumDistance(100_000);
        start(4.6, -74.08);
        // The 61 s idle crosses exactly one time step of 60, so the fare goes from 4100 to 4100 +
        // 100 = 4200.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(4200, prefs.getUnitsPrice(), 0);
    }

    @Test
    public void movesCountOncePast15mAndTheBearingCrossesTheAntimeridianTheShortWay() {
        // 0.0001° of longitude is 11 m on the equator
        start(0, 179.9999);
        // The move of 0.00009° is about 10 m, below 15 m, so neither the distance nor the bearing
        // changes.
        fix(0, 179.99999, 30);
        assertEquals("0.00", prefs.getDistanceCurrent());
        assertEquals("0", prefs.getDegrees());
        // The move is still measured from 179.9999, because the ignored fix did not become the
        // reference. Crossing the antimeridian eastward covers 0.00021°, about 23 m, so the total
        // is "0.02" km at a bearing of 90.
        fix(0, -179.99989, 30);
        assertEquals("0.02", prefs.getDistanceCurrent());
        assertEquals(90, Double.parseDouble(prefs.getDegrees()), 0.01);
        // Going back westward adds another 23 m, about 47 m in total, which rounds to "0.05" at a
        // bearing of 270.
        fix(0, 179.9999, 30);
        assertEquals("0.05", prefs.getDistanceCurrent());
        assertEquals(270, Double.parseDouble(prefs.getDegrees()), 0.01);
    }
}
