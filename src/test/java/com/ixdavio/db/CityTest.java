/*
 * Exercises the local city and history store together with its server copy under Robolectric. The
 * city test signs a user in through the preferences that PreferenceLeositesManager reads. It then
 * moves cities between DataBaseManager and FirebaseManager, idling after each server call before
 * checking both sides. The history tests build trip entries from PreferencesTaxiMetro values and
 * check which ones DataBaseManager keeps.
 */
package com.ixdavio.db;

import android.app.Application;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.Utils;
import com.ixdavio.objects.City;
import com.ixdavio.objects.HistoryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CityTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        fresh();
    }

    private static City city(String code, String name) {
        City city = new City();
        city.setCode(code);
        city.setName(name);
        // Every test city gets the tariffs read for bog, whatever its code; only the code and name
        // differ.
        city.setPrices(new com.google.gson.Gson().toJson(Utils.getMetricasCity(RuntimeEnvironment.getApplication(), "bog")));
        return city;
    }

    private static List<String> codes(List<City> cities) {
        List<String> codes = new ArrayList<>();
        // A trailing * marks the selected city, for example bog* when bog is selected, so one list
        // checks both order and selection.
        for (City c : cities) codes.add(c.getCode() + (c.getIsSelected() == 1 ? "*" : ""));
        return codes;
    }

    @Test
    public void citiesAddedChangedSelectedSyncedAndDeletedLocallyAndOnTheServer() {
        // commit writes synchronously, so the user id is in place before the uploads, which land
        // under users/u-city.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isAuthenticated", true)
                .putString("firebaseUserId", "u-city").commit();
        DataBaseManager.addCity(city("bog", "Bogotá"));
        DataBaseManager.addCity(city("mde", "Medellín"));
        // Both cities start unsynced, in insertion order.
        assertEquals(Arrays.asList("bog", "mde"), codes(DataBaseManager.getAllCitiesUnSync()));

        FirebaseManager.addCity(DataBaseManager.getCity("bog"));
        idle();
        assertEquals("Bogotá", read("users/u-city/cities/bog/name"));
        // Uploading bog marks it synced, so only mde stays unsynced.
        assertEquals(Arrays.asList("mde"), codes(DataBaseManager.getAllCitiesUnSync()));

        // Adding an existing code replaces the stored city rather than adding a second bog.
        DataBaseManager.addCity(city("bog", "Bogotá D.C."));
        DataBaseManager.changeCity("mde");
        DataBaseManager.changeCity("bog");
        // Selecting bog after mde leaves only bog selected.
        assertEquals(Arrays.asList("bog*", "mde"), codes(DataBaseManager.getAllCities()));
        assertEquals("Bogotá D.C.", DataBaseManager.getCity("bog").getName());
        FirebaseManager.addCity(DataBaseManager.getCity("bog"));
        idle();

        DataBaseManager.deleteAllCities();
        FirebaseManager.getCities();
        idle();
        // After a local wipe, getCities restores only what was uploaded: mde never was, so only
        // bog returns, with its latest name.
        assertEquals(Arrays.asList("bog"), codes(DataBaseManager.getAllCities()));
        assertEquals("Bogotá D.C.", DataBaseManager.getCity("bog").getName());

        FirebaseManager.deleteCity("bog");
        idle();
        // deleteCity removes the city both on the server and locally.
        assertNull(read("users/u-city/cities/bog"));
        assertNull(DataBaseManager.getCity("bog"));
    }

    @Test
    public void historyItemsAreParsedAndKeptOnlyWhileTheirCityExists() {
        DataBaseManager.addCity(city("bog", "Bogotá"));
        PreferencesTaxiMetro prefs = new PreferencesTaxiMetro(app);
        prefs.setInitDate();
        prefs.setPrice("COP 10,700");
        prefs.setTime("00:10:00");
        prefs.setDistance("3.2");
        prefs.setAeropuerto(true);
        prefs.setLatLngBegin(new LatLng(4.65, -74.05));
        ArrayList<LatLng> route = new ArrayList<>(Arrays.asList(new LatLng(4.65, -74.05), new LatLng(4.66, -74.06)));
        prefs.setCity("bog");
        DataBaseManager.addHistory(prefs.getStringFilePrice(route), "h1");
        prefs.setCity("xyz");
        DataBaseManager.addHistory(prefs.getStringFilePrice(route), "h2");

        // Only h1 is kept, since no city with code xyz is stored.
        ArrayList<HistoryItem> kept = DataBaseManager.getAllHistory();
        assertEquals(1, kept.size());
        HistoryItem item = kept.get(0);
        assertEquals("h1", item.getUuid());
        assertEquals("bog", item.getCity());
        assertEquals("COP 10,700", item.getPrice());
        assertTrue(item.isAeropuerto());
        assertEquals(new LatLng(4.65, -74.05), item.getInitCoord());
        assertEquals(2, Utils.getCoordinates(item.getStrCoords()).size());
        assertEquals(1, DataBaseManager.getAllHistoryEver().size());

        // A deleted city takes its own trips only, not those of a city whose code holds its code.
        prefs.setCity("bo");
        DataBaseManager.addHistory(prefs.getStringFilePrice(route), "h3");
        DataBaseManager.deleteCity("bo");
        // Because bog begins with bo, h1 surviving shows the delete matches the whole code.
        assertEquals("h1", DataBaseManager.getAllHistoryEver().get(0).getUuid());
        assertEquals(1, DataBaseManager.getAllHistoryEver().size());
    }

    // Entries written as "Optional("bog")" by the other client still parse to their bare city code.
    @Test
    public void optionalCityFormIsReadAsTheBareCode() {
        // The city value carries its own quotes inside the JSON string, and the price after it is
        // still read.
        HistoryItem item = new HistoryItem(7, "{\"city\":\"Optional(\"mde\")\",\"price\":\"COP 9,000\",\"initCoord\":[6.2,-75.5]}", "h7");
        assertEquals("mde", item.getCity());
        assertEquals("COP 9,000", item.getPrice());
    }
}
