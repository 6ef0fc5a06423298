/*
 * Holds string keys, conversion factors, intervals and numeric codes as static members, with no
 * behaviour.
 */
package com.ixdavio.helpers;

public class TaximetroConstants {
    public final static String KEY_HISTORY = "history";
    public final static String KEY_PLACA_TAXI = "placaTaxi";
    public final static String KEY_NOTE = "note";
    public final static String KEY_LATITUDE = "latitude";
    public final static String KEY_LONGITUDE = "longitude";
    public final static String KEY_SHARED = "shared";

    public final static String KEY_CITIES = "cities";
    public final static String KEY_NAME = "name";

    public final static String KEY_USER_SHARE = "userShare";
    public final static String KEY_FRIENDS = "friends";

    public final static String KEY_TOKEN_DEVICE_ANDROID = "tokenDeviceAndroid";
    public final static String KEY_TOKEN_DEVICE_iOS = "tokenDeviceiOS";

    public final static String WEIGHT = "weight";
    public final static String IS_AUTHENTICATED = "isAuthenticated";
    public final static String AUTH_SESSION = "authSesion";
    public final static String NODE_USERS = "users";
    /**
     * MILLAS is the miles-per-kilometre factor (1 km ≈ 0.621371 mi), so a km/h speed times it
     * gives mph; KNOTS is close to the 1.852 km in a nautical mile.
     */
    public final static float MILLAS = 0.621371f;
    public final static float KNOTS = 1.85f;
    public final static String IS_KG = "isKg";

    /**
     * Unlike the keys, these speed-unit codes and the activity codes below are not final, so any
     * code can reassign them; within each group the values are distinct, 1 to 3 and 1 to 5.
     */
    public static int KPH = 1;
    public static int MPH = 2;
    public static int  KNOT = 3;

    public final static int INTERVAL_ACCURACY_LOCATION = 20;
    public final static int INTERVAL_UPDATE_LOCATION = 30000;
    public final static int INTERVAL_UPDATE_LOCATION_STATIC = 10000;

    public static int CAR = 1;
    public static int BIKE = 2;
    public static int RUN = 3;
    public static int SKATING = 4;
    public static int MOTO = 5;
}
