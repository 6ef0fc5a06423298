/*
 * Local SQLite schema for five tables: coordinates, history, altitude, speed and cities, with the
 * file name and version taken from DataBaseManager. onCreate builds every table with CREATE TABLE
 * IF NOT EXISTS. onUpgrade drops and rebuilds only the coordinates table, calls onCreate to fill
 * in any missing table, and then runs steps gated on the old version. Each gated step catches
 * SQLiteException and logs it, so a failed step does not stop the later ones.
 */
package com.ixdavio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class TaximetroDataBase extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseManager";

    /**
     * The coordinates table is dropped on every upgrade, so its rows survive only until the
     * version is raised.
     */
    private static final String SQL_CREATE_CORDINATES_TABLE = "CREATE TABLE IF NOT EXISTS coordinates (" +
            "id INTEGER PRIMARY KEY," +
            "latitude REAL," +
            "longitude REAL " +
            ")";

    private static final String SQL_DELETE_COORDINATES_TABLE =
            "DROP TABLE IF EXISTS coordinates";

    private static final String SQL_CREATE_HISTORY_TABLE = "CREATE TABLE IF NOT EXISTS history (" +
            "id INTEGER PRIMARY KEY," +
            "data TEXT," +
            "uuid TEXT" +
            ")";

    /**
     * Runs only on upgrades from below version 2; a history table built by onCreate already has
     * uuid.
     */
    private static final String DATABASE_ALTER_UUID_HISTORY = "ALTER TABLE history ADD COLUMN uuid TEXT";

    private static final String SQL_CREATE_ALTITUDE_TABLE = "CREATE TABLE IF NOT EXISTS altitude (" +
            "id INTEGER PRIMARY KEY," +
            "date REAL," +
            "altitude REAL" +
            ")";

    private static final String SQL_CREATE_SPEED_TABLE = "CREATE TABLE IF NOT EXISTS speed (" +
            "id INTEGER PRIMARY KEY," +
            "date REAL," +
            "speed REAL" +
            ")";

    /**
     * Keyed by the text code, so inserting a duplicate code conflicts; isSelected and sync are
     * INTEGER because SQLite has no boolean type.
     */
    private static final String SQL_CREATE_CITY_TABLE = "CREATE TABLE IF NOT EXISTS cities (" +
            "code TEXT PRIMARY KEY, " +
            "name TEXT, " +
            "prices TEXT, " +
            "units INTEGER, " +
            "isSelected INTEGER, " +
            "sync INTEGER" +
            ")";

    public TaximetroDataBase(Context context) {
        // Raising this version makes onUpgrade run with the stored version as oldVersion.
        super(context, DataBaseManager.DATABASE_NAME, null, DataBaseManager.DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(SQL_CREATE_CORDINATES_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_HISTORY_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_ALTITUDE_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_SPEED_TABLE);
        sqLiteDatabase.execSQL(SQL_CREATE_CITY_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Drop first, then onCreate: coordinates comes back empty, while the other tables keep
        // their rows because of IF NOT EXISTS.
        sqLiteDatabase.execSQL(SQL_DELETE_COORDINATES_TABLE);
        onCreate(sqLiteDatabase);

        // From version 1, history already existed without uuid and IF NOT EXISTS leaves it as it
        // is, so the ALTER adds the column; if the column is already there, SQLite throws a
        // duplicate-column error, which is logged here.
        if(oldVersion < 2){
            try {
                sqLiteDatabase.execSQL(DATABASE_ALTER_UUID_HISTORY);
            }catch (SQLiteException e){
                Log.e(TAG, "V2: " + e.getMessage());
            }
        }

        // onCreate ran just above, so these IF NOT EXISTS statements find both tables already
        // present.
        if(oldVersion < 3){
            try {
                sqLiteDatabase.execSQL(SQL_CREATE_ALTITUDE_TABLE);
                sqLiteDatabase.execSQL(SQL_CREATE_SPEED_TABLE);
            }catch (SQLiteException e){
                Log.e(TAG, "V3: " + e.getMessage());
            }
        }

        // As above, cities already exists after onCreate, so this statement changes nothing.
        if(oldVersion < 4){
            try {
                sqLiteDatabase.execSQL(SQL_CREATE_CITY_TABLE);
            }catch (SQLiteException e){
                Log.e(TAG, "V4: " + e.getMessage());
            }
        }
    }
}
