/*
 * Checks how Utils loads tariffs and builds price texts. Each test sets tariffs through
 * PreferencesTaxiMetro, picks the number format through the format_price preference and compares
 * calculatePrice output. An int value is priced as time and a float as distance, each followed by
 * five flags for surcharges and display.
 */
package com.ixdavio.helpers;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.objects.City;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private Application app;
    private PreferencesTaxiMetro prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        fresh();
        prefs = new PreferencesTaxiMetro(app);
    }

    private void format(String format) {
        // commit, so the format is stored before the next calculatePrice reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("format_price", format).commit();
    }

    @Test
    public void cityTariffsFromItsAssetFileAreStoredAndPriceBothFares() {
        HashMap<String, Object> tariffs = Utils.getMetricasCity(app, "bog");
        // The tariffs come from the bog asset file, and price_min comes back as a float.
        assertEquals(4700f, tariffs.get("price_min"));
        City city = new City();
        city.setCode("bog");
        city.setName("Bogotá");
        city.setPrices(new Gson().toJson(tariffs));
        DataBaseManager.addCity(city);

        // The three-argument form also loads the tariffs into the preferences and marks the city
        // as changed.
        Utils.getMetricasCity(app, "bog", true);
        assertTrue(prefs.isChangeCity());
        assertEquals(25, prefs.getUnits());
        assertEquals("COP 58,300", Utils.calculatePrice(prefs, 600, false, false, true, false, false));
        assertEquals("COP 10,700", Utils.calculatePrice(prefs, 3000f, true, false, true, false, false));
        // An unknown code yields null.
        assertNull(Utils.getMetricasCity(app, "nowhere"));
    }

    // Time fare: the minimum up to unit_min seconds, then price_time for every second, plus flat surcharges.
    @Test
    public void timeFareKeepsTheMinimumThenChargesEverySecondPlusSurcharges() {
        prefs.setPriceMin(5000);
        prefs.setUnitMin(60);
        prefs.setPriceTime(100);
        prefs.setPriceNight(1000);
        prefs.setPriceDoor(500);
        prefs.setPriceTerminal(300);
        prefs.setPriceAirport(4000);
        prefs.setPriceType("COP");
        format("%,d");
        // 60 seconds is within unit_min, so the 5,000 minimum applies; at 61 seconds every second
        // is charged, 61 × 100 = 6,100.
        assertEquals("COP 5,000", Utils.calculatePrice(prefs, 60, false, false, false, false, false));
        assertEquals("COP 6,100", Utils.calculatePrice(prefs, 61, false, false, false, false, false));
        // 6,100 plus night 1,000, door 500, terminal 300 and airport 4,000 gives 11,900.
        assertEquals("COP 11,900", Utils.calculatePrice(prefs, 61, true, true, true, true, false));
        // The last flag shows the amount with $ in place of the currency code.
        assertEquals("$6,100", Utils.calculatePrice(prefs, 61, false, false, false, false, true));
    }

    // Distance fare: raised to the minimum; flat night wins over the percentage; afternoon and IVA (unless -1) added.
    @Test
    public void distanceFareMinimumNightAmountOrPercentageAndFlatAdditions() {
        prefs.setPriceMin(5000);
        prefs.setPriceNight(1000);
        prefs.setPercentageNight(0.2f);
        prefs.setPriceDoor(500);
        prefs.setPriceTerminal(300);
        prefs.setPriceAirport(4000);
        prefs.setPriceAfternoon(700);
        prefs.setPriceIVA(-1);
        prefs.setPriceType("COP");
        format("%,d");
        // 3,000 is raised to the 5,000 minimum.
        assertEquals("COP 5,000", Utils.calculatePrice(prefs, 3000f, false, false, false, false, false));
        // The flat night amount applies: 10,000 + 1,000 = 11,000.
        assertEquals("COP 11,000", Utils.calculatePrice(prefs, 10000f, false, false, true, false, false));
        prefs.setPriceNight(-1);
        // With the flat night set to -1, the 20% applies: 10,000 × 1.2 = 12,000.
        assertEquals("COP 12,000", Utils.calculatePrice(prefs, 10000f, false, false, true, false, false));
        // Without night, 10,000 plus 500, 300, 4,000 and 700 gives 15,500.
        assertEquals("COP 15,500", Utils.calculatePrice(prefs, 10000f, true, true, false, true, true));
        prefs.setPriceIVA(190);
        // IVA 190 is added as an amount, not a rate: 10,000 + 190 = 10,190.
        assertEquals("COP 10,190", Utils.calculatePrice(prefs, 10000f, false, false, false, false, false));
    }

    @Test
    public void eachPriceFormat() {
        prefs.setPriceMin(0);
        prefs.setPriceIVA(-1);
        prefs.setPriceType("USD");
        // A minimum of 0 and IVA of -1 leave the raw 12345.5. %,d drops the fraction, giving
        // 12,345 rather than 12,346, and an empty format falls back to one decimal.
        String[][] cases = {{"%,d", "USD 12,345"}, {"%.2f", "USD 12345.50"}, {"%.1f", "USD 12345.5"}, {"", "USD 12345.5"}};
        for (String[] c : cases) {
            format(c[0]);
            // The format string is the failure message, so a failure names its case.
            assertEquals(c[0], c[1], Utils.calculatePrice(prefs, 12345.5f, false, false, false, false, false));
        }
    }
}
