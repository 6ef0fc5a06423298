/*
 * Wraps a GoogleApiClient and the fused location API in one lazily built instance whose state
 * lives in static fields shared by every caller. getInstance must run first, since it stores the
 * application context and builds the client, the 3000 ms high-accuracy request and the system
 * LocationManager. connect saves an activity and listener and opens the client, or asks for
 * permission instead; once connected, onConnected forwards the last known fix and then each update
 * through handleNewLocation. disconnect clears the listener and stops updates.
 */
package com.ixdavio.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

public class LocationUtil implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    public static final String TAG = "LocationUtil";
    // Google client to interact with Google API
    private static GoogleApiClient mGoogleApiClient;

    /**
     * Request code to use when launching the resolution activity
     */
    public static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9001;
    public static LocationUtil locationUtil;
    /**
     * Application context set once by getInstance; while it is null, checkPermissionsGps reports
     * no permission.
     */
    private static Context context;
    /**
     * Activity and listener are saved by connect and cleared by disconnect; with no listener new
     * locations are dropped, and with no activity connection failures are not resolved.
     */
    private static Activity act;
    private static OnLocationListener onLocationListener;
    private static LocationRequest mLocationRequest;
    private static LocationManager locationManager;
    /**
     * One listener instance is kept so disconnect removes the same object that onConnected
     * registered.
     */
    private static LocationListener locationListener;

    public interface OnLocationListener {
        void onLocationChanged(Location location);
    }

    /**
     * Reads the static context, which getInstance sets just before calling this constructor.
     */
    private LocationUtil() {
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(3000);


        locationListener = new LocationListener() {

            @Override
            public void onLocationChanged(Location location) {
                handleNewLocation(location);
            }


        };
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Only the first call's application context is kept. Later calls return the existing instance
     * and ignore their argument.
     */
    public static synchronized LocationUtil getInstance(Context context) {
        if (locationUtil == null) {
            LocationUtil.context = context.getApplicationContext();
            locationUtil = new LocationUtil();
        }

        return locationUtil;
    }

    public static boolean checkPermissionsGps() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // && binds tighter than ||, so this returns false when context is null or when both
            // fine and coarse are denied; one granted permission is enough. Below API 23 the check
            // is skipped and the result is true.
            if (context == null || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                return false;
            }
        }
        return true;
    }

    public static void requestGpsPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission result comes back to the activity with request code 9000, the same
            // code used for connection-failure resolution; below API 23 nothing is requested.
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        }
    }

    /**
     * When permission is missing, the activity and listener are not stored and the client is not
     * connected, so the caller must call connect again after the grant. getInstance must run
     * first: until then context is null and, on API 23 and above, this only requests permission.
     */
    public static void connect(Activity act,OnLocationListener onLocationListener){
        if (LocationUtil.checkPermissionsGps()){
            LocationUtil.act=act;
            LocationUtil.onLocationListener=onLocationListener;
            mGoogleApiClient.connect();
            Log.e(TAG,"CONNECT LOCAITON ");
        }else{
            LocationUtil.requestGpsPermission(act);
        }

    }

    /**
     * Forgets the activity and listener of connect. The rest is a no-op unless connected. Updates
     * are removed before disconnecting so the listener stops receiving.
     */
    public static void disconnect(){
       act = null;
       onLocationListener = null;
       if (mGoogleApiClient!=null && mGoogleApiClient.isConnected()){
           LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, locationListener);
           mGoogleApiClient.disconnect();
           Log.e(TAG,"DISCONNECCT LOCAITON ");
       }
    }

    /**
     * If connected get lat and long
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {

        // Like checkPermissionsGps, either fine or coarse is enough for updates.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without either permission it returns with the client still connected and no updates
            // registered.
            return;
        }
        // The cached fix is read before updates start and is delivered at once when present, so
        // the listener may get a value before the first 3000 ms update.
        Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, locationListener);
        if (mLastLocation != null) {
            handleNewLocation(mLastLocation);
        }
    }

    private void handleNewLocation(Location location) {
        if (onLocationListener != null) {
            onLocationListener.onLocationChanged(location);
            Log.d(TAG, "Transmisitp " + location.toString());
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Resolution is only attempted while connect's activity is still set; after disconnect a
        // resolvable failure is ignored.
        if (connectionResult.hasResolution()) {
            //Resolve error
            try {
                if (act != null) {
                    connectionResult.startResolutionForResult(act, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                }
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Uses the LocationManager built in the constructor, so getInstance must have run;
     * Utils.checkGps does the same test without that requirement.
     */
    public static boolean isGpsEnabled(){
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Starts a connect and at once submits a settings check for a request with the same
     * high-accuracy 3000 ms settings. Only RESOLUTION_REQUIRED is acted on, by showing the system
     * resolution dialog on act with code 9000; every other status, success included, does nothing.
     */
    public static void buildAlertMessageNoGps(final Activity act) {
        mGoogleApiClient.connect();
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(3000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> pendingResult = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        pendingResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            status.startResolutionForResult(act, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                        } catch (IntentSender.SendIntentException e) {
                        }
                        break;
                }
            }
        });
    }


    public static boolean checkPlayServices(Activity act) {

        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        // Availability is checked with the stored context, not act, so getInstance must have run;
        // act only hosts the error dialog.
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        // Any non-success code returns false, whether or not a dialog with code 9001 could be
        // shown.
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(act, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

}
