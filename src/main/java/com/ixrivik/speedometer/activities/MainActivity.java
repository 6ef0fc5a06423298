/*
 * Runs the main speedometer screen: live speed on a text readout, a gauge and a scrolling chart,
 * plus distance, duration, altitude, heading, coordinates, battery and calories. Readings arrive
 * as local broadcasts under the action custom-event-name, whose int extra code picks the field to
 * update, and as EventBus events for unit changes, screen-on changes, coordinate uploads and trip
 * end. A trip starts when two nearby GPS fixes agree; that launches CareerService and sets the
 * career flag in PreferencesTaxiMetro, which lets a recreated screen restore its figures. Location
 * sharing reaches FirebaseManager through its static listener fields, which point back here while
 * share dialogs are built.
 */
package com.ixrivik.speedometer.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import base.BaseActivityInterstitialAdMob;

import com.crashlytics.android.Crashlytics;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixrivik.speedometer.R;
import com.ixdavio.activities.BaseTaximetroActivity;
import com.ixdavio.adapters.FriendSelectListAdapter;
import com.ixdavio.bus.ChangeTypeSpeedEvent;
import com.ixdavio.bus.KeepScreenOnEvent;
import com.ixdavio.bus.SendCoordinateServerEvent;
import com.ixdavio.bus.TerminateCareerEvent;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.db.FirebaseManagerCheckFriendListener;
import com.ixdavio.db.FirebaseManagerFriendListener;
import com.ixdavio.db.FirebaseManagerFriendsMapListener;
import com.ixdavio.helpers.InternetAsyncTask;
import com.ixdavio.helpers.LocationUtil;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.TaximetroConstants;
import com.ixdavio.objects.Friend;
import com.ixdavio.services.BatteryListener;
import com.ixdavio.services.BatteryReceiver;
import com.ixdavio.services.CareerService;
import com.ixdavio.services.CurrentDateListener;
import com.ixdavio.services.CurrentDateRunner;
import com.ixdavio.views.CompassView;
import com.ixdavio.views.GaugeView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import util.AuthManager;
import util.Utils;

/**
 * Besides the activity lifecycle, it is the FirebaseManager target for three friend callbacks
 * (friend check, single friend and friend list). It is also the click handler for the start and
 * stop buttons, which both go through onClick.
 */
public class MainActivity extends BaseActivity implements
        FirebaseManagerCheckFriendListener, FirebaseManagerFriendListener, FirebaseManagerFriendsMapListener, View.OnClickListener{

    private static final String TAG = "MainActivity";
    /**
     * Request code for the GPS settings screen; onActivityResult rechecks GPS when a result with
     * this code returns.
     */
    public final static int GPS_RESULT = 8001;

    private TextView currentSpeed;
    private TextView speedMax;
    private TextView speedAverage;
    private TextView speedLimitView;
    private TextView distance;
    private TextView altitude;
    private TextView duration;
    private TextView degrees;
    private TextView currentDate;
    private TextView coordinates;
    private TextView typeSpeed;
    private ImageButton transportButton;
    private ImageButton shareFriendsButton;
    private ImageButton mapButton;
    private ImageButton menu;
    private GaugeView gaugeView;
    private LineChart chartSpeed;
    private LineChart chartAltitude;
    private View wrapperCalories;
    private TextView caloriesView;
    private CompassView compassView;

    private DrawerLayout drawer;
    private NavigationView navigationView;
    private View bottomSheet;
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * The open share dialog, or null when none is shown. dialogShared builds a new one only while
     * this is null, and each button that closes it sets it back to null so a later tap can reopen
     * it.
     */
    public AlertDialog dialogShared;
    /**
     * Same role for the stop-sharing dialog; dialogNotShared builds a new one only while this is
     * null.
     */
    private AlertDialog dialogNotShared;
    private ListView mFriendList;
    /**
     * In-memory copy of the career flag kept in PreferencesTaxiMetro. onDestroy reads it to decide
     * whether the broadcast receiver, the EventBus subscription and the location connection are
     * released.
     */
    private boolean isCareer;
    /**
     * Store for settings and trip values; the handlers here read units, transport and trip flags
     * from it each time instead of caching them.
     */
    private PreferencesTaxiMetro preferencesTaxiMetro;
    /**
     * Created by initBroadcast and registered in onResume; null until one of them runs.
     */
    private BroadcastReceiver broadcastReceiver;
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;
    /**
     * Last known position, set by broadcast code 3 or by the fix that starts a trip; startTrip
     * stores it as the trip's starting point.
     */
    private LatLng currentLatLng;

    private ImageButton start;
    private ImageButton stop;
    private ConstraintLayout constraintLayout;
    private ProgressBar progressBattery;
    private TextView currentBattery;
    private BatteryReceiver receiverBattery;
    /**
     * Time in milliseconds of the last back press that showed the exit hint. Because it starts at
     * 0, the first press always shows the hint.
     */
    private long lastPress;
    /**
     * Weight prompt opened by addWeightProfile. Nothing here sets it back to null, so the calories
     * broadcast opens that prompt at most once per activity instance.
     */
    private AlertDialog alertWeight;

    // User
    private TextView txtEmail;
    private TextView txtUsername;
    private CircleImageView imgUser;

    // Friend
    private boolean checkDistance;
    /**
     * Child count of the last friend-list snapshot; onFriend compares the collected list with it
     * to know when every requested friend has arrived.
     */
    private long totalFriends;
    /**
     * Set when the stop-sharing dialog had to fetch friends first, so the last onFriend opens that
     * dialog instead of the share dialog.
     */
    private boolean friendsToCancel = false;

    /**
     * First of the two GPS fixes compared before a trip starts; null until the first fix arrives
     * after start is pressed.
     */
    private Location location1;
    /**
     * Second fix; null until one arrives, and reset to null whenever it lies too far from the
     * first.
     */
    private Location location2;
    /**
     * Friends collected from FirebaseManager callbacks or returned by the map screen; null until
     * the first friend list is loaded.
     */
    public List<Friend> friends;
    /**
     * Adapter whose users field holds the keys of the friends ticked in the share dialogs.
     */
    public FriendSelectListAdapter adapter;
    /**
     * Keys of friends who were sent a sharing notification. The stop-sharing dialog does not
     * notify anyone already listed, and the list goes to the map screen and back as JSON.
     */
    public List<String> friendsReceiveNotifications = new ArrayList<>();

    /**
     * Builds the screen in one pass: it wires views and listeners, reapplies the stored transport,
     * limit and trip figures, checks GPS, then sets up the profile header and the sign-out
     * watcher. Order matters where views are read. initChart needs both chart fields assigned, and
     * initValues and init use the start, stop and text views found earlier in this method.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setVersion(38, "1.2.21");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // EventBus throws when the same object registers twice, so registration is guarded.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);

        // Request location permission on Android 6.0 or above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only API 23 and later grant this permission at run time; the answer comes back
            // through onRequestPermissionsResult.
            int permissionCheck = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 456);
            }
        }

        // GPS + Common Options
        // --------------------------

        drawer = findViewById(R.id.drawer_layout);
        // The drawer button only opens the drawer; item selection and onBackPressed close it.
        menu = findViewById(R.id.menuDrawer);
        menu.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                drawer.openDrawer(GravityCompat.START);
            }
        });

        chartSpeed = findViewById(R.id.chartSpeed);
        chartAltitude = findViewById(R.id.chartAltitude);
        wrapperCalories = findViewById(R.id.wrapperCalories);
        caloriesView = findViewById(R.id.calories);
        // Both chart fields must be assigned before either initChart call, because initChart tells
        // the charts apart by comparing its argument with chartSpeed and chartAltitude.
        initChart(chartSpeed);
        initChart(chartAltitude);

        // Menu
        navigationView = findViewById(R.id.nav_view);
        // Every item except home closes the drawer and opens another screen with its own check
        // cleared, so home stays the highlighted item; onResume checks home again as well.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener(){
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.nav_friends: {
                        item.setChecked(false);
                        drawer.closeDrawer(GravityCompat.START);
                        startActivity(new Intent(MainActivity.this, FriendsActivity.class));
                        break;
                    }
                    case R.id.nav_history: {
                        item.setChecked(false);
                        drawer.closeDrawer(GravityCompat.START);
                        startActivity(new Intent(MainActivity.this, HistoryActivity.class));
                        break;
                    }
                    case R.id.nav_feedback: {
                            item.setChecked(false);
                        drawer.closeDrawer(GravityCompat.START);
                        // Feedback goes through a chooser wrapped around the email intent built by
                        // Utils.sendEmail, passed an empty second argument.
                        startActivity(Intent.createChooser(Utils.sendEmail(getApplicationContext(), ""),
                                getString(R.string.send_email_using)));
                            break;
                    }
                    case R.id.nav_about: {
                        item.setChecked(false);
                        drawer.closeDrawer(GravityCompat.START);
                        startActivity(new Intent(MainActivity.this, AboutUs.class));
                        break;
                    }
                    case R.id.nav_home:{
                        item.setChecked(true);
                        drawer.closeDrawer(GravityCompat.START);
                        break;
                    }
                    case R.id.nav_settings:{
                        item.setChecked(false);
                        drawer.closeDrawer(GravityCompat.START);
                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        break;
                    }
                }

                // Returning false tells NavigationView not to mark the tapped item as selected,
                // which leaves the checked state to the setChecked calls above.
                return false;
            }
        });
        preferencesTaxiMetro = new PreferencesTaxiMetro(this);

        compassView = findViewById(R.id.compassView);
        currentSpeed = findViewById(R.id.currentSpeed);
        degrees = findViewById(R.id.degrees);

        // The digital font comes from the app assets and is applied only to the large
        // current-speed readout.
        Typeface myCustomFont = Typeface.createFromAsset(getAssets(), "fonts/digital.ttf");
        currentSpeed.setTypeface(myCustomFont);

        typeSpeed = findViewById(R.id.typeSpeed);

        gaugeView = findViewById(R.id.gaugeView);

        // Send data user to crashlytics
        if (preferencesTaxiMetro.isAuthenticated()) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Crashlytics.setUserIdentifier(sharedPreferences.getString("firebaseUserId", ""));
            Crashlytics.setUserEmail(sharedPreferences.getString("email", ""));
            Crashlytics.setUserName(sharedPreferences.getString("name", ""));
        }

        currentDate = findViewById(R.id.currentDate);
        // CurrentDateRunner runs on its own thread and calls onWork; doWork moves back to the UI
        // thread to refresh the clock text.
        CurrentDateRunner currentDateRunner = new CurrentDateRunner();
        currentDateRunner.listener = new CurrentDateListener() {
            @Override
            public void onWork() {
                doWork();
            }
        };

        Thread mRunner = new Thread(currentDateRunner);
        mRunner.start();

        speedAverage = findViewById(R.id.speedAverage);
        duration = findViewById(R.id.duration);
        speedMax = findViewById(R.id.speedMax);
        distance = findViewById(R.id.distance);
        altitude = findViewById(R.id.altitude);
        coordinates = findViewById(R.id.coordinates);

        transportButton = findViewById(R.id.transport);
        // The picker lists five entries. The tapped index 0 to 4 selects car, moto, bike, run or
        // skating, stores it, swaps the button icon and shows the calories box only for bike, run
        // and skating. Cancel only closes the picker.
        transportButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle(R.string.select_type_transport);

            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.select_dialog_item);
            adapter.add(getString(R.string.car));
            adapter.add(getString(R.string.moto));
            adapter.add(getString(R.string.bike));
            adapter.add(getString(R.string.run));
            adapter.add(getString(R.string.skating));

            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0: {
                            preferencesTaxiMetro.setTypeTransport(TaximetroConstants.CAR);
                            transportButton.setImageResource(R.drawable.ic_car);
                            wrapperCalories.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case 1: {
                            preferencesTaxiMetro.setTypeTransport(TaximetroConstants.MOTO);
                            transportButton.setImageResource(R.drawable.ic_moto);
                            wrapperCalories.setVisibility(View.INVISIBLE);
                            break;
                        }
                        case 2: {
                            preferencesTaxiMetro.setTypeTransport(TaximetroConstants.BIKE);
                            transportButton.setImageResource(R.drawable.ic_bike);
                            wrapperCalories.setVisibility(View.VISIBLE);
                            break;
                        }
                        case 3: {
                            preferencesTaxiMetro.setTypeTransport(TaximetroConstants.RUN);
                            transportButton.setImageResource(R.drawable.ic_trotting);
                            wrapperCalories.setVisibility(View.VISIBLE);
                            break;
                        }
                        case 4: {
                            preferencesTaxiMetro.setTypeTransport(TaximetroConstants.SKATING);
                            transportButton.setImageResource(R.drawable.ic_skating);
                            wrapperCalories.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            });
            builder.show();
        }
        });

        // Check preferences actives
        int transport = preferencesTaxiMetro.getTypeTransport();
        // Restores the icon and calories box from the stored transport code; a code outside these
        // five cases leaves the layout defaults untouched.
        switch (transport) {
            case 1: {
                transportButton.setImageResource(R.drawable.ic_car);
                wrapperCalories.setVisibility(View.INVISIBLE);
                break;
            }
            case 5: {
                transportButton.setImageResource(R.drawable.ic_moto);
                wrapperCalories.setVisibility(View.INVISIBLE);
                break;
            }
            case 2: {
                transportButton.setImageResource(R.drawable.ic_bike);
                wrapperCalories.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                transportButton.setImageResource(R.drawable.ic_trotting);
                wrapperCalories.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                transportButton.setImageResource(R.drawable.ic_skating);
                wrapperCalories.setVisibility(View.VISIBLE);
                break;
            }
        }

        // The gauge starts at zero until a speed broadcast arrives.
        gaugeView.setTargetValue(0);

        speedLimitView = findViewById(R.id.speedLimit);
        // Tapping the limit opens speedLimitDialog. The stored limit string is shown as it is, and
        // the speed broadcast turns the readout red above it.
        speedLimitView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                speedLimitDialog();
            }
        });

        speedLimitView.setText(preferencesTaxiMetro.getMaxSpeedLimit());

        shareFriendsButton = findViewById(R.id.shareFriends);
        // Sharing is offered only during a trip. The button stays disabled until the connectivity
        // check answers, so repeated taps cannot start parallel checks. When online and signed in,
        // an active share opens the stop-sharing dialog; otherwise this activity becomes
        // FirebaseManager's listener and the friend list is requested, which leads to onFriendList
        // and onFriend. Offline or signed out, the progress indicator closes and a message or the
        // sign-in dialog appears.
        shareFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferencesTaxiMetro.isCareer()) {
                    shareFriendsButton.setEnabled(false);
                    openProgress();
                    InternetAsyncTask.newInstance(MainActivity.this, new InternetAsyncTask.AsyncResult() {
                        @Override
                        public void onResult(boolean connect) {
                            shareFriendsButton.setEnabled(true);
                            if (connect) {
                                if (preferencesTaxiMetro.isAuthenticated()) {
                                    if (preferencesTaxiMetro.isSharedRace()) {
                                        dialogNotShared();
                                    } else {
                                        // These static fields are how FirebaseManager calls back
                                        // into this activity; sharedFalse sets all three back to
                                        // null.
                                        FirebaseManager.friendsMapListener = MainActivity.this;
                                        FirebaseManager.friendListener = MainActivity.this;
                                        FirebaseManager.checkFriendListener = MainActivity.this;
                                        FirebaseManager.getListFriendsMap();
                                    }
                                } else {
                                    closeProgress();
                                    dialogSignIn();
                                }
                            } else {
                                closeProgress();
                                Toast.makeText(MainActivity.this, R.string.message_check_internet, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).execute();
                } else {
                    Toast.makeText(MainActivity.this, R.string.message_sharing_without_career_active, Toast.LENGTH_SHORT).show();
                }
            }
        });

        mapButton = findViewById(R.id.maps);
        // The map screen gets the current distance, duration and altitude texts plus both friend
        // lists as Gson JSON. It is started with request code 8888, and onActivityResult reads the
        // lists back from its result.
        mapButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            Gson gson = new Gson();
            startActivityForResult(new Intent(MainActivity.this, MapActivity.class).putExtra("DISTANCE_MAP", distance.getText().toString())
                    .putExtra("DURATION_MAP", duration.getText().toString())
                    .putExtra("ALTITUDE_MAP", altitude.getText().toString())
                    .putExtra("FRIENDS", gson.toJson(friends))
                    .putExtra("FRIENDS_NOTIFICATIONS", gson.toJson(friendsReceiveNotifications)), 8888);
        }
        });

        start = findViewById(R.id.start);
        stop = findViewById(R.id.stop);
        // Start and stop share the activity's own onClick.
        start.setOnClickListener(this);
        stop.setOnClickListener(this);

        // Bottom Sheet
        // --------------------------------------------------------
        constraintLayout = findViewById(R.id.constraintLayout);
        // The sheet cannot be hidden. Its peek height starts at 0 and is set to the constraint
        // layout's height minus 50 px in a posted runnable, because the layout has no measured
        // height until its first layout pass has run.
        bottomSheet = findViewById(R.id.bottomSheetMap);
        if (bottomSheet != null) {
            bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setPeekHeight(0);

            constraintLayout.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheetBehavior.setPeekHeight(constraintLayout.getHeight()-50);
                }
            });
        }

        // Progress Bar Battery
        // --------------------------------------------------------
        progressBattery = findViewById(R.id.progressBattery);
        // Rotating the bar by 180 degrees makes it fill from the opposite end.
        progressBattery.setRotation(180);
        currentBattery = findViewById(R.id.currentBattery);

        receiverBattery = new BatteryReceiver();
        receiverBattery.listener = new BatteryListener() {
            @Override
            public void onLevelBattery(int levelBattery) {
                updateProgressBattery(levelBattery);
            }
        };
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering hands the receiver the
        // current battery state right away and then each change after it. The level it reports
        // goes to updateProgressBattery. onDestroy unregisters this receiver unconditionally.
        registerReceiver(receiverBattery, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // setMin exists only from API 26; earlier versions keep the ProgressBar default minimum of
        // 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            progressBattery.setMin(0);
        }
        progressBattery.setMax(100);

        LocationUtil.getInstance(this);

        // A career flag without a running service is stale
        if (!isMyServiceRunning(CareerService.class)) {
            preferencesTaxiMetro.setCareer(false);
        }

        // Check is init or restart career
        if (!preferencesTaxiMetro.isCareer()) {
            initValues();
        } else {
            speedMax.setText(PreferencesTaxiMetro.getTypeSpeedName(preferencesTaxiMetro.getSpeedMax(), this));
            speedAverage.setText(PreferencesTaxiMetro.getTypeSpeedName(preferencesTaxiMetro.getSpeedAveg(), this));
            distance.setText(PreferencesTaxiMetro.getTypeDistanceName(preferencesTaxiMetro.getDistanceCurrent(), this));
            altitude.setText(preferencesTaxiMetro.getAltitude()+" m");
            duration.setText(preferencesTaxiMetro.getTime());

            if (preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.BIKE || preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.RUN
                    || preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.SKATING) {
                caloriesView.setText(preferencesTaxiMetro.getCalories()+" Kcal");
                wrapperCalories.setVisibility(View.VISIBLE);
            } else {
                wrapperCalories.setVisibility(View.INVISIBLE);
            }
        }

        LinearLayout lytFrgMain = findViewById(R.id.lytFrgMain);
        loadAd(lytFrgMain);

        // Check GPS
        if (com.ixdavio.helpers.Utils.checkGps(this)) {
            init();
        } else {
            buildAlertMessageNoGps();
        }

        // Menu Header
        // ----------------------------------------------------
        LinearLayout header = (LinearLayout) navigationView.getHeaderView(0);
        header.setBackgroundResource(R.drawable.material_background);

        imgUser = header.findViewById(R.id.circle_image);
        txtUsername = header.findViewById(R.id.username);
        txtEmail = header.findViewById(R.id.email);
        header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!preferencesTaxiMetro.isAuthenticated()) {
                    signIn();
                } else {
                    startActivity(new Intent(MainActivity.this, NewProfileActivity.class));
                }
            }
        });

        checkToken();//Load information user
        if (validateDateVersion(false)) {
            setupRemoteConfig(false);
            fetchRemoteConfig(false);
        }
        auth = FirebaseAuth.getInstance();
        // Acts when Firebase reports no signed-in user while local preferences still say signed in
        // and no trip is running. The three provider flags are copied into locals before
        // editor.clear() wipes default preferences, because the logout choice made after the
        // connectivity check still needs them. Stored coordinates and history are deleted first.
        // When online, the provider that was used is logged out, and the header is refreshed
        // either way.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() == null) {
                    if (preferencesTaxiMetro.isAuthenticated()) {

                        if (!preferencesTaxiMetro.isCareer()) {

                            AuthManager.getInstance(MainActivity.this);
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            final boolean isAuthenticatedFB = sharedPreferences.getBoolean("isAuthenticatedFB", false);
                            final boolean isAuthenticatedGPlus = sharedPreferences.getBoolean("isAuthenticatedGPlus", false);
                            final boolean isAuthenticatedFirebase = sharedPreferences.getBoolean("isAuthenticatedFirebase", false);

                            // Delete context DB
                            DataBaseManager.deleteCoordinates();
                            DataBaseManager.deleteAllHistory();

                            editor.clear();
                            editor.apply();

                            InternetAsyncTask.newInstance(MainActivity.this, new InternetAsyncTask.AsyncResult() {
                                @Override
                                public void onResult(boolean connect) {
                                    if (connect) {
                                        if (isAuthenticatedGPlus) {
                                            AuthManager.logOutGoogle();
                                        } else if (isAuthenticatedFB) {
                                            AuthManager.logOutFB();
                                        } else if (isAuthenticatedFirebase) {
                                            AuthManager.logOut();
                                        }
                                    }
                                    configureProfile();
                                }
                            }).execute();
                        }
                    }
                }
            }
        };
    }

    /**
     * Opens an editor for the speed limit. Its title carries the current unit (kph by default, mph
     * or knots when chosen), and it is prefilled with the stored value with the cursor at the end.
     * An empty entry is stored and shown as "0"; other text is stored unchanged. initBroadcast
     * later parses it after turning a comma into a dot, so "80,5" is compared as 80.5.
     */
    void speedLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

        String speedUnit = getString(R.string.kph);
        if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
            speedUnit = getString(R.string.mph);
        } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
            speedUnit = getString(R.string.knot);
        }

        builder.setTitle(getString(R.string.dialog_limit_speed, speedUnit));

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.dialog_limit_speed, null);

        final EditText speedLimitEditText = view.findViewById(R.id.speedLimitEditText);
        speedLimitEditText.setText(preferencesTaxiMetro.getMaxSpeedLimit());
        speedLimitEditText.setSelection(speedLimitEditText.getText().length());

        builder.setView(view);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Create dialog
        builder.setPositiveButton(R.string.button_ok, null);

        final AlertDialog alertLimit = builder.create();
        // The soft keyboard is asked to appear as soon as the dialog opens.
        alertLimit.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertLimit.show();

        // The OK listener is attached to the button after show(), replacing the builder's default
        // handler, which would dismiss the dialog on its own; here each branch calls dismiss
        // itself.
        Button alertPositiveButton = alertLimit.getButton(AlertDialog.BUTTON_POSITIVE);
        alertPositiveButton.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("StaticFieldLeak")
            @Override
            public void onClick(View v) {
                if (speedLimitEditText.getText().toString().equals("")) {
                    preferencesTaxiMetro.setMaxSpeedLimit("0");
                    speedLimitView.setText("0");
                    alertLimit.dismiss();
                } else {
                    preferencesTaxiMetro.setMaxSpeedLimit(speedLimitEditText.getText().toString());
                    speedLimitView.setText(speedLimitEditText.getText().toString());
                    alertLimit.dismiss();
                }
            }
        });
    }

    /**
     * Fills the drawer header. Signed-in users get the stored picture or a default one, plus name
     * and email from default preferences, with the guest label as the fallback name. Guests get
     * the default picture, the guest label and an empty email.
     */
    private void configureProfile() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferencesTaxiMetro.isAuthenticated()) {
            if (preferencesTaxiMetro.getImageUser() != null) {
                imgUser.setImageBitmap(preferencesTaxiMetro.getImageUser());
            } else {
                imgUser.setImageResource(R.drawable.usuario);
            }
            txtUsername.setText(sharedPreferences.getString("name", getString(R.string.preferences_guest)));
            txtEmail.setText(sharedPreferences.getString("email", ""));
        } else {
            imgUser.setImageResource(R.drawable.usuario);
            txtUsername.setText(R.string.preferences_guest);
            txtEmail.setText("");
        }
    }

    /**
     * Puts everything into the no-trip state. It clears the shared users list, stops CareerService
     * if it runs, removes notifications, shows start instead of stop, ends sharing, zeroes every
     * readout and both charts, and writes time unit 0, career false and distance "0.00" to
     * preferences. finishCareer and broadcast code 10 call it, and onCreate calls it when no trip
     * is active.
     */
    private void initValues() {

        PreferencesTaxiMetro.setUsersSharing(null);
        isCareer = false;
        if (isMyServiceRunning(CareerService.class)) {
            stopService(new Intent(MainActivity.this, CareerService.class));
        }
        removeAllNotification();

        start.setVisibility(View.VISIBLE);
        stop.setVisibility(View.GONE);

        // Shared user
        sharedFalse();

        duration.setText("0 h 0 m");

        String speedUnit = getString(R.string.kph);
        if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
            speedUnit = getString(R.string.mph);
        } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
            speedUnit = getString(R.string.knot);
        }
        typeSpeed.setText(speedUnit);

        currentSpeed.setText(String.valueOf(0));
        currentSpeed.setTextColor(Color.BLACK);

        speedMax.setText(PreferencesTaxiMetro.getTypeSpeedName("0", this));
        speedAverage.setText(PreferencesTaxiMetro.getTypeSpeedName("0", this));
        distance.setText(PreferencesTaxiMetro.getTypeDistanceName("0", this));
        altitude.setText("0 m");
        gaugeView.setTargetValue(0);
        degrees.setText("0 º");
        compassView.setDegrees(0);

        preferencesTaxiMetro.setTimeUnitCurrent(0);
        preferencesTaxiMetro.setCareer(isCareer);
        preferencesTaxiMetro.setDistanceCurrent("0.00");

        // Each chart gets an empty LineData, so the next addSpeed or addAltitude finds data but no
        // set and creates a fresh set starting at x = 0.
        chartSpeed.setData(new LineData());
        chartSpeed.notifyDataSetChanged();
        chartSpeed.invalidate();

        chartAltitude.setData(new LineData());
        chartAltitude.notifyDataSetChanged();
        chartAltitude.invalidate();

        if (preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.BIKE || preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.RUN
                || preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.SKATING) {
            caloriesView.setText("0 Kcal");
            wrapperCalories.setVisibility(View.VISIBLE);
        } else {
            wrapperCalories.setVisibility(View.INVISIBLE);
        }

        // The gauge range reset is posted to the gauge's message queue instead of running inline.
        // If the first setRange call throws IllegalArgumentException, the same call is made once
        // more inside the handler; a second throw is not caught.
        gaugeView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
                        gaugeView.setRangeMPH(0);
                    } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
                        gaugeView.setRangeKNOT(0);
                    } else {
                        gaugeView.setRangeKPH(0);
                    }
                } catch (IllegalArgumentException e) {
                    if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
                        gaugeView.setRangeMPH(0);
                    } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
                        gaugeView.setRangeKNOT(0);
                    } else {
                        gaugeView.setRangeKPH(0);
                    }
                }

                gaugeView.requestLayout();
                gaugeView.invalidate();
            }
        });
    }

    /**
     * Prepares the screen once GPS is confirmed. It checks permissions only when no trip service
     * is running, copies the career flag into the GPS flag, reapplies the sharing state from
     * preferences, creates the broadcast receiver (onResume registers it) and reloads both charts
     * from the database.
     */
    public void init() {

        if (!isMyServiceRunning(CareerService.class)) {
            checkPermissions();
        }

        isCareer = preferencesTaxiMetro.isCareer();
        preferencesTaxiMetro.setGPS(isCareer);
        // sharedTrue sends the shared state to FirebaseManager again. sharedFalse also detaches
        // the three FirebaseManager listeners and clears the share list.
        if (!preferencesTaxiMetro.isSharedRace())
            sharedFalse();
        else
            sharedTrue();


        initBroadcast();

        loadSpeedChart();
        loadAltitudeChart();

        // Without a trip this repeats initValues; a running trip keeps the duration onCreate
        // restored.
        if (!isCareer)
            duration.setText("0 h 0 m");
    }

    /**
     * Creates the receiver for trip updates but does not register it; onResume registers it for
     * custom-event-name. Each intent carries an int extra code, default 0, that selects one field.
     * Any other code changes nothing but the screen-on flag.
     */
    public void initBroadcast() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    int code = intent.getIntExtra("code", 0);
                    // Keep Screen On
                    if (PreferencesTaxiMetro.getKeepScreenPreference()) {
                        try {
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        } catch (NullPointerException e) {
                        }
                    }

                    switch (code) {
                        case 2: {
                            // Speed arrives in the extra speed, default 0.0, and is converted for
                            // display: multiplied by TaximetroConstants.MILLAS for mph, divided by
                            // TaximetroConstants.KNOTS for knots, unchanged otherwise. The
                            // converted value drives the gauge, the readout (47.6 shows as 48) and
                            // the chart. It turns the readout red when it exceeds the stored
                            // limit, which is parsed with a comma read as a decimal point.
                            double speed = intent.getDoubleExtra("speed", 0.0);

                            if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
                                double convertMph = speed * TaximetroConstants.MILLAS;
                                gaugeView.setTargetValue(convertMph);
                                currentSpeed.setText(String.valueOf(Math.round(convertMph)));

                                addSpeed(convertMph);

                                if (convertMph > Double.parseDouble(preferencesTaxiMetro.getMaxSpeedLimit().replace(",", "."))) {
                                    currentSpeed.setTextColor(Color.RED);
                                } else {
                                    currentSpeed.setTextColor(Color.BLACK);
                                }
                            } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
                                double convertKnot = speed / TaximetroConstants.KNOTS;
                                gaugeView.setTargetValue(convertKnot);
                                currentSpeed.setText(String.valueOf(Math.round(convertKnot)));

                                addSpeed(convertKnot);
                                if (convertKnot > Double.parseDouble(preferencesTaxiMetro.getMaxSpeedLimit().replace(",", "."))) {
                                    currentSpeed.setTextColor(Color.RED);
                                } else {
                                    currentSpeed.setTextColor(Color.BLACK);
                                }
                            } else {
                                addSpeed(speed);
                                gaugeView.setTargetValue(speed);
                                currentSpeed.setText(String.valueOf(Math.round(speed)));
                                if (speed > Double.parseDouble(preferencesTaxiMetro.getMaxSpeedLimit().replace(",", "."))) {
                                    currentSpeed.setTextColor(Color.RED);
                                } else {
                                    currentSpeed.setTextColor(Color.BLACK);
                                }
                            }
                            break;
                        }
                        case 3: {
                            // The location extra is a LatLng; both coordinates are shown with six
                            // decimals.
                            currentLatLng = intent.getParcelableExtra("location");
                            coordinates.setText("Lat. " + String.format("%.6f", currentLatLng.latitude)
                                    + "\nLng. " + String.format("%.6f", currentLatLng.longitude));
                            break;
                        }
                        case 8: {
                            // Distance arrives as a string, and getTypeDistanceName adds the
                            // user's distance unit.
                            String dst = intent.getStringExtra("distance");
                            distance.setText(PreferencesTaxiMetro.getTypeDistanceName(dst, MainActivity.this));
                            break;
                        }
                        case 10:
                            initValues();
                            break;
                        case 11: {
                            // Elapsed time is stored and shown as hours and minutes, so hour 1 and
                            // minutes 5 become "1 h 5 m". onCreate shows this stored text when a
                            // trip is restored.
                            int hour = intent.getIntExtra("hour", 0);
                            int minutes = intent.getIntExtra("minutes", 0);
                            int seconds = intent.getIntExtra("seconds", 0);

                            preferencesTaxiMetro.setTime(hour + " h " + minutes + " m");
                            duration.setText(hour + " h " + minutes + " m");
                            break;
                        }
                        case 12: {
                            // The average is formatted with Locale.US, so the decimal separator is
                            // a dot before getTypeSpeedName adds the unit; 7.456 becomes "7.46".
                            double speedAv = intent.getDoubleExtra("speedAverage", 0.0);
                            speedAverage.setText(PreferencesTaxiMetro.getTypeSpeedName(String.format(Locale.US, "%.2f", speedAv), MainActivity.this));
                            break;
                        }
                        case 13:
                            // Altitude is an int in metres; it is shown and appended to the
                            // altitude chart.
                            int altitudeInt = intent.getIntExtra("altitude", 0);
                            altitude.setText(String.valueOf(altitudeInt) + " m");

                            addAltitude(altitudeInt);

                            break;
                        case 14:
                            // The heading is shown with three decimals and also turns the compass
                            // view.
                            float degreesNumber = intent.getFloatExtra("compassDegrees", 0);
                            degrees.setText(String.format("%.3f", degreesNumber) + " º");

                            compassView.setDegrees(degreesNumber);
                            break;
                        case 15: {
                            // The maximum speed updates its label and rescales the gauge. The
                            // range gets the same MILLAS and KNOTS conversions as the current
                            // speed, posted to the gauge's queue.
                            double maxSpeedValue = intent.getDoubleExtra("maxSpeed", 0.0);
                            speedMax.setText(PreferencesTaxiMetro.getTypeSpeedName(String.format(Locale.US, "%.2f", maxSpeedValue), MainActivity.this));

                            gaugeView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
                                        gaugeView.setRangeMPH((float) maxSpeedValue * TaximetroConstants.MILLAS);
                                    } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
                                        gaugeView.setRangeKNOT((float) maxSpeedValue / TaximetroConstants.KNOTS);
                                    } else {
                                        gaugeView.setRangeKPH((float) maxSpeedValue);
                                    }

                                    gaugeView.requestLayout();
                                    gaugeView.invalidate();
                                }
                            });
                            break;
                        }
                        case 16: {
                             // Calories appear only for signed-in users with bike, run or skating
                             // selected. Without a stored weight the value is not shown, and the
                             // weight prompt opens only while alertWeight is still null; the box
                             // stays visible meanwhile. Other transports hide the box, and
                             // signed-out users see no change.
                             if (preferencesTaxiMetro.isAuthenticated()) {
                                if (preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.BIKE
                                        || preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.RUN
                                        || preferencesTaxiMetro.getTypeTransport() == TaximetroConstants.SKATING) {
                                    String calories = intent.getStringExtra("calories");
                                    if (preferencesTaxiMetro.getWeight() != null) {
                                        caloriesView.setText(calories + " Kcal");
                                    } else if (alertWeight == null){
                                        addWeightProfile();
                                    }
                                    wrapperCalories.setVisibility(View.VISIBLE);
                                } else {
                                    wrapperCalories.setVisibility(View.INVISIBLE);
                                }
                             }
                             break;
                        }
                    }
                }
            }
        };
    }

    // Start Service Career
    public void startTrip() {

        // Called from the accepted GPS fix. It applies the screen-on preference, drops the
        // location connection the start button opened, loads an interstitial ad, launches
        // CareerService and records the start state.
        if (PreferencesTaxiMetro.getKeepScreenPreference()) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (NullPointerException e) {
            }
        }

        // Disconnect GPS
        LocationUtil.disconnect();
        loadAdInterstitial(this);

        // The service is told the activity class through the MAIN_CLASS extra. From API 26 it is
        // launched with startForegroundService, which obliges the service to call startForeground
        // shortly after it starts.
        Intent serviceIntent = new Intent(this, CareerService.class);
        serviceIntent.putExtra("MAIN_CLASS", MainActivity.class.getName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }

        // Resets the stored maximum speed to "0", records the start date and currentLatLng as the
        // starting position, then sets the career and GPS flags in preferences.
        preferencesTaxiMetro.setSpeedMax("0");
        preferencesTaxiMetro.setInitDate();
        preferencesTaxiMetro.setLatLngBegin(currentLatLng);

        isCareer = true;
        preferencesTaxiMetro.setCareer(true);
        preferencesTaxiMetro.setGPS(true);

        // Stop replaces start until initValues swaps them back.
        start.setVisibility(View.GONE);
        stop.setVisibility(View.VISIBLE);
    }

    /**
     * Start needs GPS enabled, or the no-GPS alert is shown. With GPS on it connects LocationUtil
     * and waits for fixes. Stop asks for confirmation through finishCareer.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start: {

                if (LocationUtil.isGpsEnabled()) {

                    LocationUtil.connect(MainActivity.this, new LocationUtil.OnLocationListener() {
                       @Override
                       public void onLocationChanged(Location location) {
                           // Every fix shows a centering message and updates altitude, bearing,
                           // coordinates and speed before the start check runs.
                           Toast.makeText(MainActivity.this, R.string.message_centering_gps, Toast.LENGTH_SHORT).show();

                           double latitude = location.getLatitude();
                           double longitude = location.getLongitude();

                           int altitude = (int) location.getAltitude();
                           MainActivity.this.altitude.setText(String.valueOf(altitude) + " m");

                           int degrees = (int) location.getBearing();
                           compassView.setDegrees(degrees);
                           MainActivity.this.degrees.setText(String.valueOf(degrees) + " º");

                           coordinates.setText("Lat. " + String.format("%.6f", latitude)
                                   + "\nLng. " + String.format("%.6f", longitude));

                           // Start the trip once two consecutive fixes are within 30 m
                           if (location1 == null) {
                               location1 = location;
                           } else if (location2 == null) {
                               location2 = location;
                           }
                           // Trace: fix A fills location1 and fix B fills location2. If B is 12 m
                           // from A, the trip starts on this same callback. If it is 45 m away, B
                           // becomes location1 and location2 empties, so fix C is compared with B.
                           // A single fix has nothing to compare against, hence the location2
                           // check.
                           if (location2 != null) {
                               if (location1.distanceTo(location2) < 30.0f) {
                                   checkDistance = true;
                               } else {
                                   location1 = location2;
                                   location2 = null;
                               }
                           }
                           float speedMeterPerSecond = location.getSpeed();
                           // getSpeed is in metres per second; multiplying by 3600 and dividing by
                           // 1000 gives km/h, so 10 m/s shows 36. In this pre-trip callback the
                           // readout stays in km/h whatever unit is selected.
                           double speedKilometerPerHour = speedMeterPerSecond * 3600.0f / 1000.0f;
                           currentSpeed.setText(String.valueOf(Math.round(speedKilometerPerHour)));
                           currentSpeed.setTextColor(Color.BLACK);
                           gaugeView.setTargetValue(speedKilometerPerHour);
                           // Both fixes and the flag are cleared before startTrip, so a later
                           // press of start begins a fresh comparison. The accepted fix becomes
                           // the trip's starting position.
                           if (checkDistance) {
                               location1 = null;
                               location2 = null;
                               checkDistance = false;
                               currentLatLng = new LatLng(latitude, longitude);
                               startTrip();
                           }
                       }
                    });

                } else {

                    buildAlertMessageNoGps();
                }
            }
            break;
            case R.id.stop: {
                finishCareer();
            }
            break;
        }
    }

    @Subscribe
    public void onSendCoordinateServer(SendCoordinateServerEvent event) {
        FirebaseManager.setLocationUser(event.latitude,  event.longitude);
    }

    // Settings posts before the preference is written, so this runs after it on the main thread.
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onKeepScreenOnEvent(KeepScreenOnEvent event) {
        if (PreferencesTaxiMetro.getKeepScreenPreference()) {
            try {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } catch (NullPointerException e) {
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Reacts to a unit change. It rewrites the unit label, the stored max, average and distance
     * texts, the limit and the transport icon, then rescales the gauge from the stored maximum
     * speed with the same conversion the broadcasts use. Float.parseFloat needs that stored
     * maximum to be a plain number such as "0" or "42.5".
     */
    @Subscribe
    public void onChangeTypeSpeed(ChangeTypeSpeedEvent event) {
        String speedUnit = getString(R.string.kph);
        if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
            speedUnit = getString(R.string.mph);
        } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
            speedUnit = getString(R.string.knot);
        }
        typeSpeed.setText(speedUnit);

        speedMax.setText(PreferencesTaxiMetro.getTypeSpeedName(preferencesTaxiMetro.getSpeedMax(), this));
        speedAverage.setText(PreferencesTaxiMetro.getTypeSpeedName(preferencesTaxiMetro.getSpeedAveg(), this));
        distance.setText(PreferencesTaxiMetro.getTypeDistanceName(preferencesTaxiMetro.getDistanceCurrent(), this));
        speedLimitView.setText(preferencesTaxiMetro.getMaxSpeedLimit());

        int transport = preferencesTaxiMetro.getTypeTransport();
        switch (transport) {
            case 1: {
                transportButton.setImageResource(R.drawable.ic_car);
                wrapperCalories.setVisibility(View.INVISIBLE);
                break;
            }
            case 5: {
                transportButton.setImageResource(R.drawable.ic_moto);
                wrapperCalories.setVisibility(View.INVISIBLE);
                break;
            }
            case 2: {
                transportButton.setImageResource(R.drawable.ic_bike);
                wrapperCalories.setVisibility(View.VISIBLE);
                break;
            }
            case 3: {
                transportButton.setImageResource(R.drawable.ic_trotting);
                wrapperCalories.setVisibility(View.VISIBLE);
                break;
            }
            case 4: {
                transportButton.setImageResource(R.drawable.ic_skating);
                wrapperCalories.setVisibility(View.VISIBLE);
                break;
            }
        }

        gaugeView.post(new Runnable() {
            @Override
            public void run() {
                if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
                    gaugeView.setRangeMPH(Float.parseFloat(preferencesTaxiMetro.getSpeedMax()) * TaximetroConstants.MILLAS);
                } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
                    gaugeView.setRangeKNOT(Float.parseFloat(preferencesTaxiMetro.getSpeedMax()) / TaximetroConstants.KNOTS);
                } else {
                    gaugeView.setRangeKPH(Float.parseFloat(preferencesTaxiMetro.getSpeedMax()));
                }

                gaugeView.requestLayout();
                gaugeView.invalidate();
            }
        });
    }

    /**
     * Saves the visible texts, which of start and stop is visible, and the transport code, so that
     * onRestoreInstanceState can put them back on a recreated screen.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("RESTORE_DURATION", duration.getText().toString());
        outState.putString("RESTORE_CURRENT_SPEED", currentSpeed.getText().toString());
        outState.putString("RESTORE_SPEED_MAX", speedMax.getText().toString());
        outState.putString("RESTORE_SPEED_AVERAGE", speedAverage.getText().toString());
        outState.putString("RESTORE_DISTANCE", distance.getText().toString());
        outState.putString("RESTORE_DEGREES", degrees.getText().toString());

        // RESTORE_PLAY is true when start is visible, that is when the screen shows no trip.
        boolean isPlay = start.getVisibility() == View.VISIBLE;
        outState.putBoolean("RESTORE_PLAY", isPlay);

        outState.putInt("RESTORE_CAR", preferencesTaxiMetro.getTypeTransport());

        outState.putString("RESTORE_COORDINATES", coordinates.getText().toString());
        outState.putString("RESTORE_ALTITUDE", altitude.getText().toString());
        outState.putString("RESTORE_TYPE_SPEED", typeSpeed.getText().toString());
    }

    /**
     * Runs after onCreate and onStart on recreation, so these saved texts overwrite what onCreate
     * derived from preferences. The transport switch here changes only the icon, not the calories
     * box.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        duration.setText(savedInstanceState.getString("RESTORE_DURATION"));
        currentSpeed.setText(savedInstanceState.getString("RESTORE_CURRENT_SPEED"));
        speedMax.setText(savedInstanceState.getString("RESTORE_SPEED_MAX"));
        speedAverage.setText(savedInstanceState.getString("RESTORE_SPEED_AVERAGE"));
        distance.setText(savedInstanceState.getString("RESTORE_DISTANCE"));
        degrees.setText(savedInstanceState.getString("RESTORE_DEGREES"));

        coordinates.setText(savedInstanceState.getString("RESTORE_COORDINATES"));
        altitude.setText(savedInstanceState.getString("RESTORE_ALTITUDE"));
        typeSpeed.setText(savedInstanceState.getString("RESTORE_TYPE_SPEED"));

        boolean isPlay = savedInstanceState.getBoolean("RESTORE_PLAY");

        if (isPlay) {
            start.setVisibility(View.VISIBLE);
            stop.setVisibility(View.GONE);
        } else {
            start.setVisibility(View.GONE);
            stop.setVisibility(View.VISIBLE);
        }

        switch (savedInstanceState.getInt("RESTORE_CAR")) {
            case 1:
                transportButton.setImageResource(R.drawable.ic_car);
                break;
            case 5:
                transportButton.setImageResource(R.drawable.ic_moto);
                break;
            case 2:
                transportButton.setImageResource(R.drawable.ic_bike);
                break;
            case 3:
                transportButton.setImageResource(R.drawable.ic_trotting);
                break;
            case 4:
                transportButton.setImageResource(R.drawable.ic_skating);
                break;
        }
    }

    /**
     * Runs when a trip-end event is posted. With stored coordinates it builds a trip record with
     * getVelocimetroFile and saves it locally and to Firebase under the same random UUID, so both
     * copies share a key. It then clears the coordinate, altitude and speed tables and marks the
     * user as not sharing. With no coordinates nothing is saved or cleared.
     */
    @Subscribe
    public void onTerminateCareer(TerminateCareerEvent event) {
        // Save history database
        ArrayList<LatLng> coordinates = DataBaseManager.getAllCoordinates();
        if (!coordinates.isEmpty()) {

            String uuid = UUID.randomUUID().toString();
            DataBaseManager.addHistory(preferencesTaxiMetro.getVelocimetroFile(coordinates, preferencesTaxiMetro.getTypeTransport()), uuid);
            FirebaseManager.addHistory(preferencesTaxiMetro.getVelocimetroFile(coordinates, preferencesTaxiMetro.getTypeTransport()), uuid);

            DataBaseManager.deleteCoordinates();
            DataBaseManager.deleteAltitude();
            DataBaseManager.deleteSpeed();

            FirebaseManager.setSharedUser(false);
        }
    }

    /**
     * Refreshes per-visit state: the home check, the profile header, the receiver registration,
     * the start/stop and share icons, a pending friend fetch after sign-in, and any link the
     * activity was opened with.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (navigationView != null)
            navigationView.setCheckedItem(R.id.nav_home);

        configureProfile();

        if (broadcastReceiver == null) {
            initBroadcast();
        }
        // Unregistering before registering keeps one registration of the same receiver across
        // repeated resumes.
        LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(MainActivity.this).registerReceiver(broadcastReceiver,
                new IntentFilter("custom-event-name"));

        // Check play and stop button
        if (preferencesTaxiMetro.isCareer()) {
            start.setVisibility(View.GONE);
            stop.setVisibility(View.VISIBLE);
        }

        // Share race
        if (preferencesTaxiMetro.isSharedRace()) {
            shareFriendsButton.setImageResource(R.drawable.ic_compartir_on);
        } else {
            shareFriendsButton.setImageResource(R.drawable.ic_compartir_off);
        }

        // Check friends request
        if (preferencesTaxiMetro.isAuthenticated() && goSignIn) {
            if (preferencesTaxiMetro.isCareer()) {
                FirebaseManager.friendsMapListener = MainActivity.this;
                FirebaseManager.friendListener = MainActivity.this;
                FirebaseManager.checkFriendListener = MainActivity.this;
                FirebaseManager.getListFriendsMap();
                goSignIn = false;
            }
        }

        // OBTAIN_DATA is read as a string. Boolean.valueOf gives true only for "true" in any
        // letter case, and false for null. After the shared map opens with the uuid extra, the
        // extra is replaced by a boolean false, which getStringExtra no longer returns as a
        // string, so later resumes skip this branch.
        Boolean obtainData = Boolean.valueOf(getIntent().getStringExtra("OBTAIN_DATA"));
        if (obtainData) {
            Intent intent_child = new Intent(MainActivity.this, MapSharedActivity.class);
            intent_child.putExtra("uid",getIntent().getStringExtra("uuid"));
            startActivity(intent_child);
            getIntent().putExtra("OBTAIN_DATA", false);
        } else {
            if (getIntent().getAction() != null) {
                // A link's uid and name query parameters open the friends screen for that user,
                // unless the uid is the current user's own. Any exception while reading it is
                // ignored, and the data is cleared so the link is handled once.
                Uri uri = getIntent().getData();
                if (uri != null){
                    try {
                        String uid = uri.getQueryParameter("uid");
                        String name = uri.getQueryParameter("name");

                        if (!uid.equals(PreferencesTaxiMetro.getFirebaseUserID())) {
                            Intent intent = new Intent(MainActivity.this, FriendsActivity.class).putExtra("uid", uid).putExtra("name", name);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                    }

                    getIntent().setData(null);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiverBattery);
        // During a trip the local receiver and the EventBus subscription stay, so a screen closed
        // for good still ends the trip (history, sharing) when the service stops. A screen
        // recreated for a configuration change leaves them to its new instance.
        if (!isCareer || isChangingConfigurations()) {
            EventBus.getDefault().unregister(this);
            if (broadcastReceiver != null)
                LocalBroadcastManager.getInstance(MainActivity.this).unregisterReceiver(broadcastReceiver);
        }
        // The location connection is released only when no trip is running.
        if (!isCareer) {
            try {
                LocationUtil.disconnect();
            } catch (NullPointerException e) {
            }
        }
    }

    /**
     * Back closes an open drawer first. During a trip it asks to finish the trip instead of
     * leaving. Otherwise the first press shows a hint and a second press within 5 seconds leaves:
     * with the hint shown at 7 000 ms, a press at 10 000 ms exits and a press at 13 000 ms shows
     * the hint again.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (preferencesTaxiMetro.isCareer()) {
                finishCareer();
            } else {
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastPress > 5 * 1000L) {
                    Toast.makeText(this, R.string.backPress, Toast.LENGTH_SHORT).show();
                    lastPress = currentTime;
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Picks the bar drawable by level: 50 and above is full, 15 to 49 is middle, below 15 is low,
     * so 30 gets middle. The old drawable's bounds are copied onto the new one so it draws in the
     * same rectangle, then the progress and the percent text are set.
     */
    public void updateProgressBattery(int levelBattery){

        Rect bounds = progressBattery.getProgressDrawable().getBounds();

        if(levelBattery >= 50){
            progressBattery.setProgressDrawable(getResources().getDrawable(R.drawable.progress_battery_full));
        } else if (levelBattery >= 15){
            progressBattery.setProgressDrawable(getResources().getDrawable(R.drawable.progress_battery_middle));
        } else {
            progressBattery.setProgressDrawable(getResources().getDrawable(R.drawable.progress_battery_low));
        }
        progressBattery.getProgressDrawable().setBounds(bounds);

        progressBattery.setProgress(levelBattery);
        currentBattery.setText(levelBattery + " %");
    }

    /**
     * Called from the runner thread. Views may only change on the UI thread, so the clock is set
     * inside runOnUiThread, using the default locale's date-time format; any exception is ignored.
     */
    public void doWork() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    DateFormat dfs = DateFormat.getDateTimeInstance();
                    Date d =  new Date();
                    currentDate.setText(dfs.format(d));
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Only results carrying LocationUtil.CONNECTION_FAILURE_RESOLUTION_REQUEST trigger a fresh
     * permission check.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LocationUtil.CONNECTION_FAILURE_RESOLUTION_REQUEST) {
            LocationUtil.checkPermissionsGps();
        }
    }

    /**
     * GPS_RESULT rechecks the GPS state. Code 8888 comes from the map screen: each list in the
     * returned intent is parsed with a Gson type token and replaces the local one, and a missing
     * extra keeps the current list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == GPS_RESULT) {
            com.ixdavio.helpers.Utils.checkGps(MainActivity.this);
        } else if (requestCode == 8888) {
            if (data != null) {
                Gson gson = new Gson();
                String friendsResponse = data.getStringExtra("FRIENDS");
                if (friendsResponse != null)
                    this.friends = gson.fromJson(friendsResponse, new TypeToken<List<Friend>>() {}.getType());
                String friendsNotifications = data.getStringExtra("FRIENDS_NOTIFICATIONS");
                if (friendsNotifications != null)
                    this.friendsReceiveNotifications = gson.fromJson(friendsNotifications, new TypeToken<List<String>>() {}.getType());
            }
        }
    }

    /**
     * Deals with one problem at a time. If GPS is off, the GPS alert comes first; a missing
     * permission is requested only when GPS is on. With both in place nothing happens.
     */
    public void checkPermissions() {

        LocationUtil.getInstance(this);
        if (!LocationUtil.checkPermissionsGps() || !LocationUtil.isGpsEnabled()) {
            if (!LocationUtil.isGpsEnabled()) {
                LocationUtil.buildAlertMessageNoGps(this);
            } else {
                LocationUtil.requestGpsPermission(this);
            }
        }
    }

    /**
     * Asks for confirmation, and cancel leaves the trip running. Finishing clears the screen-on
     * flag, shows the interstitial, ends sharing, may ask for a rating, then shows the summary.
     * The summary reads the on-screen texts before initValues zeroes them, so that order must
     * stay.
     */
    public void finishCareer() {
        new AlertDialog.Builder(this).setTitle(R.string.dialog_finish_title)
                .setMessage(R.string.dialog_finish_description)
                .setPositiveButton(R.string.button_finish, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        BaseActivityInterstitialAdMob.showInterstitial();

                        sharedFalse();

                        // The rating prompt appears only when the stored distance parses to more
                        // than 10 and the user has not rated yet. The distance string must be a
                        // plain number such as "12.40".
                        if (Double.parseDouble(preferencesTaxiMetro.getDistanceCurrent()) > 10 && !Utils.isRate(MainActivity.this))
                            Utils.showRate(MainActivity.this, 1, R.string.rate_title_1, R.drawable.calificacion_1, getString(R.string.store_page), getString(R.string.store_page_in), null);

                        showFinalDialog(speedAverage.getText().toString(), speedMax.getText().toString(),
                                duration.getText().toString(), distance.getText().toString());

                        initValues();
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Shows the missing-weight prompt and keeps it in alertWeight. The profile button opens the
     * profile only for signed-in users, and cancel does nothing.
     */
    public void addWeightProfile() {
        alertWeight = new AlertDialog.Builder(this).setTitle(R.string.dialog_calories_title)
                .setMessage(R.string.dialog_calories_description)
                .setPositiveButton(R.string.button_profile, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (preferencesTaxiMetro.isAuthenticated()) {
                            startActivity(new Intent(MainActivity.this, NewProfileActivity.class));
                        }
                    }
                }).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * FirebaseManager's answer to the friend check: shared opens the share dialog, otherwise the
     * friends dialog opens.
     */
    @Override
    public void onCheckFriend(boolean shared) {
        if(shared) {
            dialogShared();
        } else {
            dialogFriends();
        }
    }

    @Override
    public void onCancel() {
        closeProgress();
    }

    /**
     * Adds each friend not already in the list (by Friend equality) and asks FirebaseManager for
     * changes to that user. Once the list reaches totalFriends, the pending dialog opens:
     * stop-sharing when friendsToCancel is set, share otherwise. With 3 children in the snapshot,
     * the third distinct friend opens it.
     */
    @Override
    public void onFriend(Friend friend) {
        if (!friends.contains(friend)) {
            friends.add(friend);
            FirebaseManager.changesUserByUID(friend.getKey());
        }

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

    /**
     * Starts a fresh friend list and requests each child user by key, and each answer arrives in
     * onFriend. With no children, the friends dialog opens and the progress indicator closes.
     */
    @Override
    public void onFriendList(DataSnapshot dataSnapshot) {
        friends = new ArrayList<>();
        totalFriends = dataSnapshot.getChildrenCount();

        if (totalFriends > 0) {
            for(DataSnapshot item: dataSnapshot.getChildren()){
                FirebaseManager.getUserByUID(item.getKey());
            }
        } else {
            dialogFriends();
            closeProgress();
        }

    }

    @Override
    public void onDeleteFriend() {

    }


    /**
     * Marks sharing as on in FirebaseManager and in preferences, and shows the active icon.
     */
    public void sharedTrue() {
        FirebaseManager.setSharedUser(true);
        preferencesTaxiMetro.setSharedRace(true);
        shareFriendsButton.setImageResource(R.drawable.ic_compartir_on);
    }

    /**
     * Detaches all three FirebaseManager listeners before sharing is switched off, so late
     * callbacks no longer reach this activity. It then clears the shared-user list and shows the
     * inactive icon.
     */
    public void sharedFalse() {
        FirebaseManager.friendsMapListener = null;
        FirebaseManager.friendListener = null;
        FirebaseManager.checkFriendListener = null;
        FirebaseManager.setSharedUser(false);
        FirebaseManager.setSharedOnlyUsers(null);
        preferencesTaxiMetro.setSharedRace(false);
        shareFriendsButton.setImageResource(R.drawable.ic_compartir_off);
    }

    /**
     * Builds the friend picker once while dialogShared is null. OK needs at least one ticked
     * friend; otherwise a hint appears and the dialog stays open. On success it rebuilds
     * friendsReceiveNotifications and marks each friend. It notifies ticked friends on each
     * non-empty Android or iOS token, publishes and stores the selected keys as JSON, sets or
     * clears the note and turns sharing on.
     */
    public void dialogShared() {
        if (dialogShared == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View outerView = layoutInflater.inflate(R.layout.dialog_friends_select, null);
            mFriendList = outerView.findViewById(R.id.listFriends);

            adapter = new FriendSelectListAdapter(this, R.layout.item_friend_select, friends);
            mFriendList.setAdapter(adapter);

            final EditText note = outerView.findViewById(R.id.note);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_share_location_title);
            builder.setMessage(R.string.dialog_share_location_description);

            builder.setView(outerView);
            // Back and outside taps do not close it. Cancel, Invite friends and a successful OK
            // reset the field.
            builder.setCancelable(false);

            // This empty listener is replaced after show(), so OK can keep the dialog open when
            // nothing is ticked.
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });

            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialogShared = null;
                }
            });

            builder.setNeutralButton(R.string.button_invite_friends, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int notUsed) {
                    dialogShared = null;
                    startActivity(new Intent(MainActivity.this, FriendsActivity.class));
                }
            });

            dialogShared = builder.create();
            dialogShared.show();

            Button positive = dialogShared.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!adapter.users.isEmpty()) {

                        friendsReceiveNotifications.clear();
                        for (Friend user : adapter.friends) {
                            if (adapter.users.contains(user.getKey())) {
                                user.setReceiveShare(true);
                                friendsReceiveNotifications.add(user.getKey());

                                if (user.getTokenDeviceAndroid() != null && !user.getTokenDeviceAndroid().isEmpty())
                                    new BaseTaximetroActivity.SendNotificationRequest().execute(user.getTokenDeviceAndroid(), getString(R.string.token_notification));
                                if (user.getTokenDeviceiOS() != null && !user.getTokenDeviceiOS().isEmpty())
                                    new BaseTaximetroActivity.SendNotificationRequest().execute(user.getTokenDeviceiOS(), getString(R.string.token_notification));
                            } else {
                                user.setReceiveShare(false);
                            }
                        }

                        String userSelect = new Gson().toJson(adapter.users);
                        // Send list friends the FB
                        FirebaseManager.setSharedOnlyUsers(userSelect);
                        PreferencesTaxiMetro.setUsersSharing(userSelect);

                        // Send note
                        if (!note.getText().toString().trim().isEmpty()) {
                            // The note is sent as typed, spaces included; a note of only spaces
                            // counts as empty and clears the stored note.
                            FirebaseManager.setSharedNote(note.getText().toString());
                        } else {
                            FirebaseManager.setSharedNote(null);
                        }

                        sharedTrue();
                        dialogShared.dismiss();
                        dialogShared = null;
                    } else {
                        Toast.makeText(MainActivity.this, R.string.message_select_friend, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Stop-sharing dialog. While friends is null there is no one to list, so it sets
     * friendsToCancel and requests the friend list; onFriend calls back here once every friend has
     * arrived.
     */
    public void dialogNotShared() {
        if (dialogNotShared == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View outerView = layoutInflater.inflate(R.layout.dialog_friends_unselect, null);
            mFriendList = outerView.findViewById(R.id.listFriends);

            if (friends != null) {
                friendsToCancel = false;

                // Friends in the stored sharing list are pre-ticked only when no adapter exists
                // yet, as on a fresh activity instance. Otherwise each Friend's receiveShare flag
                // already holds the last choice.
                if (adapter == null && PreferencesTaxiMetro.getUsersSharing() != null) {
                    for(Friend friend: friends) {
                        if (PreferencesTaxiMetro.getUsersSharing().contains(friend.getKey())) {
                            friend.setReceiveShare(true);
                        }
                    }
                }

                adapter = new FriendSelectListAdapter(this, R.layout.item_friend_select, friends);
                mFriendList.setAdapter(adapter);
                closeProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.dialog_not_share_location_title);
                builder.setMessage(R.string.dialog_not_share_location_description);

                builder.setView(outerView);
                builder.setCancelable(false);

                builder.setPositiveButton(R.string.button_ok, null);

                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialogNotShared = null;
                    }
                });

                // This button ends sharing at once, whatever is ticked.
                builder.setNeutralButton(R.string.button_not_share, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sharedFalse();
                        dialogNotShared.dismiss();
                        dialogNotShared = null;
                    }
                });

                dialogNotShared = builder.create();
                dialogNotShared.show();

                Button positive = dialogNotShared.getButton(AlertDialog.BUTTON_POSITIVE);
                // OK with at least one tick updates each friend's flag and publishes the new
                // selection. It notifies only newly ticked friends, since those already in
                // friendsReceiveNotifications were notified before. OK with nothing ticked ends
                // sharing entirely. Either way the dialog closes.
                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adapter.users.isEmpty()) {
                            // Update Library and server
                            for(Friend user: adapter.friends) {
                                if (adapter.users.contains(user.getKey())) {
                                    user.setReceiveShare(true);
                                    if (!friendsReceiveNotifications.contains(user.getKey())) {
                                        friendsReceiveNotifications.add(user.getKey());
                                        if (user.getTokenDeviceAndroid() != null && !user.getTokenDeviceAndroid().isEmpty())
                                            new BaseTaximetroActivity.SendNotificationRequest().execute(user.getTokenDeviceAndroid(), getString(R.string.token_notification));
                                        if (user.getTokenDeviceiOS() != null && !user.getTokenDeviceiOS().isEmpty())
                                            new BaseTaximetroActivity.SendNotificationRequest().execute(user.getTokenDeviceiOS(), getString(R.string.token_notification));
                                    }
                                } else {
                                    user.setReceiveShare(false);
                                }
                            }
                            // Send list friends the FB
                            String userSelect = new Gson().toJson(adapter.users);
                            FirebaseManager.setSharedOnlyUsers(userSelect);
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

    /**
     * Shows a non-cancelable summary with the four texts passed in; only Accept closes it.
     */
    public void showFinalDialog(String speedAverage, String speedMax, String time, String distance) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.career_summary);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView tvAccept = dialog.findViewById(R.id.tvAccept);
        tvAccept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView dialogSpeedAvg = dialog.findViewById(R.id.dialogSpeedAvg);
        TextView dialogSpeedMax = dialog.findViewById(R.id.dialogSpeedMax);
        TextView dialogTime = dialog.findViewById(R.id.dialogTime);
        TextView dialogDistance = dialog.findViewById(R.id.dialogDistance);

        dialogSpeedAvg.setText(speedAverage);
        dialogSpeedMax.setText(speedMax);
        dialogTime.setText(time);
        dialogDistance.setText(distance);
    }

    /**
     * The sign-out watcher is attached while the activity is started and removed again in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) { auth.removeAuthStateListener(authListener); }
    }

    /**
     * Applies the shared chart style: no zoom, drag or drag highlight, no legend, description,
     * grid or x-axis labels, and a hidden right axis. Only the left axis differs. Speed labels
     * show one decimal followed by the unit string read at draw time, so 42.26 shows as 42.3.
     * Altitude labels are cut to whole metres, so 123.9 shows "123 m".
     */
    private void initChart(LineChart chart) {

        chart.setScaleEnabled(false);
        chart.setDragEnabled(false);
        chart.setDrawGridBackground(false);
        chart.setHighlightPerDragEnabled(false);
        chart.setPinchZoom(false);
        chart.setTouchEnabled(true);

        chart.getLegend().setEnabled(false);
        chart.getDescription().setEnabled(false);

        // Right Y-Axis
        YAxis yAxis = chart.getAxisRight();
        yAxis.setDrawGridLines(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawLabels(false);

        // X-Axis
        XAxis xAxis = chart.getXAxis();
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(false);

        // Left Y-Axis
        if (chartSpeed.equals(chart)) {
            yAxis = chartSpeed.getAxisLeft();
            yAxis.setTextColor(Color.WHITE);
            yAxis.setTextSize(10);
            yAxis.setDrawGridLines(false);
            yAxis.setDrawAxisLine(false);
            yAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
                        return String.format(Locale.US, "%.1f", value) + " " + getString(R.string.mph);
                    } else if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
                        return String.format(Locale.US, "%.1f", value) + " " + getString(R.string.knot);
                    } else {
                        return String.format(Locale.US, "%.1f", value) + " " + getString(R.string.kph);
                    }
                }
            });
        } else if (chartAltitude.equals(chart)) {
            yAxis = chartAltitude.getAxisLeft();
            yAxis.setTextColor(Color.WHITE);
            yAxis.setTextSize(10);
            yAxis.setDrawGridLines(false);
            yAxis.setDrawAxisLine(false);
            yAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    int i = (int) value;
                    return String.valueOf(i) + " m";
                }
            });
        }
    }

    /**
     * Appends one point at x = the set's current entry count, so points sit at 0, 1, 2 and on.
     * After 150 points only the last 120 are in view, scrolled to the newest. If the chart has no
     * data yet, this call only installs empty data and drops the value.
     */
    private void addSpeed(double speedValue) {

        LineData data = chartSpeed.getData();
        if (data != null) {

            ILineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            data.addEntry(new Entry(set.getEntryCount(), (float) speedValue), 0);
            data.notifyDataChanged();

            // let the chart know it's data has changed
            chartSpeed.notifyDataSetChanged();

            // limit the number of visible entries
            chartSpeed.setVisibleXRangeMaximum(120);

            // move to the latest entry
            chartSpeed.moveViewToX(data.getEntryCount());
        } else {
            LineData newData = new LineData();
            newData.setValueTextColor(Color.WHITE);
            chartSpeed.setData(newData);
        }
    }

    /**
     * Altitude counterpart of addSpeed, with the int stored as the entry's float y value.
     */
    private void addAltitude(int altitudeValue) {

        LineData data = chartAltitude.getData();
        if (data != null) {

            ILineDataSet set = data.getDataSetByIndex(0);

            if (set == null) {
                set = createSet();
                data.addDataSet(set);
            }

            data.addEntry(new Entry(set.getEntryCount(), altitudeValue), 0);
            data.notifyDataChanged();

            // let the chart know it's data has changed
            chartAltitude.notifyDataSetChanged();

            // limit the number of visible entries
            chartAltitude.setVisibleXRangeMaximum(120);

            // move to the latest entry
            chartAltitude.moveViewToX(data.getEntryCount());
        } else {
            LineData newData = new LineData();
            newData.setValueTextColor(Color.WHITE);
            chartAltitude.setData(newData);
        }
    }

    /**
     * Replays stored speeds from DataBaseManager, in the map's iteration order, so a resumed trip
     * shows its history. When the chart has no data, it installs empty data and calls itself once,
     * and that call takes the first branch. An empty table changes nothing.
     */
    private void loadSpeedChart() {

        LineData data = chartSpeed.getData();
        if (data != null) {

            Map points = DataBaseManager.getAllSpeed();
            if (points.size() > 0) {
                ILineDataSet set = data.getDataSetByIndex(0);

                if (set == null) {
                    set = createSet();
                    data.addDataSet(set);
                }

                ArrayList<Double> arrList = new ArrayList<Double>(points.values());
                for (double val : arrList) {
                    data.addEntry(new Entry(set.getEntryCount(), (float) val), 0);
                }
                data.notifyDataChanged();

                // let the chart know it's data has changed
                chartSpeed.notifyDataSetChanged();

                // limit the number of visible entries
                chartSpeed.setVisibleXRangeMaximum(120);

                // move to the latest entry
                chartSpeed.moveViewToX(data.getEntryCount());
            }
        } else {
            LineData newData = new LineData();
            newData.setValueTextColor(Color.WHITE);
            chartSpeed.setData(newData);

            loadSpeedChart();
        }
    }

    /**
     * Altitude counterpart of loadSpeedChart, reading integer values from
     * DataBaseManager.getAllAltitude.
     */
    private void loadAltitudeChart() {

        LineData data = chartAltitude.getData();
        if (data != null) {

            Map points = DataBaseManager.getAllAltitude();
            if (points.size() > 0) {
                ILineDataSet set = data.getDataSetByIndex(0);

                if (set == null) {
                    set = createSet();
                    data.addDataSet(set);
                }

                ArrayList<Integer> arrList = new ArrayList<Integer>(points.values());
                for (int val : arrList) {
                    data.addEntry(new Entry(set.getEntryCount(), val), 0);
                }
                data.notifyDataChanged();

                // let the chart know it's data has changed
                chartAltitude.notifyDataSetChanged();

                // limit the number of visible entries
                chartAltitude.setVisibleXRangeMaximum(120);

                // move to the latest entry
                chartAltitude.moveViewToX(data.getEntryCount());
            }
        } else {
            LineData newData = new LineData();
            newData.setValueTextColor(Color.WHITE);
            chartAltitude.setData(newData);

            loadAltitudeChart();
        }
    }

    private LineDataSet createSet() {

        LineDataSet set = new LineDataSet(null, "");
        set.setLineWidth(1.5f);
        set.setColor(ContextCompat.getColor(this, R.color.colorAccent));
        set.setHighLightColor(Color.TRANSPARENT);
        set.setCircleColor(Color.WHITE);
        set.setDrawCircleHole(false);
        set.setDrawCircles(true);
        set.setDrawValues(false);
        set.setCircleRadius(2f);
        set.setMode(LineDataSet.Mode.LINEAR);

        return set;
    }
}
