/*
 * Wraps the app's default SharedPreferences as a typed key-value store for login flags, fare
 * tariff values, the state of a running trip or speed session, display units and a rating prompt,
 * and builds JSON text and dialogs from those values. Instance methods read through sp and write
 * through one shared editor, applying each change in the background. Static methods reopen the
 * default preferences from the static context, which only the constructor sets, so an instance
 * must be built before they are called. The JSON builders read many stored values at once, so the
 * matching setters must run before export.
 */
package com.ixdavio.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.ixdavio.R;
import com.ixdavio.db.DataBaseManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PreferencesTaxiMetro {

    /**
     * Default preferences of the context given to the constructor; every instance getter reads
     * from it.
     */
    private SharedPreferences sp;
    /**
     * One editor reused by every instance setter; each setter puts one value and calls apply, so
     * the change is visible in memory at once and reaches disk in the background.
     */
    private SharedPreferences.Editor editor;
    /**
     * Static so the static helpers can reach preferences; each constructor call overwrites it, so
     * those helpers use the context of the most recently built instance and have no context at all
     * if none was built yet.
     */
    private static Context context;
    private static final String TAG = "PreferencesTaxiMetro";


    /**
     * Stores the context in the shared static field before opening preferences, so building any
     * instance also rebinds every static helper in this class.
     */
    public PreferencesTaxiMetro(Context context) {
        this.context = context;
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = sp.edit();
    }

    /**
     * A missing key reads as false; preferencesLogOut writes false to this flag and to the two
     * provider flags below.
     */
    public boolean isAuthenticated() {
        return sp.getBoolean("isAuthenticated", false);
    }

    public boolean isAuthenticatedGoogle() {
        return sp.getBoolean("isAuthenticatedGPlus", false);
    }

    public boolean isAuthenticatedFB() {
        return sp.getBoolean("isAuthenticatedFB", false);
    }

    /**
     * Returns the user picture kept as Base64 text under imgUser, or null when the key is missing
     * or empty, as it is after logout. BitmapFactory also yields null when the decoded bytes are
     * not a readable image. The preferences are reopened from the static context instead of sp;
     * both resolve to the same default file of the package.
     */
    public Bitmap getImageUser() {
        Bitmap bitmap = null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String imgUser = prefs.getString("imgUser", "");
        if (!imgUser.equalsIgnoreCase("")) {
            byte[] decodedString = Base64.decode(imgUser, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        }
        return bitmap;
    }

    /**
     * Returns an empty string, not null, when no id was saved.
     */
    public static String getFirebaseUserID() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("firebaseUserId", "");
    }

    /**
     * Read and written through the static context, so it needs a previously constructed instance;
     * a missing value reads as 0.
     */
    public static int getPreferenceSelectFriends() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("selectFriends", 0);
    }

    public static void preferenceSelectFriends(int selectFriends) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("selectFriends", selectFriends);
        editor.apply();
    }


    /**
     * Returns null when no token is stored, which is also the state after preferencesLogOut.
     */
    public static String getTokenDeviceFirebase() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("tokenDevice", null);
    }

    public static void setTokenDeviceFirebase(String token_device) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("tokenDevice", token_device);
        editor.apply();
    }


    /**
     * Defaults to true, so the option counts as on until the key is stored as false; no setter for
     * keepScreen appears in this class.
     */
    public static boolean getKeepScreenPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("keepScreen", true);
    }

    /**
     * Clears the identity and login state kept here: the three login flags become false, name,
     * email and picture become empty strings, terms becomes false, and the premium and no-ads keys
     * are removed. Trip, tariff and unit settings are left untouched.
     */
    public void preferencesLogOut() {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("isAuthenticated", false);
        editor.putBoolean("isAuthenticatedFB", false);
        editor.putBoolean("isAuthenticatedGPlus", false);
        editor.putString("name", "");
        editor.putString("email", "");
        editor.putString("imgUser", "");
        editor.putBoolean("terms", false);
        editor.remove("isPremium");
        editor.remove("expirationNoAdsYear");

        //Quitar el token para que no hay notificaciones
        editor.putString("tokenDevice", null);

        // commit writes synchronously and returns after the file is saved, unlike the apply used
        // by the setters, so the logged-out state is on disk before the caller continues. Putting
        // null for tokenDevice has the same effect as removing the key.
        editor.commit();

    }

    /**
     * Falls back to getUnitStart when no count is stored, which is itself -1 if unit_start was
     * never set; e.g. unit_start 25 and no units key gives 25.
     */
    public int getUnits() {
        return sp.getInt("units", getUnitStart());
    }

    public void setUnits(int units) {
        editor.putInt("units", units);
        editor.apply();
    }

    /**
     * Same fallback as getUnits, widened to float: with unit_start 25 and no units_price key this
     * returns 25.0f.
     */
    public float getUnitsPrice() {
        return sp.getFloat("units_price", getUnitStart());
    }

    public void setUnitsPrice(float units_price) {
        editor.putFloat("units_price", units_price);
        editor.apply();
    }

    public void setCity(String city) {
        editor.putString("city_list", city);
        editor.apply();
    }

    public boolean isFromPrice() {
        return sp.getBoolean("fromPrice", false);
    }

    public void setFromPrice(boolean fromPrice) {
        editor.putBoolean("fromPrice", fromPrice);
        editor.apply();
    }

    /**
     * Null until setCity has stored a value.
     */
    public String getCity() {
        return sp.getString("city_list", null);
    }

    /**
     * Trip surcharge flags, each false when unset; getStringFile and getStringFilePrice copy
     * isAeropuerto, isTerminal, isNocturno, isAfternoon and isPuerta into the JSON as bare true or
     * false.
     */
    public boolean isAeropuerto() {
        return sp.getBoolean("isAeropuerto", false);
    }

    public void setAeropuerto(boolean isAeropuerto) {
        editor.putBoolean("isAeropuerto", isAeropuerto);
        editor.apply();
    }

    public boolean isSharedRace() {
        return sp.getBoolean("isSharedRace", false);
    }

    public void setSharedRace(boolean isSharedRace) {
        editor.putBoolean("isSharedRace", isSharedRace);
        editor.apply();
    }

    public boolean isTerminal() {
        return sp.getBoolean("isTerminal", false);
    }

    public void setTerminal(boolean isTerminal) {
        editor.putBoolean("isTerminal", isTerminal);
        editor.apply();
    }

    public boolean isNocturno() {
        return sp.getBoolean("isNocturno", false);
    }

    public void setNocturno(boolean isNocturno) {
        editor.putBoolean("isNocturno", isNocturno);
        editor.apply();
    }

    public boolean isPuerta() {
        return sp.getBoolean("isPuerta", false);
    }

    public void setPuerta(boolean isPuerta) {
        editor.putBoolean("isPuerta", isPuerta);
        editor.apply();
    }

    public boolean isAfternoon() {
        return sp.getBoolean("isAfternoon", false);
    }

    public void setAfternoon(boolean isAfternoon) {
        editor.putBoolean("isAfternoon", isAfternoon);
        editor.apply();
    }

    public void setGPS(boolean isGPS) {
        editor.putBoolean("isGPS", isGPS);
        editor.apply();
    }

    public boolean isChangeCity() {
        return sp.getBoolean("changeCity", false);
    }

    public void setChangeCity(boolean changeCity) {
        editor.putBoolean("changeCity", changeCity);
        editor.apply();
    }

    public boolean isGPS() {
        return sp.getBoolean("isGPS", false);
    }

    public boolean isCareer() {
        return sp.getBoolean("isCareer", false);
    }

    /**
     * Stored as two separate string keys because SharedPreferences has no double type;
     * getLatLngBegin rebuilds the pair from them.
     */
    public void setLatLngBegin(LatLng latLng) {
        setLatBegin(latLng.latitude);
        setLngBegin(latLng.longitude);
    }

    /**
     * Missing keys read as "0", so a start point that was never set comes back as 0.0, 0.0 rather
     * than null.
     */
    public LatLng getLatLngBegin() {
        return new LatLng(getLatBegin(), getLngBegin());
    }

    /**
     * Same string round trip as the start point, under latCurrent and lngCurrent.
     */
    public void setLatLngCurrent(LatLng latLng) {
        setLatCurrent(latLng.latitude);
        setLngCurrent(latLng.longitude);
    }

    public LatLng getLatLngCurrent() {
        return new LatLng(getLatCurrent(), getLngCurrent());
    }

    private void setLatBegin(double latitude) {
        // String.valueOf keeps every digit of the double and Double.parseDouble in the getter
        // restores the same value, which a float key could not do for coordinates with seven or
        // more significant digits.
        editor.putString("latBegin", String.valueOf(latitude));
        editor.apply();
    }

    private double getLatBegin() {
        // parseDouble accepts the "0" default; it throws only if the key holds text that is not a
        // number.
        String lat = sp.getString("latBegin", "0");
        return Double.parseDouble(lat);
    }

    private void setLngBegin(double lngBegin) {
        editor.putString("lngBegin", String.valueOf(lngBegin));
        editor.apply();
    }

    private double getLngBegin() {
        String lng = sp.getString("lngBegin", "0");
        return Double.parseDouble(lng);
    }


    private void setLatCurrent(double latitude) {
        editor.putString("latCurrent", String.valueOf(latitude));
        editor.apply();
    }

    private double getLatCurrent() {
        String lat = sp.getString("latCurrent", "0");
        return Double.parseDouble(lat);
    }

    private void setLngCurrent(double lngCurrent) {
        editor.putString("lngCurrent", String.valueOf(lngCurrent));
        editor.apply();
    }

    private double getLngCurrent() {
        String lng = sp.getString("lngCurrent", "0");
        return Double.parseDouble(lng);
    }

    public void setCareer(boolean isCareer) {
        editor.putBoolean("isCareer", isCareer);
        editor.apply();
    }

    public void setTimeUnitCurrent(int time) {
        editor.putInt("timeUnit", time);
        editor.apply();
    }

    public int getTimeUnitCurrent() {
        return sp.getInt("timeUnit", 0);
    }

    /**
     * After removal getStringInitDate returns an empty string and getInitDate returns null.
     */
    public void removeInitDate() {
        editor.remove("initDate");
        editor.apply();

    }

    public void setInitDate() {
        // The 14-digit year-first, 24-hour pattern makes these strings sort in time order as plain
        // text; formatting uses the device's default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        String initDate = formatter.format(new Date());

        editor.putString("initDate", initDate);
        editor.apply();

    }

    /**
     * Parses the stored text with the same pattern setInitDate writes; the empty default, or any
     * text the pattern cannot read, throws inside the try and leaves the result null, so callers
     * must handle null.
     */
    public Date getInitDate() {
        String initDate = sp.getString("initDate", "");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date date_init = null;
        try {
            date_init = format.parse(initDate);
        } catch (Exception ex) {

        }
        return date_init;
    }

    /**
     * Raw stored text, empty when no start was recorded; the JSON builders embed this form rather
     * than a Date.
     */
    public String getStringInitDate() {
        return sp.getString("initDate", "");
    }

    public void setPrice(String price) {
        editor.putString("price", price);
        editor.apply();
    }

    public String getPrice() {
        return sp.getString("price", "");
    }

    public void setTime(String time) {
        editor.putString("time", time);
        editor.apply();
    }

    public String getTime() {
        return sp.getString("time", "");
    }

    public void setAltitude(String altitude) {
        editor.putString("altitude", altitude);
        editor.apply();
    }

    /**
     * The "0" default keeps the unquoted altitude field of getVelocimetroFile a valid number when
     * nothing was stored; the same holds for the speed, calories and degrees getters below.
     */
    public String getAltitude() {
        return sp.getString("altitude", "0");
    }


    public void setDistance(String distance) {
        editor.putString("distance", distance);
        editor.apply();
    }

    public String getDistance() {
        return sp.getString("distance", "");
    }

    public void setDistanceCurrent(String distanceCurrent) {
        editor.putString("distance_current", distanceCurrent);
        editor.apply();
    }

    /**
     * Defaults to "0.00", unlike getDistance, which defaults to empty text.
     */
    public String getDistanceCurrent() {
        return sp.getString("distance_current", "0.00");
    }

    //VELOCIDAD
    public void setTypeTransport(int type) {
        // Read back by getTypeTransport, which defaults to the CAR constant; getVelocimetroFile
        // takes the transport type as an argument instead of reading this key.
        editor.putInt("typeTransport", type);
        editor.apply();
    }

    public int getTypeTransport() {
        return sp.getInt("typeTransport", TaximetroConstants.CAR);
    }

    public void setSpeedAveg(String speedAverage) {
        editor.putString("speedAverage", speedAverage);
        editor.apply();
    }

    public String getSpeedAveg() {
        return sp.getString("speedAverage", "0");
    }

    public void setSpeedMax(String speedMax) {
        editor.putString("speedMax", speedMax);
        editor.apply();
    }

    public String getSpeedMax() {
        return sp.getString("speedMax", "0");
    }

    public void setCalories(String calories) {
        editor.putString("calories", calories);
        editor.apply();
    }

    public String getCalories() {
        return sp.getString("calories", "0");
    }

    public void setDegrees(String degrees) {
        editor.putString("degrees", degrees);
        editor.apply();
    }

    public String getDegrees() {
        return sp.getString("degrees", "0");
    }

    public void setTypeSpeed(int speed) {
        editor.putInt("typeSpeed", speed);
        editor.apply();
    }

    public int getTypeSpeed() {
        // KPH when unset; the speed-limit methods and the static name formatters all branch on
        // this same typeSpeed key.
        return sp.getInt("typeSpeed", TaximetroConstants.KPH);
    }

    /**
     * Writes to one of three keys chosen by the current speed type: KPH and MPH have their own
     * keys and every other value falls to the knot key. Each unit keeps its own limit, so the
     * speed type must be set before the limit that belongs to it, and changing the type changes
     * which limit is read.
     */
    public void setMaxSpeedLimit(String limit) {
        if (getTypeSpeed() == TaximetroConstants.KPH) {
            editor.putString("maxSpeedLimitKPH", limit);
            editor.apply();

        } else if (getTypeSpeed() == TaximetroConstants.MPH) {
            editor.putString("maxSpeedLimitMPH", limit);
            editor.apply();
        } else {
            editor.putString("maxSpeedLimitKNOT", limit);
            editor.apply();

        }
    }

    /**
     * Reads the key matching the current speed type, defaulting to "80" for KPH, "60" for MPH and
     * "80" for any other type.
     */
    public String getMaxSpeedLimit() {
        if (getTypeSpeed() == TaximetroConstants.KPH) {
            return sp.getString("maxSpeedLimitKPH", "80");

        } else if (getTypeSpeed() == TaximetroConstants.MPH) {
            return sp.getString("maxSpeedLimitMPH", "60");
        } else {
            return sp.getString("maxSpeedLimitKNOT", "80");
        }
    }


    public void setWeight(String weight) {
        editor.putString("weight", weight);
        editor.apply();
    }

    public String getWeight() {
        // Returns null when no weight was stored.
        return sp.getString("weight", null);
    }

    public boolean isKG() {
        // Defaults to true, so kilograms are assumed until set otherwise.
        return sp.getBoolean("isKg", true);
    }

    public void setIsKG(boolean isKg) {
        editor.putBoolean("isKg", isKg);
        editor.apply();
    }

    public boolean isRotate() {
        return sp.getBoolean("isRotate", false);
    }

    public void setRotate(boolean isRotate) {
        editor.putBoolean("isRotate", isRotate);
        editor.apply();
    }

    public boolean isRate() {
        // Becomes true inside showRate as soon as the first rating question is answered, whichever
        // answer is given.
        return sp.getBoolean("isRate", false);
    }

    public void setRate(boolean isRate){
        editor.putBoolean("isRate", isRate);
        editor.apply();
    }


    /**
     * Builds trip JSON by string concatenation from the stored values and the given route points.
     * units is written as a bare integer, initCoord as a two-number array read from the start
     * point keys, coords as one quoted string in getCoords form, and the five surcharge flags as
     * bare booleans. The initDate, city, price, time and distance values go inside quotes as
     * stored.
     */
    public String getStringFile(ArrayList<LatLng> list) {
        String json = "";
        json = json + "{" + "\"initDate\":" + "\"" + this.getStringInitDate() + "\",";
        json = json + "\"units\":" + String.valueOf(getUnits()) + ",";
        json = json + "\"city\":" + "\"" + this.getCity() + "\",";
        json = json + "\"price\":" + "\"" + this.getPrice() + "\",";
        json = json + "\"time\":" + "\"" + this.getTime() + "\",";
        json = json + "\"distance\":" + "\"" + this.getDistance() + "\",";
        json = json + "\"initCoord\":[" + String.valueOf(getLatBegin()) + ","
                + String.valueOf(getLngBegin()) + "],"; //init latLng
        json = json + "\"coords\":" + "\"" + getCoords(list) + "\",";
        json = json + "\"isAeropuerto\":" + isAeropuerto() + ",";
        json = json + "\"isTerminal\":" + isTerminal() + ",";
        json = json + "\"isNocturno\":" + isNocturno() + ",";
        json = json + "\"isAfternoon\":" + isAfternoon() + ",";
        json = json + "\"isPuerta\":" + isPuerta();

        json = json + "}";
        // Logs the full JSON at error level, prefixed UNITS, on every call.
        Log.e(TAG, "UNITS:" + json);
        return json;
    }

    /**
     * Same fields and order as getStringFile except that units is left out; the log line is
     * prefixed PRICE instead.
     */
    public String getStringFilePrice(ArrayList<LatLng> list) {
        String json = "";
        json = json + "{" + "\"initDate\":" + "\"" + this.getStringInitDate() + "\",";
        json = json + "\"city\":" + "\"" + this.getCity() + "\",";
        json = json + "\"price\":" + "\"" + this.getPrice() + "\",";
        json = json + "\"time\":" + "\"" + this.getTime() + "\",";
        json = json + "\"distance\":" + "\"" + this.getDistance() + "\",";
        json = json + "\"initCoord\":[" + String.valueOf(getLatBegin()) + ","
                + String.valueOf(getLngBegin()) + "],"; //init latLng
        json = json + "\"coords\":" + "\"" + getCoords(list) + "\",";
        json = json + "\"isAeropuerto\":" + isAeropuerto() + ",";
        json = json + "\"isTerminal\":" + isTerminal() + ",";
        json = json + "\"isNocturno\":" + isNocturno() + ",";
        json = json + "\"isAfternoon\":" + isAfternoon() + ",";
        json = json + "\"isPuerta\":" + isPuerta();

        json = json + "}";
        Log.e(TAG, "PRICE:" + json);
        return json;
    }

    /**
     * Builds the speed session JSON. typeTransport comes from the argument while typeSpeed is read
     * from preferences. speedAverage, speedMax, altitude, calories and degrees are stored strings
     * written without quotes, so each must already be number text with a dot decimal; speedList
     * and altitudeList are the text DataBaseManager returns, inserted as is.
     */
    public String getVelocimetroFile(ArrayList<LatLng> list, int typeTransport) {
        String json = "";
        json = json + "{" + "\"initDate\":" + "\"" + this.getStringInitDate() + "\",";

        json = json + "\"typeTransport\":" + String.valueOf(typeTransport) + ",";
        json = json + "\"typeSpeed\":" + String.valueOf(getTypeSpeed()) + ",";

        json = json + "\"speedAverage\":" + getSpeedAveg() + ",";
        json = json + "\"speedMax\":" + getSpeedMax() + ",";

        json = json + "\"time\":" + "\"" + this.getTime() + "\",";
        json = json + "\"distance\":" + "\"" + this.getDistance() + "\",";
        json = json + "\"speedList\":" + DataBaseManager.getAllSpeedJson() + ",";
        json = json + "\"altitudeList\":" + DataBaseManager.getAllAltitudeJson() + ",";
        // The key names here are initCoordinates and coordinates, not the initCoord and coords
        // used by the trip builders, so readers of the two formats must not share field names.
        json = json + "\"initCoordinates\":[" + String.valueOf(getLatBegin()) + ","
                + String.valueOf(getLngBegin()) + "],"; //init latLng
        json = json + "\"coordinates\":" + "\"" + getCoords(list) + "\",";
        json = json + "\"altitude\":" + getAltitude() + ",";
        json = json + "\"calories\":" + getCalories() + ",";
        json = json + "\"degrees\":" + getDegrees();

        json = json + "}";
        Log.e(TAG, "------>  VELOCIMETRO  <------- " + json);
        return json;

    }


    // Joins the points as "lat,lng;lat,lng;..."
    public String getCoords(ArrayList<LatLng> list) {
        // The isBegin flag puts a semicolon before every point except the first; e.g. points (1.5,
        // 2.5) and (3.0, 4.0) give "1.5,2.5;3.0,4.0", and an empty list gives an empty string.
        String coords = "";

        boolean isBegin = false;
        for (LatLng latLng : list) {
            if (!isBegin) {
                isBegin = true;
                coords = coords + String.valueOf(latLng.latitude) + ","
                        + String.valueOf(latLng.longitude);
            } else {
                coords = coords + ";" + String.valueOf(latLng.latitude) + ","
                        + String.valueOf(latLng.longitude);
            }
        }

        return coords;
    }

    public void setHourFinalNight(int hour) {
        editor.putInt("hour_final_night", hour);
        editor.apply();

    }

    /**
     * This and every tariff getter below return -1 when the key was never stored, so callers can
     * tell an unset value from a stored zero.
     */
    public int getHourFinalNight() {
        return sp.getInt("hour_final_night", -1);
    }

    public void setHourInitNight(int hour) {
        editor.putInt("hour_init_night", hour);
        editor.apply();

    }

    public int getHourInitNight() {
        return sp.getInt("hour_init_night", -1);
    }

    /**
     * Prices are stored as floats and unit counts as ints; reading a key with a getter of another
     * type than the one it was written with throws ClassCastException.
     */
    public void setPriceTerminal(float price_terminal) {
        editor.putFloat("price_terminal", price_terminal);
        editor.apply();

    }

    public float getPriceTerminal() {
        return sp.getFloat("price_terminal", -1);
    }

    public void setPriceAirport(float price_airport) {
        editor.putFloat("price_airport", price_airport);
        editor.apply();

    }

    public float getPriceAirport() {
        return sp.getFloat("price_airport", -1);
    }

    public void setPriceDistance(float price_distance) {
        editor.putFloat("price_distance", price_distance);
        editor.apply();

    }

    public float getPriceDistance() {
        return sp.getFloat("price_distance", -1);
    }

    public void setUnitDistance(int unit_distance) {
        editor.putInt("unit_distance", unit_distance);
        editor.apply();
    }

    public int getUnitDistance() {
        return sp.getInt("unit_distance", -1);
    }

    public void setPriceTime(float price_time) {
        editor.putFloat("price_time", price_time);
        editor.apply();

    }

    public float getPriceTime() {
        return sp.getFloat("price_time", -1);
    }

    public void setUnitTime(int unit_time) {
        editor.putInt("unit_time", unit_time);
        editor.apply();
    }

    public int getUnitTime() {
        return sp.getInt("unit_time", -1);
    }

    public void setPriceDoor(float price_door) {
        editor.putFloat("price_door", price_door);
        editor.apply();

    }

    public float getPriceDoor() {
        return sp.getFloat("price_door", -1);
    }

    public void setPriceNight(float price_night) {
        editor.putFloat("price_night", price_night);
        editor.apply();

    }

    public float getPriceNight() {
        return sp.getFloat("price_night", -1);
    }

    public void setPercentageNight(float percentage_night) {
        editor.putFloat("percentage_night", percentage_night);
        editor.apply();

    }

    public float getPercentageNight() {
        return sp.getFloat("percentage_night", -1);
    }

    public void setUnitStart(int unit_start) {
        editor.putInt("unit_start", unit_start);
        editor.apply();
    }

    /**
     * Also the fallback inside getUnits and getUnitsPrice, so changing unit_start changes what
     * those return while their own keys are missing.
     */
    public int getUnitStart() {
        return sp.getInt("unit_start", -1);
    }

    public void setPriceMin(float price_min) {
        editor.putFloat("price_min", price_min);
        editor.apply();

    }

    public float getPriceMin() {
        return sp.getFloat("price_min", -1);
    }

    public void setUnitMin(int unit_min) {
        editor.putInt("unit_min", unit_min);
        editor.apply();
    }

    public int getUnitMin() {
        return sp.getInt("unit_min", -1);
    }

    public void setPriceStart(float price_start) {
        editor.putFloat("price_start", price_start);
        editor.apply();

    }

    public float getPriceStart() {
        return sp.getFloat("price_start", -1);
    }

    public void setUnitNight(int unit_night) {

        editor.putInt("unit_night", unit_night);
        editor.apply();
    }

    public int getUnitNight() {

        return sp.getInt("unit_night", -1);
    }

    public void setUnitDoor(int unit_door) {

        editor.putInt("unit_door", unit_door);
        editor.apply();
    }

    public int getUnitDoor() {

        return sp.getInt("unit_door", -1);
    }

    public void setNumTime(int num_time) {

        editor.putInt("num_time", num_time);
        editor.apply();
    }

    public int getNumTime() {

        return sp.getInt("num_time", -1);
    }

    public void setNumDistance(int num_distance) {

        editor.putInt("num_distance", num_distance);
        editor.apply();
    }

    public int getNumDistance() {

        return sp.getInt("num_distance", -1);
    }

    public void setUnitAirport(int unit_airport) {

        editor.putInt("unit_airport", unit_airport);
        editor.apply();
    }

    public int getUnitAirport() {

        return sp.getInt("unit_airport", -1);
    }

    public void setUnitTerminal(int unit_terminal) {

        editor.putInt("unit_terminal", unit_terminal);
        editor.apply();
    }

    public int getUnitTerminal() {

        return sp.getInt("unit_terminal", -1);
    }

    public void setUnitService(int unit_service) {

        editor.putInt("unit_service", unit_service);
        editor.apply();
    }

    public int getUnitService() {

        return sp.getInt("unit_service", -1);
    }

    public void setPriceService(float price_service) {
        editor.putFloat("price_service", price_service);
        editor.apply();
    }

    public float getPriceService() {
        return sp.getFloat("price_service", -1);
    }

    public void setHourFinalAfternoon(int hour_final_afternoon) {
        editor.putInt("hour_final_afternoon", hour_final_afternoon);
        editor.apply();

    }

    public int getHourFinalAfternoon() {

        return sp.getInt("hour_final_afternoon", -1);
    }

    public void setHourInitAfternoon(int hour_init_afternoon) {
        editor.putInt("hour_init_afternoon", hour_init_afternoon);
        editor.apply();
    }

    public int getHourInitAfternoon() {

        return sp.getInt("hour_init_afternoon", -1);
    }

    public void setPriceAfternoon(float price_afternoon) {
        editor.putFloat("price_afternoon", price_afternoon);
        editor.apply();

    }

    public float getPriceAfternoon() {
        return sp.getFloat("price_afternoon", -1);
    }

    public void setUnitIVA(int unit_iva) {
        editor.putInt("unit_iva", unit_iva);
        editor.apply();

    }

    public int getUnitIVA() {
        return sp.getInt("unit_iva", -1);
    }

    public void setPriceIVA(float price_iva) {
        editor.putFloat("price_iva", price_iva);
        editor.apply();

    }

    public float getPriceIVA() {
        return sp.getFloat("price_iva", -1);
    }

    public void setUnitAfternoon(int unit_afternoon) {
        editor.putInt("unit_afternoon", unit_afternoon);
        editor.apply();

    }

    public int getUnitAfternoon() {
        return sp.getInt("unit_afternoon", -1);
    }

    public void setPriceType(String price_type) {
        editor.putString("price_type", price_type);
        editor.apply();
    }

    public String getPriceType() {
        // Defaults to "$" when no currency text was stored.
        return sp.getString("price_type", "$");
    }

    public String getFormatPrice() {
        // Returns an empty string when unset; no setter for format_price appears in this class.
        return sp.getString("format_price", "");
    }

    /**
     * Static and bound to the static context; passing null has the same effect as removing the
     * key, after which getUsersSharing returns null.
     */
    public static void setUsersSharing(String usersSharing) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("USERS_SHARING", usersSharing);
        editor.apply();
    }


    public static String getUsersSharing() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("USERS_SHARING", null);
    }


    /**
     * Turns a speed string into display text in the unit chosen by typeSpeed. A comma decimal is
     * accepted by swapping it for a dot, e.g. "12,5" parses as 12.5; null or unparseable text is
     * caught and leaves 0, shown as "0.0". KPH prints the value unchanged, KNOT divides by
     * TaximetroConstants.KNOTS and any other type multiplies by TaximetroConstants.MILLAS. Uses
     * the context argument, not the static field.
     */
    public static String getTypeSpeedName(String speedString, Context context) {
        float speedFloat = 0;
        try {
            speedFloat = Float.valueOf(speedString.replace(",", "."));
        } catch (Exception ex) {

        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int typeSpeed = prefs.getInt("typeSpeed", TaximetroConstants.KPH);
        if (typeSpeed == TaximetroConstants.KPH) {

            // Locale.US fixes the dot as decimal separator whatever the device locale is.
            return String.format(Locale.US, "%.1f", speedFloat)
                    + " " + context.getString(R.string.kph);

        } else if (typeSpeed == TaximetroConstants.KNOT) {
            speedFloat = speedFloat / TaximetroConstants.KNOTS;
            return String.format(Locale.US, "%.1f", speedFloat)
                    + " " + context.getString(R.string.knot);
        } else {
            speedFloat = speedFloat * TaximetroConstants.MILLAS;
            return String.format(Locale.US, "%.1f", speedFloat)
                    + " " + context.getString(R.string.mph);
        }
    }

    /**
     * Same parsing and the same typeSpeed key as getTypeSpeedName, printed with two decimals. KPH
     * labels the value as km, KNOT prints it unchanged with the knot label, and any other type
     * multiplies by MILLAS and labels it as miles.
     */
    public static String getTypeDistanceName(String distanceString, Context context) {
        float distanceFloat = 0;
        try {
            distanceFloat = Float.valueOf(distanceString.replace(",", "."));
        } catch (Exception ex) {

        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int typeSpeed = prefs.getInt("typeSpeed", TaximetroConstants.KPH);
        if (typeSpeed == TaximetroConstants.KPH) {

            return String.format(Locale.US, "%.2f", distanceFloat)
                    + " " + context.getString(R.string.km);

        } else if (typeSpeed == TaximetroConstants.KNOT) {
            return String.format(Locale.US, "%.2f", distanceFloat)
                    + " " + context.getString(R.string.knot);
        } else {
            distanceFloat = distanceFloat * TaximetroConstants.MILLAS;
            return String.format(Locale.US, "%.2f", distanceFloat)
                    + " " + context.getString(R.string.mi);

        }
    }

    // Step 1 asks for an opinion; step 2 opens the store link, step 3 opens an e-mail chooser.
    public void showRate(final Context context, int step, int title, int img, final String rateLink, final String rateLinkWeb){

        // Builds and shows one step of the rating dialog from custom_dialog_rate, filling its
        // picture and text from the img and title resource ids. The context parameter hides the
        // static field, so the dialog uses the caller's context. A step outside 1 to 3 matches no
        // case and is shown without buttons.
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.custom_dialog_rate, null);

        ImageView imageView = dialogView.findViewById(R.id.img);
        TextView textView = dialogView.findViewById(R.id.contentText);

        imageView.setImageResource(img);
        textView.setText(title);


        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setView(dialogView);

        switch (step){

            case 1:
                // Both answers call setRate(true) before moving on, so the flag is set whichever
                // button is pressed. The step 2 and step 3 titles are looked up by resource name
                // at run time; getIdentifier returns 0 when no string of that name exists.
                alert.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setRate(true);
                        dialog.dismiss();
                        showRate(context, 2, context.getResources().getIdentifier("rate.title.2", "string", context.getPackageName()), R.drawable.calificacion_2, rateLink, rateLinkWeb);
                    }
                });
                alert.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setRate(true);
                        dialog.dismiss();
                        showRate(context, 3, context.getResources().getIdentifier("rate.title.3", "string", context.getPackageName()), R.drawable.calificacion_3, rateLink, rateLinkWeb);
                    }
                });
                break;

            case 2:
                // Opens rateLink with ACTION_VIEW; when no installed app handles it, the
                // ActivityNotFoundException is caught and rateLinkWeb is opened in its place.
                alert.setPositiveButton(R.string.button_course, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(rateLink));
                            context.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(rateLinkWeb)));
                        }
                    }
                });
                // An AlertDialog button dismisses the dialog on its own, so this listener needs no
                // body.
                alert.setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                break;

            case 3:
                alert.setPositiveButton(R.string.button_course, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Wraps the intent from util.Utils.sendEmail in a system chooser titled
                        // with the send_email_using string.
                        context.startActivity(Intent.createChooser(util.Utils.sendEmail(context, ""), context.getString(R.string.send_email_using)));
                    }
                });
                alert.setNegativeButton(R.string.button_no_thanks, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                break;
        }

        // create and show run for every step value, including one that matched no case.
        alert.create().show();


    }


}
