/*
 * Checks the static speed and distance texts under each unit stored with setTypeSpeed, running one
 * table of cases through both.
 */
package com.ixdavio.helpers;

import android.content.Context;

import com.ixdavio.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTaxiMetroTest {
    Context app = RuntimeEnvironment.getApplication();
    PreferencesTaxiMetro prefs = new PreferencesTaxiMetro(app);

    @Test
    public void speedAndDistanceTextsTurnKilometresIntoTheChosenUnit() {
        String kph = " " + app.getString(R.string.kph), mph = " " + app.getString(R.string.mph), knot = " " + app.getString(R.string.knot);
        // unit, speed, its text, distance, its text
        Object[][] cases = {{TaximetroConstants.KPH, "100", "100.0" + kph, "10,5", "10.50 " + app.getString(R.string.km)},
                {TaximetroConstants.MPH, "100", "62.1" + mph, "10,5", "6.52 " + app.getString(R.string.mi)},
                {TaximetroConstants.KNOT, "100", "54.1" + knot, "37", "37.00" + knot},
                {TaximetroConstants.KPH, "80,5", "80.5" + kph, null, "0.00 " + app.getString(R.string.km)},
                {TaximetroConstants.MPH, null, "0.0" + mph, "n/a", "0.00 " + app.getString(R.string.mi)}};
        // Speed keeps one decimal and distance two, and a comma is read as the decimal point: 10,5
        // becomes 10.50 km or 6.52 mi. Null or unreadable input gives zero, and a knot distance is
        // shown unconverted, 37 as 37.00.
        for (Object[] c : cases) {
            // The unit is set before each pair of checks, since both texts read it from the stored
            // preference.
            prefs.setTypeSpeed((Integer) c[0]);
            assertEquals(c[2], PreferencesTaxiMetro.getTypeSpeedName((String) c[1], app));
            assertEquals(c[4], PreferencesTaxiMetro.getTypeDistanceName((String) c[3], app));
        }
    }
}
