/*
 * Static helper over one shared SQLite database that holds coordinates, timed altitude and speed
 * samples, history JSON and city price settings. getInstance(context) must run first, because it
 * builds the TaximetroDataBase helper that open() asks for a writable database; without it, the
 * static methods fail on a null helper. Each method opens the shared db, does one job and closes
 * it again through close(), so no connection stays open between calls. City writes reset a sync
 * column to 0; getAllCitiesUnSync reads those rows back and updateSyncCity sets the flag.
 */
package com.ixdavio.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.ixdavio.objects.City;
import com.ixdavio.objects.HistoryItem;
import com.ixdavio.objects.HistorySpeedometer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataBaseManager {

    /**
     * The singleton, its helper and the connection are static and shared by all callers; db is
     * replaced whenever open() finds it null or closed.
     */
    public static DataBaseManager dataBaseManager;
    public static TaximetroDataBase taximetroDataBase;
    public static SQLiteDatabase db;

    public static final String DATABASE_NAME = "Taximetro";
    public static final int DATABASE_VERSION = 4;

    /// Tablas
    public static final String TABLE_SPEED = "speed";
    public static final String TABLE_ALTITUDE = "altitude";
    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_CITY = "cities";
    public static final String TABLE_COORDINATES = "coordinates";

    /// Speed
    public static final String KEY_SPEED = "speed";

    /// Altitude
    public static final String KEY_ALTITUDE = "altitude";

    /// Coordinates
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LOGITUDE = "longitude";

    /// History
    public static final String KEY_UUID = "uuid";

    /// Comunes
    public static final String KEY_DATA = "data";
    public static final String KEY_ID = "id";
    public static final String KEY_DATE = "date";


    public static final String KEY_PRICES = "prices";
    public static final String KEY_NAME = "name";
    public static final String KEY_CODE_CITY = "code";
    public static final String KEY_IS_SELECTED = "isSelected";
    public static final String KEY_UNITS = "units";
    /**
     * Sync column: 0 after a local change, which is the value getAllCitiesUnSync selects on.
     */
    public static final String KEY_SYNC = "sync";

    private DataBaseManager(Context context) {
        taximetroDataBase = new TaximetroDataBase(context);
    }

    /**
     * Lazy singleton: only the first call's context is used, and later calls return the existing
     * instance and ignore the argument.
     */
    public static DataBaseManager getInstance(Context context) {
        if (dataBaseManager == null) {
            dataBaseManager = new DataBaseManager(context);
        }

        return dataBaseManager;
    }

    /**
     * Reopens through the helper whenever the previous call closed the connection, which close()
     * does after every operation.
     */
    public static void open() {
        if (db == null) {
            db = taximetroDataBase.getWritableDatabase();
        } else if (!db.isOpen()) {
            db = taximetroDataBase.getWritableDatabase();
        }

    }

    /**
     * Closes the cursor first, since it reads from the connection, then the shared db. null is
     * accepted for methods that use no cursor.
     */
    public static void close(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }

        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Coordenadas (Google Maps)
     */
    public static void addLocation(LatLng latLng) {
        open();

        ContentValues contentValues = new ContentValues();
        contentValues.put(KEY_LATITUDE, latLng.latitude);
        contentValues.put(KEY_LOGITUDE, latLng.longitude);
        db.insert(TABLE_COORDINATES, null, contentValues);

        close(null);
    }

    public static ArrayList<LatLng> getAllCoordinates() {

        open();

        ArrayList<LatLng> list = new ArrayList<>();

        // The query has no ORDER BY, so points come back in whatever order SQLite returns them. An
        // empty table gives an empty list.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_COORDINATES, null);
        if (cursor.moveToFirst()) {

            do {
                double latitude = cursor.getDouble(cursor.getColumnIndex(KEY_LATITUDE));
                double longitude = cursor.getDouble(cursor.getColumnIndex(KEY_LOGITUDE));
                list.add(new LatLng(latitude, longitude));

            } while(cursor.moveToNext());
        }

        close(cursor);

        return list;
    }

    public static void deleteCoordinates() {
        open();

        db.execSQL("DELETE FROM " + TABLE_COORDINATES);

        close(null);
    }

    /**
     * Altitud
     */
    public static void addAltitude(int altitude) {
        open();

        ContentValues values = new ContentValues();
        // A millisecond timestamp from the device clock becomes the row's date and later its map
        // key.
        values.put(KEY_DATE, Calendar.getInstance().getTimeInMillis());
        values.put(KEY_ALTITUDE, altitude);

        db.insert(TABLE_ALTITUDE, null, values);

        close(null);
    }

    public static Map<Long, Integer> getAllAltitude() {
        open();

        // This is a HashMap keyed by timestamp, so two samples with the same millisecond keep only
        // the later row read, and iteration order is not insert order.
        Map<Long, Integer> altitude = new HashMap<>();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ALTITUDE, null);
        if (cursor.moveToFirst()) {
            do {
                long date = cursor.getLong(cursor.getColumnIndex(KEY_DATE));
                int altitudeM = cursor.getInt(cursor.getColumnIndex(KEY_ALTITUDE));

                altitude.put(date, altitudeM);

            } while (cursor.moveToNext());
        }

        close(cursor);

        return altitude;
    }

    /**
     * Performs the same read as getAllAltitude, then Gson writes the map as a JSON object with the
     * timestamps as string keys. For example, one sample of 120 at time 1000 becomes {"1000":120}.
     */
    public static String getAllAltitudeJson() {
        open();

        Map<Long, Integer> altitude = new HashMap<>();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ALTITUDE, null);
        if (cursor.moveToFirst()) {
            do {
                long date = cursor.getLong(cursor.getColumnIndex(KEY_DATE));
                int altitudeM = cursor.getInt(cursor.getColumnIndex(KEY_ALTITUDE));

                altitude.put(date, altitudeM);

            } while (cursor.moveToNext());
        }

        close(cursor);

        Gson gson = new Gson();
        return gson.toJson(altitude);
    }

    public static void deleteAltitude() {
        open();

        db.execSQL("DELETE FROM " + TABLE_ALTITUDE);

        close(null);
    }

    /**
     * Velocidad
     */
    public static void addSpeed(double speed) {

        open();

        ContentValues values = new ContentValues();
        values.put(KEY_DATE, Calendar.getInstance().getTimeInMillis());
        values.put(KEY_SPEED, speed);

        db.insert(TABLE_SPEED, null, values);

        close(null);
    }

    public static Map<Long, Double> getAllSpeed() {
        open();

        // Same shape as the altitude map but with double values; duplicate timestamps collapse the
        // same way.
        Map<Long, Double> speed = new HashMap<>();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SPEED, null);
        if (cursor.moveToFirst()) {
            do {
                long date = cursor.getLong(cursor.getColumnIndex(KEY_DATE));
                double speedKm = cursor.getDouble(cursor.getColumnIndex(KEY_SPEED));
                speed.put(date, speedKm);

            } while (cursor.moveToNext());
        }

        close(cursor);

        return speed;
    }

    public static String getAllSpeedJson() {
        open();

        Map<Long, Double> speed = new HashMap<>();

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_SPEED, null);
        if (cursor.moveToFirst()) {
            do {
                long date = cursor.getLong(cursor.getColumnIndex(KEY_DATE));
                double speedKm = cursor.getDouble(cursor.getColumnIndex(KEY_SPEED));

                speed.put(date, speedKm);

            } while (cursor.moveToNext());
        }

        close(cursor);

        // Serialized like the altitude JSON; for example, one speed of 42.5 at time 1000 becomes
        // {"1000":42.5}.
        Gson gson = new Gson();
        return gson.toJson(speed);
    }

    public static void deleteSpeed() {
        open();

        db.execSQL("DELETE FROM " + TABLE_SPEED);

        close(null);
    }

    /**
     * History
     */
    public static void addHistory(String data, String uuid) {
        open();

        ContentValues values = new ContentValues();
        values.put(KEY_DATA, data);
        values.put(KEY_UUID, uuid);

        db.insert(TABLE_HISTORY, null, values);

        close(null);
    }

    public static ArrayList<HistoryItem> getAllHistoryEver() {
        open();

        ArrayList<HistoryItem> list = new ArrayList<>();

        // Reads every history row, oldest id first. Items whose getPrice() is null are left out,
        // and unlike getAllHistory there is no city check.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_HISTORY + " ORDER BY id", null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                String data = cursor.getString(cursor.getColumnIndex(KEY_DATA));
                String uuid = cursor.getString(cursor.getColumnIndex(KEY_UUID));
                HistoryItem historyItem = new HistoryItem(id, data, uuid);
                if (historyItem.getPrice() != null) {
                    list.add(historyItem);
                }
            } while(cursor.moveToNext());
        }

        close(cursor);

        return list;
    }

    public static ArrayList<HistoryItem> getAllHistory() {
        open();

        ArrayList<HistoryItem> list = new ArrayList<>();

        // Reads the newest 50 rows by id. Null-price items are dropped, so fewer than 50 can come
        // back.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_HISTORY + " ORDER BY id DESC LIMIT 50", null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                String data = cursor.getString(cursor.getColumnIndex(KEY_DATA));
                String uuid = cursor.getString(cursor.getColumnIndex(KEY_UUID));
                HistoryItem historyItem = new HistoryItem(id, data, uuid);
                if (historyItem.getPrice() != null) {
                    list.add(historyItem);
                }
            } while(cursor.moveToNext());
        }

        // The cursor and connection are closed before the city check, because getCity opens and
        // closes the shared db itself for each item.
        close(cursor);

        // Drop history entries whose city no longer exists
        Iterator<HistoryItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            HistoryItem historyItem = iterator.next();
            City city = getCity(historyItem.getCity());
            if (city == null) {
                // This deletes every stored row that holds the code as a whole value, not only
                // this item.
                deleteHistoryContainCity(historyItem.getCity());
                iterator.remove();
            }
        }

        return list;
    }

    public static ArrayList<HistorySpeedometer> getAllHistorySpeedometer() {
        open();

        ArrayList<HistorySpeedometer> list = new ArrayList<>();

        // Reads the newest 50 rows as HistorySpeedometer objects, with no price or city filter.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_HISTORY + " ORDER BY id DESC LIMIT 50", null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex(KEY_ID));
                String data = cursor.getString(cursor.getColumnIndex(KEY_DATA));
                String uuid = cursor.getString(cursor.getColumnIndex(KEY_UUID));
                list.add(new HistorySpeedometer(id, data, uuid));
            } while(cursor.moveToNext());
        }

        close(cursor);

        return list;
    }

    public static Map<String, String> getAllHistorySync() {
        open();

        Map<String, String> history = new HashMap<>();

        // Reads the newest 20 rows, keyed by uuid. Rows arrive newest first, so if two share a
        // uuid, the older row's data overwrites the newer one in the map.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_HISTORY + " ORDER BY id DESC LIMIT 20", null);
        if (cursor.moveToFirst()) {
            do {
                String data = cursor.getString(cursor.getColumnIndex(KEY_DATA));
                String uuid = cursor.getString(cursor.getColumnIndex(KEY_UUID));
                history.put(uuid, data);
            } while(cursor.moveToNext());
        }

        close(cursor);

        return history;
    }

    public static void deleteAllHistory() {
        open();

        db.execSQL("DELETE FROM " + TABLE_HISTORY);

        close(null);
    }

    public static void deleteHistoryItem(String uuid) {
        open();

        String delete = "DELETE FROM " + TABLE_HISTORY + " WHERE " + KEY_UUID + " = ?";

        // String.valueOf turns a null uuid into the text "null", so a null argument matches only
        // rows that store that text.
        db.execSQL(delete, new Object[]{String.valueOf(uuid)});

        close(null);
    }

    public static void deleteHistoryContainCity(String code) {
        open();

        String delete = "DELETE FROM " + TABLE_HISTORY + " WHERE " + KEY_DATA + " LIKE ?";

        // The quotes make LIKE match the code only as a whole JSON string, "bog" or Optional("bog"),
        // so code "BO" no longer matches data containing "BOG". SQLite's LIKE ignores ASCII case.
        db.execSQL(delete, new Object[]{"%\"" + code + "\"%"});

        close(null);
    }

    /**
     * City
     */
    public static void addCity(City city) {
        // getCity runs before open() because it opens and closes the shared db itself. Called
        // after open(), it would leave db closed for the insert or update below.
        City storedCity = getCity(city.getCode());

        open();
        // A new code gets a full insert including the code column; an existing one is updated in
        // place, keyed by code. Both paths set sync to 0, which marks the city for
        // getAllCitiesUnSync.
        if (storedCity == null) {
            ContentValues values = new ContentValues();
            values.put(KEY_CODE_CITY, city.getCode());
            values.put(KEY_NAME, city.getName());
            values.put(KEY_PRICES, city.getPrices());
            values.put(KEY_UNITS, city.getIsUnits());
            values.put(KEY_SYNC, 0);

            db.insert(TABLE_CITY, null, values);
        } else {
            ContentValues values = new ContentValues();
            values.put(KEY_NAME, city.getName());
            values.put(KEY_PRICES, city.getPrices());
            values.put(KEY_UNITS, city.getIsUnits());
            values.put(KEY_SYNC, 0);

            db.update(TABLE_CITY, values, KEY_CODE_CITY + " = ?", new String[]{String.valueOf(city.getCode())});
        }
        close(null);
    }

    public static void changeCity(String code) {
        // Clears isSelected on every stored city, then sets it on the given code, so only rows
        // with that code stay selected. A code that is not in the table leaves none selected. Each
        // update opens and closes the db separately.
        List<City> cities = getAllCities();
        for (City city : cities) {
            updateStateCity(city.getCode(), 0);
        }

        updateStateCity(code, 1);
    }

    public static void updateStateCity(String code, int isSelected) {
        open();

        ContentValues values = new ContentValues();
        values.put(KEY_IS_SELECTED, isSelected);
        // Changing the selection also resets sync to 0, so the city is reported as unsynced again.
        values.put(KEY_SYNC, 0);
        db.update(TABLE_CITY, values, KEY_CODE_CITY + " = ?", new String[]{String.valueOf(code)});

        close(null);
    }

    public static void updateSyncCity(String code, int isSync) {
        open();

        ContentValues values = new ContentValues();
        // Touches only the sync column; callers pass the flag value, where 0 means unsynced as
        // getAllCitiesUnSync reads it.
        values.put(KEY_SYNC, isSync);
        db.update(TABLE_CITY, values, KEY_CODE_CITY + " = ?", new String[]{String.valueOf(code)});

        close(null);
    }

    public static City getCity(String code) {
        open();

        City city = null;

        String select = "SELECT * FROM " + TABLE_CITY + " WHERE " + KEY_CODE_CITY + " = ?";
        Cursor cursor = db.rawQuery(select, new String[]{String.valueOf(code)});

        // Reads columns by position, so it depends on the cities table order code, name, prices,
        // units, isSelected. If several rows share the code, the last one read wins; no row gives
        // null.
        if (cursor.moveToFirst()) {
            do {
                city = new City();

                city.setCode(cursor.getString(0));
                city.setName(cursor.getString(1));
                city.setPrices(cursor.getString(2));
                city.setIsUnits(cursor.getInt(3));
                city.setIsSelected(cursor.getInt(4));

            } while (cursor.moveToNext());
        }

        close(cursor);

        return city;
    }

    public static List<City> getAllCities() {
        open();

        List<City> list = new ArrayList<>();

        // Sorted by name, with columns read by position as in getCity.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CITY + " ORDER BY " + KEY_NAME, null);
        if (cursor.moveToFirst()) {
            do {

                City city = new City();

                city.setCode(cursor.getString(0));
                city.setName(cursor.getString(1));
                city.setPrices(cursor.getString(2));
                city.setIsUnits(cursor.getInt(3));
                city.setIsSelected(cursor.getInt(4));

                list.add(city);
            } while(cursor.moveToNext());
        }

        close(cursor);

        return list;
    }

    public static List<City> getAllCitiesUnSync() {
        open();

        List<City> list = new ArrayList<>();

        // Selects rows with sync 0, which addCity and updateStateCity write on every change.
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_CITY + " WHERE sync = 0", null);
        if (cursor.moveToFirst()) {
            do {

                City city = new City();

                city.setCode(cursor.getString(0));
                city.setName(cursor.getString(1));
                city.setPrices(cursor.getString(2));
                city.setIsUnits(cursor.getInt(3));
                city.setIsSelected(cursor.getInt(4));

                list.add(city);

            } while(cursor.moveToNext());
        }

        close(cursor);

        return list;
    }

    public static void deleteCity(String code) {
        open();

        String delete = "DELETE FROM " + TABLE_CITY + " WHERE " + KEY_CODE_CITY + " = ?";
        db.execSQL(delete, new Object[]{String.valueOf(code)});

        // Also removes history that holds the code, using the same whole-string match as
        // deleteHistoryContainCity.
        String deleteHistory = "DELETE FROM " + TABLE_HISTORY + " WHERE " + KEY_DATA + " LIKE ?";
        db.execSQL(deleteHistory, new Object[]{"%\"" + code + "\"%"});

        // Both deletes above run on one open connection before this single close.
        close(null);
    }

    public static void deleteAllCities() {
        open();

        db.execSQL("DELETE FROM " + TABLE_CITY);

        close(null);
    }

}
