package com.ixrivik.speedometer;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.helpers.LocationUtil;
import com.ixdavio.helpers.PreferencesTaxiMetro;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import util.AuthManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a new app process has on a device and Robolectric does not reset between tests (each test has a new Application,
 * but statics keep the first one): singletons bound to this application, no listeners of earlier screens, nobody signed
 * in, an empty server tree and a connected client, nothing published in Remote Config, the Facebook init provider run and the location
 * permissions granted.
 */
public class NewProcess {

    private static long fixNanos;

    public static void fresh() {
        Application app = RuntimeEnvironment.getApplication();
        // Earlier tests' auth listeners first: the sign-out would call into their dead screens.
        ((List<?>) ReflectionHelpers.getStaticField(FirebaseAuth.class, "listeners")).clear();
        FirebaseAuth.getInstance().signOut();
        for (Field f : FirebaseManager.class.getFields()) ReflectionHelpers.setStaticField(f, null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(AuthManager.class, "authManager", null);
        LocationUtil.locationUtil = null;
        DataBaseManager.dataBaseManager = null;
        DataBaseManager.db = null;
        DataBaseManager.getInstance(app);
        ReflectionHelpers.setStaticField(FirebaseManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FirebaseManager.class, "online", 0);
        FirebaseManager.initializeInstance(app);
        ((List<?>) ReflectionHelpers.getStaticField(FirebaseDatabase.class, "waiting")).clear();
        DatabaseReference.goOnline();
        FirebaseDatabase.getInstance().getReference().removeValue(null);
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        FirebaseRemoteConfig.publish(new HashMap<>());
        new PreferencesTaxiMetro(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        fixNanos = SystemClock.elapsedRealtimeNanos();
        idle();
    }

    /**
     * The device's GPS reports a fix, 3 s after the last one: the location request's interval,
     * below which the location manager drops a fix.
     */
    public static void gpsFix(double lat, double lng, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAltitude(2600);
        l.setSpeed(speed);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(fixNanos += 3_000_000_000L);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value at a path of the server tree, as the console shows it whatever the app's connection. */
    public static Object read(String path) {
        idle();
        return ReflectionHelpers.callStaticMethod(FirebaseDatabase.class, "read", ClassParameter.from(String[].class, path.split("/")));
    }
}
