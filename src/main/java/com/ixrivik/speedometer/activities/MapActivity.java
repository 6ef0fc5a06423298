/*
 * Shows a running trip on a map: it starts a trip, follows it while a background service records
 * it, ends it, and lets the user share it with friends. onCreate wires the buttons, the async map
 * and a local broadcast receiver. The receiver reads an integer "code" from each broadcast and
 * uses it to update the speed, distance, time, altitude, route segments, arrow marker, camera and
 * bearing. Start waits for two nearby GPS fixes, then startTrip launches CareerService and saves
 * the trip state in PreferencesTaxiMetro; stop confirms, shows a summary and initValues resets
 * everything. The flags isCareer, isGps and isRotateMap are mirrored to those preferences. The
 * share menu registers this activity as FirebaseManager's static listeners, so results arrive
 * through onFriendList, onFriend and onCheckFriend, which open the share or unshare dialog.
 */
package com.ixrivik.speedometer.activities;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseActivityInterstitialAdMob;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrivik.speedometer.R;
import com.ixdavio.activities.BaseTaximetroActivity;
import com.ixdavio.adapters.FriendSelectListAdapter;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.db.FirebaseManagerCheckFriendListener;
import com.ixdavio.db.FirebaseManagerFriendListener;
import com.ixdavio.db.FirebaseManagerFriendsMapListener;
import com.ixdavio.helpers.InternetAsyncTask;
import com.ixdavio.helpers.LocationUtil;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.TareaAsyncTask;
import com.ixdavio.helpers.TaximetroConstants;
import com.ixdavio.objects.Friend;
import com.ixdavio.services.CareerService;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the three FirebaseManager listener interfaces so it can be stored in
 * FirebaseManager's static listener fields, and the camera-move listener so user gestures can turn
 * off camera following.
 */
public class MapActivity extends BaseActivity implements FirebaseManagerCheckFriendListener, FirebaseManagerFriendListener, FirebaseManagerFriendsMapListener, GoogleMap.OnCameraMoveStartedListener {

    //region Members
    private static final String TAG = MapActivity.class.getSimpleName();

    /**
     * True while a trip is running; loaded from preferences in onCreate and forced back to false
     * in onMapReady when CareerService is not running.
     */
    private boolean isCareer = false;
    /**
     * Follow mode: while true the camera tracks the position. A map gesture clears it; the gps
     * button and startTrip set it again. It is also written to preferences through setGPS.
     */
    private boolean isGps = true;
    /**
     * Set by dialogNotShared when it has no friend list and must reload it; onFriend then reopens
     * the unshare dialog instead of the share dialog once loading ends.
     */
    private boolean friendsToCancel = false;

    /**
     * Keys of friends who were sent a share notification; read from and returned through the
     * "FRIENDS_NOTIFICATIONS" intent extra.
     */
    private List<String> friendsReceiveNotifications = new ArrayList<>();
    /**
     * When true the camera bearing follows the heading and the arrow stays upright; persisted
     * through setRotate.
     */
    private boolean isRotateMap = false;

    /**
     * location1 and location2 hold two consecutive fixes; both location listeners use them to wait
     * until two fixes lie close together before trusting a position.
     */
    private Location location1;
    private Location location2;
    /**
     * Set when the two held fixes are within the listener's threshold; the listener then clears
     * the pair and acts on the position.
     */
    private boolean checkDistance;
    /**
     * Arrow marker for the current position; null when no trip is shown, and created by startTrip
     * or by animateMarker on the first move broadcast.
     */
    private Marker markerPosition;
    private ListView mFriendList;

    /**
     * Non-null while the share dialog exists, which keeps dialogShared from opening a second copy.
     */
    public AlertDialog dialogShared;
    private AlertDialog dialogNotShared;
    private PreferencesTaxiMetro preferencesTaxiMetro;
    private LocationUtil.OnLocationListener locationListener;
    private List<Friend> friends;
    private FriendSelectListAdapter adapter;
    private BroadcastReceiver broadcastReceiver;
    private MenuItem menuShare;

    private GoogleMap googleMap;
    private ImageButton gps;
    private LatLng currentLatLng;
    private ConstraintLayout constraintLayout;

    private ImageButton start;
    private ImageButton rotateButton;
    private ImageButton stop;
    private TextView speedUnit;
    private TextView speedView;
    private TextView duration;
    private TextView distance;
    private TextView altitude;
    private MapView mapView;
    private Toolbar toolbar;

    /**
     * Child count of the loaded friend-list snapshot; onFriend compares the number of loaded
     * friends against it to know when loading has finished.
     */
    private long totalFriends;
    //endregion

    //region Lifecycle
    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);


        // Views must be inflated before any findViewById call below.
        setContentView(R.layout.activity_map);

        preferencesTaxiMetro = new PreferencesTaxiMetro(this);
        toolbar = findViewById(R.id.toolbar);
        constraintLayout = findViewById(R.id.constraintLayout2);
        mapView = findViewById(R.id.mapView);
        speedView = findViewById(R.id.speed);
        speedUnit = findViewById(R.id.speedUnit);
        distance = findViewById(R.id.distance);
        duration = findViewById(R.id.duration);
        altitude = findViewById(R.id.altitude);
        Gson gson = new Gson();
        // If the caller sent no "FRIENDS" extra, friends stays null; dialogNotShared treats null
        // as a signal to reload the list from the server.
        String friendsJson = getIntent().getStringExtra("FRIENDS");
        if (friendsJson != null)
            friends = gson.fromJson(friendsJson, new TypeToken<List<Friend>>() {
            }.getType());

        String friendsNotificationJson = getIntent().getStringExtra("FRIENDS_NOTIFICATIONS");
        if (friendsNotificationJson != null) {
            // Replaced only when the extra is present, so the field otherwise keeps its empty list
            // rather than becoming null.
            friendsReceiveNotifications = gson.fromJson(friendsNotificationJson, new TypeToken<List<String>>() {
            }.getType());
        }

        gps = findViewById(R.id.gps);
        // The gps button turns follow mode back on and hides itself until the next map gesture
        // shows it again.
        gps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGps = true;
                preferencesTaxiMetro.setGPS(isGps);
                gps.setVisibility(View.INVISIBLE);
                // During a trip it recenters on the last known position: in rotate mode the
                // marker's stored rotation becomes the camera bearing, otherwise the camera
                // returns to north-up at zoom 17. Outside a trip it reconnects location updates so
                // the idle listener can recenter.
                if (preferencesTaxiMetro.isCareer()) {
                    if (currentLatLng != null && googleMap != null) {
                        if (isRotateMap) {
                            if (markerPosition != null) {
                                updateCameraBearing(markerPosition.getRotation());
                            }

                        } else {
                            final CameraPosition cameraPos = CameraPosition.builder().target(currentLatLng).zoom(17f).bearing(0).build();
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos));
                        }
                    }
                } else {
                    if (LocationUtil.checkPermissionsGps() && LocationUtil.isGpsEnabled()) {
                        LocationUtil.connect(MapActivity.this, locationListener);
                    }
                }
            }
        });

        start = findViewById(R.id.start);
        // Start does not begin the trip at once; it listens for fixes until two consecutive ones
        // lie within 30 m of each other.
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LocationUtil.isGpsEnabled()) {
                    LocationUtil.connect(MapActivity.this, new LocationUtil.OnLocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // This toast appears on every fix received while the listener waits
                            // for a stable position.
                            Toast.makeText(MapActivity.this, R.string.message_centering_gps, Toast.LENGTH_SHORT).show();
                            double lat = location.getLatitude();
                            double lng = location.getLongitude();
                            // The cast truncates toward zero, so an altitude of 123.9 m shows as
                            // "123 m".
                            int alt = (int) location.getAltitude();

                            altitude.setText(String.valueOf(alt) + " m");
                            // The first fix fills location1 and the next fills location2; while
                            // both are set, later fixes are not stored.
                            if (location1 == null) {
                                location1 = location;
                            } else {
                                if (location2 == null) {
                                    location2 = location;
                                }
                            }

                            // Example: fixes A and B 40 m apart fail the check, so B becomes
                            // location1 and the pair waits for another fix; a fix C 12 m from B
                            // sets checkDistance and the trip starts at C.
                            if (location2 != null) {
                                float distance = location1.distanceTo(location2);
                                if (distance < 30) {
                                    checkDistance = true;
                                } else {
                                    location1 = location2;
                                    location2 = null;
                                }
                            }


                            // The pair is cleared so a later start measures fresh fixes;
                            // currentLatLng becomes the trip's begin point that startTrip saves
                            // and marks.
                            if (checkDistance) {
                                location1 = null;
                                location2 = null;
                                checkDistance = false;
                                currentLatLng = new LatLng(lat, lng);
                                isGps = true;
                                preferencesTaxiMetro.setGPS(true);
                                startTrip();
                            }
                        }
                    });
                } else
                    buildAlertMessageNoGps();
            }
        });

        rotateButton = findViewById(R.id.imgRotation);

        // The rotate icon starts in the state saved from the last session.
        isRotateMap = preferencesTaxiMetro.isRotate();
        if (isRotateMap) {
            rotateButton.setImageResource(R.drawable.rotate_on);
        } else {
            rotateButton.setImageResource(R.drawable.rotate_off);
        }
        rotateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When rotate mode is turned off, the arrow takes the current camera bearing as
                // its rotation before the camera swings back to north, so it keeps pointing along
                // the heading.
                if (isRotateMap) {
                    isRotateMap = false;
                    preferencesTaxiMetro.setRotate(isRotateMap);
                    rotateButton.setImageResource(R.drawable.rotate_off);
                    if (markerPosition != null) {
                        if (googleMap != null) {
                            markerPosition.setRotation(googleMap.getCameraPosition().bearing);
                        }
                        updateCameraBearing(0);
                    }
                } else {
                    // When rotate mode is turned on, the camera turns to the heading last stored
                    // on the arrow.
                    isRotateMap = true;
                    preferencesTaxiMetro.setRotate(isRotateMap);
                    rotateButton.setImageResource(R.drawable.rotate_on);
                    if (markerPosition != null) {
                        updateCameraBearing(markerPosition.getRotation());
                    }
                }
            }
        });

        stop = findViewById(R.id.stop);
        // Stop only opens a confirmation dialog; the reset happens in that dialog's positive
        // button.
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCareer();
            }
        });

        mapView = findViewById(R.id.mapView);
        // MapView needs the activity lifecycle forwarded to it. Here onCreate and onResume are
        // forwarded right away so the map starts loading; onDestroy releases it.
        mapView.onCreate(bundle);
        mapView.onResume();
        // The toolbar must be installed as the action bar before getSupportActionBar returns it
        // for the up arrow.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                // googleMap stays null until this callback runs, which is why map calls elsewhere
                // check for null.
                googleMap = map;
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.setOnCameraMoveStartedListener(MapActivity.this);

                // isCareer comes from preferences read later in onCreate; if CareerService is not
                // running, that saved flag is stale, so the trip state is reset and saved as
                // false.
                if (!isMyServiceRunning(CareerService.class)) {
                    isCareer = false;
                    preferencesTaxiMetro.setCareer(isCareer);
                    initValues();
                }

                // When a trip is still running, reopening the screen restores its labels and
                // redraws the stored route.
                if (isCareer)
                    drawPath();

                // The bottom padding equals the measured height of the info panel plus 10 px, so
                // the camera centre and map controls stay above the panel. The same padding is
                // also posted after layout, because either step may run first.
                googleMap.setPadding(10, 10, 10, constraintLayout.getMeasuredHeight() + 10);
            }
        });

        // Restores the trip flag saved by a previous session or by the service.
        isCareer = preferencesTaxiMetro.isCareer();
        preferencesTaxiMetro.setGPS(isGps);

        // Each broadcast from the service carries an integer "code" that selects which part of the
        // screen to update; codes not listed are ignored.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    int code = intent.getIntExtra("code", 0);
                    // The keep-screen-on flag is re-applied on every update while the preference
                    // allows it.
                    if (PreferencesTaxiMetro.getKeepScreenPreference()) {
                        try {
                            MapActivity.this.getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
                        } catch (NullPointerException ignored) {
                        }
                    }
                    switch (code) {
                        case 2: // speed
                            // The speed extra arrives in km/h and is converted to the display unit
                            // before it is rounded and compared with the limit, so the limit is
                            // read in the chosen unit.
                            double speed = intent.getDoubleExtra("speed", 0.0);
                            if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
                                speed = TaximetroConstants.MILLAS * speed; //Conversion KMH to MPH
                                speedView.setText(String.valueOf(Math.round(speed)));
                                // The limit is stored as text and may use a comma as decimal
                                // separator. "80,5" becomes "80.5" before parsing. Over the limit
                                // the speed turns red, otherwise white.
                                if (speed > Double.parseDouble(preferencesTaxiMetro.getMaxSpeedLimit().replace(",", "."))) {
                                    speedView.setTextColor(Color.RED);
                                } else {
                                    speedView.setTextColor(Color.WHITE);
                                }

                            } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
                                // Knots are obtained by dividing the km/h value by the KNOTS
                                // constant instead of multiplying.
                                speed = speed / TaximetroConstants.KNOTS;
                                speedView.setText(String.valueOf(Math.round(speed)));
                                if (speed > Double.parseDouble(preferencesTaxiMetro.getMaxSpeedLimit().replace(",", "."))) {
                                    speedView.setTextColor(Color.RED);
                                } else {
                                    speedView.setTextColor(Color.WHITE);
                                }

                            } else {
                                // Km/h is shown unconverted, and Math.round rounds halves up, so
                                // 49.5 shows as 50.
                                speedView.setText(String.valueOf(Math.round(speed)));
                                if (speed > Double.parseDouble(preferencesTaxiMetro.getMaxSpeedLimit().replace(",", "."))) {
                                    speedView.setTextColor(Color.RED);
                                } else {
                                    speedView.setTextColor(Color.WHITE);
                                }
                            }

                            break;

                        case 8: // distance
                            String mDistance = intent.getStringExtra("distance");
                            // The distance arrives as a string, and the helper adds the distance
                            // unit name to it.
                            distance.setText(PreferencesTaxiMetro.getTypeDistanceName(mDistance, MapActivity.this));
                            break;

                        case 11: // elapsed time
                            int h = intent.getIntExtra("hour", 0);
                            int min = intent.getIntExtra("minutes", 0);
                            intent.getIntExtra("seconds", 0);

                            // Only hours and minutes are shown; hour 1 and minutes 5 become "1 h 5
                            // m".
                            duration.setText(h + " h " + min + " m");
                            break;

                        case 13: // altitude
                            int alt = intent.getIntExtra("altitude", 0);
                            altitude.setText(String.valueOf(alt) + " m");
                            break;

                        case 10: // reset layouts
                            // A reset request from the service goes through initValues, which also
                            // stops the service if it is still running.
                            initValues();
                            break;

                        case 4: // add polyline segment
                            LatLng init = intent.getParcelableExtra("init");
                            LatLng end = intent.getParcelableExtra("end");
                            // Each segment becomes its own polyline; the full route is rebuilt
                            // only by drawPath when the screen reopens.
                            addPolyline(init, end);
                            break;

                        case 5: // move marker
                            LatLng current = intent.getParcelableExtra("current");
                            // Slides the arrow to the new position, or creates the arrow if none
                            // exists yet.
                            animateMarker(current);
                            break;

                        case 3: // current location
                            currentLatLng = intent.getParcelableExtra("location");
                            // The camera follows the position only in follow mode and outside
                            // rotate mode; in rotate mode the bearing broadcast moves the camera
                            // through updateCameraBearing instead.
                            if (preferencesTaxiMetro.isGPS()) {
                                if (!isRotateMap) {
                                    if (googleMap != null) {
                                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17f));
                                    }
                                }
                            }
                            break;

                        case 17: // bearing
                            // There are three arrow modes. With rotate and follow on, the arrow is
                            // upright with no rotation and the camera turns. With rotate on but
                            // follow off, the arrow lies flat and turns while the camera stays
                            // still. Without rotate, the arrow also lies flat and turns.
                            float bearing = intent.getFloatExtra("bearing", 0.0f);
                            if (isRotateMap) {
                                if (isGps) {
                                    if (markerPosition != null) {
                                        if (markerPosition.getRotation() != 0.0f) {
                                            markerPosition.setRotation(0.0f);
                                        }
                                        if (markerPosition.isFlat()) {
                                            markerPosition.setFlat(false);
                                        }
                                    }
                                    updateCameraBearing(bearing);
                                } else {
                                    if (markerPosition != null) {
                                        if (!markerPosition.isFlat()) {
                                            markerPosition.setFlat(true);
                                        }
                                        markerPosition.setRotation(bearing);
                                    }
                                }
                            } else {
                                if (markerPosition != null) {
                                    if (!markerPosition.isFlat()) {
                                        markerPosition.setFlat(true);
                                    }
                                    markerPosition.setRotation(bearing);
                                }
                            }
                            break;

                        case 9: // clear polyline
                            // The "clear" extra is the restart position; the map is wiped and only
                            // a start pin is placed there.
                            LatLng restartCurrLatLng = intent.getParcelableExtra("clear");
                            if (googleMap != null) {
                                googleMap.clear();
                                googleMap.addMarker(new MarkerOptions().position(restartCurrLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start)));
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        };

        // Listens for the local action "custom-event-name"; onDestroy unregisters this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("custom-event-name"));

        // Initialises the LocationUtil helper before its static methods are called below.
        LocationUtil.getInstance(this);
        // During a trip only stop is visible; when idle, location updates are requested so the map
        // can center on the user.
        if (isCareer) {
            start.setVisibility(View.GONE);
            stop.setVisibility(View.VISIBLE);
        } else {
            if (LocationUtil.checkPermissionsGps()) {
                if (LocationUtil.isGpsEnabled())
                    LocationUtil.connect(MapActivity.this, locationListener);
            }
        }
        // The idle listener keeps the camera on the user while following, shows a start pin while
        // no arrow exists, and disconnects after two fixes within 50 m.
        locationListener = new LocationUtil.OnLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                double lat = location.getLatitude();
                double lng = location.getLongitude();


                if (location1 == null) {
                    location1 = location;
                } else {
                    if (location2 == null) {
                        location2 = location;
                    }
                }

                if (location2 != null) {
                    float distance = location1.distanceTo(location2);
                    if (distance < 50) {
                        checkDistance = true;
                    } else {
                        location1 = location2;
                        location2 = null;
                    }
                }

                if (isGps) {
                    if (googleMap != null) {
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 17f));
                    }
                }

                // While no trip arrow exists, each fix wipes the map and redraws the start pin at
                // the newest position.
                if (markerPosition == null) {
                    if (googleMap != null) {
                        googleMap.clear();
                        googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start)));
                    }
                }

                // Once two fixes agree, the position is kept for the gps button and updates stop
                // until something reconnects them.
                if (checkDistance) {
                    location1 = null;
                    location2 = null;
                    checkDistance = false;
                    currentLatLng = new LatLng(lat, lng);
                    LocationUtil.disconnect();
                }

            }
        };

        LinearLayout adBannerLayout = findViewById(R.id.lytFrgMain);
        loadAd(adBannerLayout);

        // The unit label defaults to km/h and switches to mph or knots according to the saved
        // speed type.
        String sSpeed = getString(R.string.kph);
        if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH)
            sSpeed = getString(R.string.mph);
        else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT)
            sSpeed = getString(R.string.knot);

        speedUnit.setText(sSpeed);
        duration.setText("0 h 0 m");
        speedView.setText(String.valueOf(0));
        speedView.setTextColor(Color.WHITE);
        distance.setText(PreferencesTaxiMetro.getTypeDistanceName("0", this));
        altitude.setText("0 m");
        // The post runs after layout, when the panel's measured height is known.
        constraintLayout.post(new Runnable() {
            @Override
            public void run() {
                if (googleMap != null)
                    googleMap.setPadding(10, 10, 10, constraintLayout.getMeasuredHeight() + 10);
            }
        });
    }
    //endregion

    //region Functions
    private void startTrip() {
        // The screen is kept on for the whole trip when the preference is enabled.
        if (PreferencesTaxiMetro.getKeepScreenPreference()) {
            try {
                getWindow().addFlags(FLAG_KEEP_SCREEN_ON);
            } catch (NullPointerException ignored) { }
        }

        // Loads the interstitial ad here so finishCareer can show it when the trip ends.
        loadAdInterstitial(this);
        // The service is told which activity class to use as its main class.
        Intent mServiceIntent = new Intent(this, CareerService.class);
        mServiceIntent.putExtra("MAIN_CLASS", MainActivity.class.getName());

        // From API 26 a background-started service must be started as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, mServiceIntent);
        } else {
            startService(mServiceIntent);
        }

        // Saves the start time, the begin point and the trip and follow flags, which initCareer
        // and drawPath read back when the screen reopens.
        preferencesTaxiMetro.setInitDate();

        preferencesTaxiMetro.setLatLngBegin(currentLatLng);
        isCareer = true;
        preferencesTaxiMetro.setCareer(isCareer);
        preferencesTaxiMetro.setGPS(isCareer);
        start.setVisibility(View.GONE);
        stop.setVisibility(View.VISIBLE);

        // The gps button is visible only when follow mode is off.
        if (isGps)
            gps.setVisibility(View.GONE);
        else
            gps.setVisibility(View.VISIBLE);


        // Two markers are placed: a fixed start pin, and the arrow that later broadcasts move and
        // rotate.
        if (googleMap != null) {
            googleMap.clear();
            MarkerOptions options = new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start));
            googleMap.addMarker(options);
            options = new MarkerOptions().position(currentLatLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_arrow));
            markerPosition = googleMap.addMarker(options);
            // In rotate mode the arrow is upright because the camera turns; otherwise it lies flat
            // and turns with the bearing.
            if (preferencesTaxiMetro.isRotate()) {
                markerPosition.setFlat(false);
                markerPosition.setRotation(0);
            } else {
                markerPosition.setFlat(true);
            }
        }
        // The service supplies positions from now on, so the activity's own location updates are
        // stopped.
        LocationUtil.disconnect();
    }

    /**
     * Restores the labels and start pin of a running trip from saved values; drawPath calls it
     * before loading the route.
     */
    private void initCareer() {
        isCareer = true;
        // The share icon follows the saved share state.
        if (preferencesTaxiMetro.isSharedRace()) {
            sharedTrue();
        } else {
            sharedFalse();
        }

        preferencesTaxiMetro.setCareer(true);
        speedView.setText("0");
        speedView.setTextColor(Color.WHITE);

        String sSpeed = getString(R.string.kph);
        if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH)
            sSpeed = getString(R.string.mph);
        else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT)
            sSpeed = getString(R.string.knot);

        speedUnit.setText(sSpeed);
        distance.setText(PreferencesTaxiMetro.getTypeDistanceName(preferencesTaxiMetro.getDistanceCurrent(), this));
        duration.setText(preferencesTaxiMetro.getTime());
        altitude.setText(preferencesTaxiMetro.getAltitude() + " m");

        // The map is rebuilt with only the start pin; the arrow reappears when the first move
        // broadcast reaches animateMarker.
        googleMap.clear();
        MarkerOptions options = new MarkerOptions().position(preferencesTaxiMetro.getLatLngBegin()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start));
        googleMap.addMarker(options);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(preferencesTaxiMetro.getLatLngCurrent(), 17f));
    }

    /**
     * Returns the screen to the idle state: it clears the saved sharing users, restarts idle
     * location updates, stops the service, wipes the map, resets the labels and clears the saved
     * counters.
     */
    private void initValues() {
        if (start != null)
            start.setEnabled(true);

        PreferencesTaxiMetro.setUsersSharing(null);

        isCareer = false;
        if (LocationUtil.checkPermissionsGps()) {
            if (LocationUtil.isGpsEnabled())
                LocationUtil.connect(this, locationListener);
        }
        // Stops CareerService only when it is running, so calling initValues when already idle
        // only resets the screen.
        if (isMyServiceRunning(CareerService.class)) {
            Intent mServiceIntent = new Intent(this, CareerService.class);
            stopService(mServiceIntent);
        }
        if (googleMap != null)
            googleMap.clear();
        removeAllNotification();
        start.setVisibility(View.VISIBLE);
        stop.setVisibility(View.GONE);

        String sSpeed = getString(R.string.kph);
        if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH)
            sSpeed = getString(R.string.mph);
        else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT)
            sSpeed = getString(R.string.knot);

        speedUnit.setText(sSpeed);
        duration.setText("0 h 0 m");
        speedView.setText(String.valueOf(0));
        speedView.setTextColor(Color.WHITE);
        distance.setText(PreferencesTaxiMetro.getTypeDistanceName("0", this));
        altitude.setText("0 m");
        // Clearing the arrow lets the idle listener draw the start pin again and lets startTrip or
        // animateMarker create a new arrow.
        markerPosition = null;

        // The saved time and distance are reset, so a later initCareer would show a trip starting
        // from zero.
        preferencesTaxiMetro.setTimeUnitCurrent(0);
        preferencesTaxiMetro.setCareer(isCareer);
        preferencesTaxiMetro.setDistanceCurrent("0.00");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        // The share item is kept so sharedTrue and sharedFalse can update its checked state and
        // icon.
        menuShare = menu.findItem(R.id.shareFriend);
        if (preferencesTaxiMetro.isSharedRace()) {
            sharedTrue();
        } else {
            sharedFalse();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up behaves like back, so the friend lists are returned to the caller in the result.
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.shareFriend:
                menuShare = item;
                // Sharing is offered only while a trip is running.
                if (preferencesTaxiMetro.isCareer()) {
                    openProgress();
                    // Checks internet access first. Signed-out users get the sign-in dialog, and
                    // users without internet get a toast, and in both cases the progress is
                    // closed.
                    InternetAsyncTask.newInstance(this, new InternetAsyncTask.AsyncResult() {
                        @Override
                        public void onResult(boolean isInternet) {
                            menuShare.setEnabled(true);
                            if (isInternet) {
                                if (preferencesTaxiMetro.isAuthenticated()) {
                                    // If not yet sharing, this activity becomes the static
                                    // listener and the friend list is loaded, with the result
                                    // arriving in onFriendList; if already sharing, the unshare
                                    // dialog opens.
                                    if (!preferencesTaxiMetro.isSharedRace()) {
                                        FirebaseManager.friendsMapListener = MapActivity.this;
                                        FirebaseManager.friendListener = MapActivity.this;
                                        FirebaseManager.checkFriendListener = MapActivity.this;
                                        FirebaseManager.getListFriendsMap();
                                    } else {
                                        dialogNotShared();
                                    }
                                } else {
                                    closeProgress();
                                    dialogSignIn();
                                }
                            } else {
                                closeProgress();
                                Toast.makeText(MapActivity.this, R.string.message_check_internet, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).execute();
                } else {
                    Toast.makeText(this, R.string.message_sharing_without_career_active, Toast.LENGTH_SHORT).show();
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // When goSignIn is set, the user is now authenticated and a trip is running, the
        // friend-list load that the share menu would start runs once here, then the flag is
        // cleared.
        if (preferencesTaxiMetro.isAuthenticated() && goSignIn && preferencesTaxiMetro.isCareer()) {
            FirebaseManager.friendsMapListener = MapActivity.this;
            FirebaseManager.friendListener = MapActivity.this;
            FirebaseManager.checkFriendListener = MapActivity.this;
            FirebaseManager.getListFriendsMap();
            goSignIn = false;
        }

        super.onResume();
    }

    /**
     * Moves the arrow to toPosition by linear interpolation over 500 ms, posting a frame about
     * every 16 ms on the main thread.
     */
    public void animateMarker(final LatLng toPosition) {
        if (markerPosition != null) {
            final Handler handler = new Handler();
            final long start = SystemClock.uptimeMillis();
            Projection proj = googleMap.getProjection();
            // The start position is converted to screen coordinates and back, and the result is
            // used as the interpolation start.
            Point startPoint = proj.toScreenLocation(markerPosition.getPosition());
            final LatLng startLatLng = proj.fromScreenLocation(startPoint);
            final Interpolator interpolator = new LinearInterpolator();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long elapsed = SystemClock.uptimeMillis() - start;
                    // t is the fraction of 500 ms that has passed; at elapsed 250 ms, t = 0.5 and
                    // the arrow sits halfway between start and target.
                    float t = interpolator.getInterpolation((float) elapsed / 500);
                    double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                    double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                    // The arrow may be cleared by initValues while frames are still posted.
                    if (markerPosition != null)
                        markerPosition.setPosition(new LatLng(lat, lng));
                    // Frames stop after the first frame where at least 500 ms have passed.
                    if (t < 1.0) {
                        handler.postDelayed(this, 16);
                    }
                }
            });
        } else if (googleMap != null) {
            MarkerOptions options = new MarkerOptions().position(toPosition).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_arrow));
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(toPosition, 17f));
            markerPosition = googleMap.addMarker(options);
            if (preferencesTaxiMetro.isRotate()) {
                markerPosition.setFlat(false);
                markerPosition.setRotation(0);
            } else {
                markerPosition.setFlat(true);
            }
        }
    }

    /**
     * Rebuilds the saved route on a background task; onPreExecute restores the trip UI first and
     * onPostExecute adds the polyline.
     */
    private void drawPath() {
        TareaAsyncTask.newInstance(new TareaAsyncTask.AsyncResult() {
            PolylineOptions polylineOptions = new PolylineOptions();
            boolean err = false;

            @Override
            public void onPreExecute() {
                initCareer();
            }

            @Override
            public void doInBackground() {
                try {
                    ArrayList<LatLng> coor = DataBaseManager.getAllCoordinates();
                    // With no stored coordinates the options get no points, and the added polyline
                    // draws nothing.
                    if (!coor.isEmpty()) {
                        // The first segment joins the saved begin point to the first stored
                        // coordinate.
                        polylineOptions.add(preferencesTaxiMetro.getLatLngBegin(), coor.get(0)).width(12).color(getResources().getColor(R.color.line_route)).geodesic(true).visible(true);
                        // PolylineOptions.add appends points, so the list becomes begin, c0, c0,
                        // c1, c1, c2 and so on; repeated points draw the same line. With three
                        // coordinates the loop adds the pairs (c0,c1) and (c1,c2).
                        for (int x = 0; x < coor.size(); x++) {
                            if (x + 1 <= coor.size() - 1) {
                                polylineOptions.add(coor.get(x), coor.get(x + 1)).width(12).color(getResources().getColor(R.color.line_route)).geodesic(true).visible(true);
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    Crashlytics.log("Cuando se intenta abrir el mapa, hay un punto donde hay problema para cargar los datos");
                    Crashlytics.logException(e);
                    err = true;
                }
            }

            @Override
            public void onPostExecute() {

                if (err) {
                    Toast.makeText(MapActivity.this, "Error al intentar cargar el mapa, intente de nuevo.", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // The polyline is added in onPostExecute, not in the background step.
                    googleMap.addPolyline(polylineOptions);
                }
            }
        }).execute();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures turn off follow mode, so the app's own camera animations do not
        // disable it.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            isGps = false;
            preferencesTaxiMetro.setGPS(isGps);
            gps.setVisibility(View.VISIBLE);
        }

    }

    private void addPolyline(LatLng init, LatLng end) {
        if (googleMap != null) {
            // Uses the same width, colour and geodesic style as the route built in drawPath, so
            // live segments match the redrawn route.
            googleMap.addPolyline(new PolylineOptions().add(init, end).width(12).color(getResources().getColor(R.color.line_route)).geodesic(true).visible(true));
        }
    }

    /**
     * Asks for confirmation before ending the trip; cancel leaves everything unchanged.
     */
    public void finishCareer() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_finish_title)
                .setMessage(R.string.dialog_finish_description)
                .setPositiveButton(R.string.button_finish, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Ending the trip removes the keep-screen-on flag that startTrip set.
                        MapActivity.this.getWindow().clearFlags(FLAG_KEEP_SCREEN_ON);
                        BaseActivityInterstitialAdMob.showInterstitial();
                        sharedFalse();
                        // The summary reads the duration and distance labels before initValues
                        // resets them to zero, so this order must be kept.
                        showFinalDialog(preferencesTaxiMetro.getSpeedAveg(), preferencesTaxiMetro.getSpeedMax(), duration.getText().toString(), distance.getText().toString());
                        // initValues also stops CareerService.
                        initValues();

                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing.
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    @Override
    public void onCheckFriend(boolean isShared) {
        // Opens the share dialog when isShared is true, otherwise the friends dialog.
        if (isShared) {
            dialogShared();
        } else {
            dialogFriends();
        }
    }

    @Override
    public void onCancel() {
        // Closes the progress shown while the friend lookup was pending.
        closeProgress();
    }

    @Override
    public void onFriend(Friend friend) {
        // Called once for each friend requested in onFriendList; contains prevents a friend from
        // being added twice when it is delivered again.
        if (!friends.contains(friend)) {
            friends.add(friend);
            FirebaseManager.changesUserByUID(friend.getKey());
        }
        // Once the loaded count reaches totalFriends, the dialog opens; with a total of 3, the
        // third distinct friend triggers it. friendsToCancel selects the unshare dialog instead of
        // the share dialog.
        if (friends.size() >= totalFriends) {
            if (friendsToCancel) {
                dialogNotShared();
                closeProgress();
            } else {
                dialogShared();
                closeProgress();
            }
        }
    }

    @Override
    public void onFriendList(DataSnapshot dataSnapshot) {
        // Starts a fresh list and requests each friend by key; each answer arrives in onFriend.
        // With no friends, the friends dialog opens immediately.
        friends = new ArrayList<>();
        totalFriends = dataSnapshot.getChildrenCount();
        if (totalFriends > 0) {
            for (DataSnapshot data : dataSnapshot.getChildren()) {
                FirebaseManager.getUserByUID(data.getKey());
            }
        } else {
            dialogFriends();
            closeProgress();
        }
    }

    @Override
    public void onDeleteFriend() {

    }

    @Override
    public void onBackPressed() {
        // Returns both lists as JSON under the same extra names that onCreate reads, with result
        // code 8888.
        Gson gson = new Gson();
        setResult(8888,
                new Intent().putExtra("FRIENDS", gson.toJson(friends))
                        .putExtra("FRIENDS_NOTIFICATIONS", gson.toJson(friendsReceiveNotifications)));
        super.onBackPressed();
    }

    public void dialogShared() {
        // Only one share dialog exists at a time; it is rebuilt on every open after being
        // dismissed or cancelled.
        if (dialogShared == null) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_friends_select, null);
            mFriendList = view.findViewById(R.id.listFriends);
            // The adapter shows friends, and the keys of the selected friends collect in
            // adapter.users.
            adapter = new FriendSelectListAdapter(this, R.layout.item_friend_select, friends);
            mFriendList.setAdapter(adapter);
            final EditText note = view.findViewById(R.id.note);

            AlertDialog.Builder dialogSelect = new AlertDialog.Builder(this);
            dialogSelect.setTitle(R.string.dialog_share_location_title);
            dialogSelect.setMessage(R.string.dialog_share_location_description);
            dialogSelect.setView(view);
            dialogSelect.setCancelable(false);
            // The button needs a listener to appear; after show it is replaced with a view
            // listener, so OK does not close the dialog while no friend is selected.
            dialogSelect.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            dialogSelect.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clears the field so the next share attempt builds a new dialog.
                    dialogShared = null;
                }
            });
            dialogShared = dialogSelect.create();
            dialogShared.show();
            Button positive = dialogShared.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At least one friend must be selected; otherwise a toast asks for a selection
                    // and the dialog stays open.
                    if (!adapter.users.isEmpty()) {
                        // The notification list is rebuilt from the current selection, and each
                        // selected friend gets a push request for each non-empty Android or iOS
                        // token.
                        friendsReceiveNotifications.clear();
                        for (Friend friend : adapter.friends) {
                            if (adapter.users.contains(friend.getKey())) {
                                friend.setReceiveShare(true);
                                friendsReceiveNotifications.add(friend.getKey());
                                if (friend.getTokenDeviceAndroid() != null && !friend.getTokenDeviceAndroid().isEmpty()) {
                                    new BaseTaximetroActivity.SendNotificationRequest().execute(friend.getTokenDeviceAndroid(), getString(R.string.token_notification));
                                }
                                if (friend.getTokenDeviceiOS() != null && !friend.getTokenDeviceiOS().isEmpty())
                                    new BaseTaximetroActivity.SendNotificationRequest().execute(friend.getTokenDeviceiOS(), getString(R.string.token_notification));
                            } else {
                                friend.setReceiveShare(false);
                            }
                        }
                        // The selected keys are stored as JSON on the server and in preferences;
                        // dialogNotShared later reads them back to pre-mark friends.
                        String users = new Gson().toJson(adapter.users);
                        FirebaseManager.setSharedOnlyUsers(users);
                        PreferencesTaxiMetro.setUsersSharing(users);
                        // A note that is empty or only whitespace is stored as null.
                        if (!note.getText().toString().trim().isEmpty()) {
                            FirebaseManager.setSharedNote(note.getText().toString());
                        } else {
                            FirebaseManager.setSharedNote(null);
                        }
                        sharedTrue();
                        dialogShared.dismiss();
                        dialogShared = null;
                    } else {
                        Toast.makeText(MapActivity.this, R.string.message_select_friend, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    public void dialogNotShared() {
        // Manages an active share: OK updates the friend selection, the neutral button stops
        // sharing, and cancel just closes the dialog.
        if (dialogNotShared == null) {
            final LayoutInflater inflater = LayoutInflater.from(this);
            View view = inflater.inflate(R.layout.dialog_friends_unselect, null);
            mFriendList = view.findViewById(R.id.listFriends);

            AlertDialog.Builder dialogNotSelect;
            // Without a friend list it cannot build the dialog, so it reloads the list with
            // friendsToCancel set, and onFriend calls back into this method.
            if (friends != null) {
                friendsToCancel = false;
                // Only on the first open, with no adapter yet, friends whose key appears in the
                // saved sharing string are marked as receiving the share.
                if (adapter == null && PreferencesTaxiMetro.getUsersSharing() != null) {
                    for (Friend friend : friends) {
                        if (PreferencesTaxiMetro.getUsersSharing().contains(friend.getKey())) {
                            friend.setReceiveShare(true);
                        }
                    }
                }
                adapter = new FriendSelectListAdapter(MapActivity.this, R.layout.item_friend_select, friends);
                mFriendList.setAdapter(adapter);
                closeProgress();
                dialogNotSelect = new AlertDialog.Builder(MapActivity.this);
                dialogNotSelect.setTitle(R.string.dialog_not_share_location_title);
                dialogNotSelect.setMessage(R.string.dialog_not_share_location_description);
                dialogNotSelect.setView(view);
                dialogNotSelect.setCancelable(false);
                // The button is given a real view listener after show, so the dialog closes only
                // where that listener dismisses it.
                dialogNotSelect.setPositiveButton(R.string.button_ok, null);
                dialogNotSelect.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogNotShared = null;
                    }
                });
                // Stop sharing clears both lists and the sharing state on the server and in
                // preferences.
                dialogNotSelect.setNeutralButton(R.string.button_not_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        friends.clear();
                        friendsReceiveNotifications.clear();
                        sharedFalse();
                        dialogNotShared.dismiss();
                        dialogNotShared = null;
                    }
                });
                dialogNotShared = dialogNotSelect.create();
                dialogNotShared.show();
                Button positive = dialogNotShared.getButton(AlertDialog.BUTTON_POSITIVE);
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a selection, only newly added friends are notified and the allowed
                        // users are updated; an empty selection stops sharing entirely.
                        if (!adapter.users.isEmpty()) {
                            for (Friend friend : adapter.friends) {
                                if (adapter.users.contains(friend.getKey())) {
                                    friend.setReceiveShare(true);
                                    if (!friendsReceiveNotifications.contains(friend.getKey())) {
                                        friendsReceiveNotifications.add(friend.getKey());
                                        if (friend.getTokenDeviceAndroid() != null && !friend.getTokenDeviceAndroid().isEmpty()) {
                                            new BaseTaximetroActivity.SendNotificationRequest().execute(friend.getTokenDeviceAndroid(), getString(R.string.token_notification));
                                        }
                                        if (friend.getTokenDeviceiOS() != null && !friend.getTokenDeviceiOS().isEmpty())
                                            new BaseTaximetroActivity.SendNotificationRequest().execute(friend.getTokenDeviceiOS(), getString(R.string.token_notification));
                                    }
                                } else {
                                    friend.setReceiveShare(false);
                                }
                            }
                            String users = new Gson().toJson(adapter.users);
                            FirebaseManager.setSharedOnlyUsers(users);
                        } else {
                            sharedFalse();
                        }
                        dialogNotShared.dismiss();
                        dialogNotShared = null;
                    }
                });
            } else {
                friendsToCancel = true;
                FirebaseManager.getListFriendsMap();
                dialogNotShared = null;
            }

        }
    }

    public void showFinalDialog(String speedAveg, String speedMax, String timeDialog, String distanceDialog) {
        // The summary dialog can be closed only with its accept label, because cancel and outside
        // touches are disabled.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.career_summary);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tvAccept = dialog.findViewById(R.id.tvAccept);
        tvAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final TextView speed_avg = dialog.findViewById(R.id.dialogSpeedAvg);
        final TextView speedmax = dialog.findViewById(R.id.dialogSpeedMax);
        final TextView time = dialog.findViewById(R.id.dialogTime);
        final TextView dist = dialog.findViewById(R.id.dialogDistance);

        // The speeds arrive as raw strings and the helper adds the unit name; time and distance
        // arrive already formatted from the labels.
        speed_avg.setText(PreferencesTaxiMetro.getTypeSpeedName(speedAveg, this));
        speedmax.setText(PreferencesTaxiMetro.getTypeSpeedName(speedMax, this));
        time.setText(timeDialog);
        dist.setText(distanceDialog);
    }

    public void sharedTrue() {
        // Marks sharing on in FirebaseManager and preferences; the menu is updated only after it
        // has been created.
        FirebaseManager.setSharedUser(true);
        preferencesTaxiMetro.setSharedRace(true);
        if (menuShare != null) {
            menuShare.setChecked(true);
            menuShare.setIcon(R.drawable.ic_compartir_on);
        }
    }

    public void sharedFalse() {
        // Also clears the list of allowed users on the server.
        FirebaseManager.setSharedUser(false);
        FirebaseManager.setSharedOnlyUsers(null);
        preferencesTaxiMetro.setSharedRace(false);
        if (menuShare != null) {
            menuShare.setChecked(false);
            menuShare.setIcon(R.drawable.ic_compartir_off);
        }
    }

    @Override
    public void onDestroy() {
        // The static listener fields and the local receiver would otherwise keep this destroyed
        // activity reachable and call back into it.
        FirebaseManager.friendsMapListener = null;
        FirebaseManager.friendListener = null;
        FirebaseManager.checkFriendListener = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        // Forwards onDestroy to the MapView, matching the onCreate forwarded earlier.
        mapView.onDestroy();
        super.onDestroy();
    }

    private void updateCameraBearing(float bearing) {
        // Does nothing until the map is ready and a position is known; otherwise it centers on
        // currentLatLng at zoom 17 with the given bearing.
        if (googleMap == null || currentLatLng == null) return;
        CameraPosition camPos = CameraPosition
                .builder()
                .target(currentLatLng)
                .bearing(bearing)
                .zoom(17f)
                .build();
        googleMap.animateCamera(
                CameraUpdateFactory
                        .newCameraPosition(camPos)
        );
    }
//endregion
}
