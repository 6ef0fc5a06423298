/*
 * Shows a friend's last known position on a map, with their name, note and an online or offline
 * badge, once the friend is confirmed to be sharing with the signed-in user. onCreate reads the
 * friend's details from the intent, opens a loading dialog and asks FirebaseManager to check
 * sharing. The one-shot share listener either shows a refusal dialog or calls loadData, which
 * fills the views, draws the marker and subscribes to live changes for that friend. Those changes
 * arrive through the map listener callbacks, which update the badge, note and marker in place
 * while the share string still contains the current user's ID.
 */
package com.ixrivik.speedometer.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixrivik.speedometer.R;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.db.FirebaseManagerCheckFriendShareListener;
import com.ixdavio.db.FirebaseManagerUpdateFriendMapListener;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.objects.Friend;

public class MapSharedActivity extends BaseActivity implements FirebaseManagerUpdateFriendMapListener {
    private GoogleMap googleMap;
    private MapView mMapView;
    private Toolbar mToolbar;
    private ProgressDialog progressDialog;
    /**
     * True when access was refused at start-up; then the dialog's OK leaves the screen and
     * onBackPressed skips the interstitial. Later refusals set it to false.
     */
    private boolean first = false;
    /**
     * Non-null while a sharing dialog is open; the OK button resets it, and the null checks in the
     * callbacks keep a second dialog from stacking on the first.
     */
    private AlertDialog.Builder dialog;
    /**
     * Set just before loadData on the sharing path; onMapReady draws the initial marker only when
     * it is true.
     */
    private boolean updateMap = false;

    private String uid;
    private String name;
    private String note;
    private double latitude;
    private double longitude;
    private boolean shared;
    /**
     * Share string of user IDs from the latest reply; null means nothing is shared, and each live
     * update checks it for the current user's ID.
     */
    private String uids;

    private TextView noteView;
    private TextView nameView;
    private View wrapperNote;
    private LinearLayout layoutBottom;
    private TextView mStatus;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_shared);
        // The static field holds one listener at a time, so only the newest instance gets map
        // updates; onDestroy clears it while it is still this instance's.
        FirebaseManager.updateFriendMapListener = this;

        nameView = findViewById(R.id.name);
        noteView = findViewById(R.id.note);
        wrapperNote = findViewById(R.id.wrapperNote);
        layoutBottom = findViewById(R.id.layoutBottom);
        mMapView = findViewById(R.id.mapView);
        mMapView.onCreate(savedInstanceState);

        // These intent values are only a starting point; onFriend overwrites them with the server
        // copy. Missing coordinates default to 0, which onMapReady treats as no position.
        uid = getIntent().getStringExtra("uid");
        name = getIntent().getStringExtra("name");
        note = getIntent().getStringExtra("note");
        latitude = getIntent().getDoubleExtra("latitude",0);
        longitude = getIntent().getDoubleExtra("longitude",0);
        shared = getIntent().getBooleanExtra("shared",false);
        mToolbar = findViewById(R.id.toolbar);


        mStatus = findViewById(R.id.status);

        // A null friend only hides the loading dialog. A friend not sharing, or sharing with a
        // list that lacks the current user's ID, gets the refusal dialog with first set so OK
        // leaves. Otherwise, including a shared friend with no list, the map loads and this
        // listener is cleared so later replies do not load it again.
        FirebaseManager.checkFriendShareListener = new FirebaseManagerCheckFriendShareListener() {
            @Override
            public void onFriend(Friend friend) {
                if (friend!=null){
                    uid = friend.getKey();
                    name = friend.getName();
                    note = friend.getNote();
                    latitude = friend.getLatitude();
                    longitude = friend.getLongitude();
                    shared = friend.isShared();
                    if (!shared){
                        closeProgress();
                        first = true;
                        dialog();
                    }else{
                        String userShare = friend.getUserShare();
                        if (userShare!=null){
                            uids = userShare;
                            if (!userShare.contains(PreferencesTaxiMetro.getFirebaseUserID())){
                                closeProgress();
                                first = true;
                                dialog();
                            }else{
                                updateMap = true;
                                loadData();
                                FirebaseManager.checkFriendShareListener = null;
                            }
                        }else{
                            updateMap = true;
                            loadData();
                            FirebaseManager.checkFriendShareListener = null;
                        }
                    }
                }else{
                    closeProgress();
                }
            }
        };

        // The reply arrives through checkFriendShareListener, which is why that listener is
        // assigned above before the request is sent.
        FirebaseManager.checkUserShare(uid);
        openProgress();

        //Ads
        LinearLayout linearLayoutAdd = findViewById(R.id.lytFrgMain);
        loadAd(linearLayoutAdd);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The null check prevents a second dialog; closeProgress nulls the field so the next call can
     * open a fresh one. The back key can cancel it.
     */
    public void openProgress(){
        if (progressDialog==null){
            progressDialog = ProgressDialog.show(this, "", getString(R.string.message_loading), true);
            progressDialog.setCancelable(true);
        }
    }

    public void closeProgress(){
        if (progressDialog!=null){
            progressDialog.dismiss();
            progressDialog= null;
        }
    }

    /**
     * Runs once sharing is confirmed. It shows the stored fields, starts the map, then subscribes
     * to live changes for uid. The callbacks check googleMap for null because the map arrives
     * asynchronously and may not be ready yet.
     */
    public void loadData(){
        nameView.setText(name);
        if (note!=null) {
            noteView.setText(note);
            wrapperNote.setVisibility(View.VISIBLE);
        }else{
            wrapperNote.setVisibility(View.GONE);
        }

        // Posted so it runs after layout, when layoutBottom has a measured height, keeping the
        // map's content clear of the bottom panel. 30 / 3 is integer 10, so a 120-pixel panel
        // gives padding 10, 10, 10, 130.
        layoutBottom.post(new Runnable() {
            @Override
            public void run() {
                if (googleMap!=null) {
                    googleMap.setPadding(30 / 3, 30 / 3, 30 / 3, layoutBottom.getMeasuredHeight() + 30 / 3);
                }
            }
        });

        // Only onCreate was forwarded to the MapView so far; forwarding onResume here lets the map
        // start drawing once the data is ready.
        mMapView.onResume();
        mMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap mMap) {
                googleMap = mMap;
                googleMap.getUiSettings().setMapToolbarEnabled(false);

                if (updateMap) {
                    // A coordinate of exactly 0 in either field counts as no position, so a
                    // missing intent extra draws no marker.
                    if (latitude!=0 && longitude!=0){
                        googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_friend)));
                        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.0f));
                    }
                }
                // Applied again here because the posted padding above is skipped if the map was
                // not ready when it ran.
                googleMap.setPadding(30 / 3, 30 / 3, 30 / 3, layoutBottom.getMeasuredHeight() + 30 / 3);
            }
        });

        if (shared){
            mStatus.setText(R.string.online);
            mStatus.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_green_dark));
            Toast.makeText(this,R.string.shared_message, Toast.LENGTH_LONG).show();
        }else{
            mStatus.setText(R.string.offline);
            mStatus.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_red_light));
        }

        // The interstitial is only preloaded below Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.O) {
            loadAdInterstitial(this);
        }

        // Results come back through the FirebaseManagerUpdateFriendMapListener methods below.
        FirebaseManager.changesUserMapByUID(uid);

        closeProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null share string means the friend stopped sharing. The badge goes offline, and a refusal
     * dialog opens unless one already is, with first false so OK only closes the dialog. Otherwise
     * the badge follows whether the current user's ID is in the string.
     */
    @Override
    public void onFriendsSharing(String uids) {
        this.uids = uids;
        if (uids!=null){
            if (uids.contains(PreferencesTaxiMetro.getFirebaseUserID())){
                mStatus.setText(R.string.online);
                mStatus.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_green_dark));
            }else{
                mStatus.setText(R.string.offline);
                mStatus.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_red_light));
            }
        }else{
            if (dialog==null) {
                first = false;
                dialog();
            }
            mStatus.setText(R.string.offline);
            mStatus.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_red_light));
        }
    }

    @Override
    public void onFriendTaxi(String key, String taxi) {

    }

    @Override
    public void onFriendConnect(String key, boolean isConnect) {
        // Only the friend on screen counts, and only while they share with the current user; a
        // disconnect also opens the dialog if none is open. Without a share string the badge is
        // set offline whatever the key.
        if (uids!=null) {
            if (uids.contains(PreferencesTaxiMetro.getFirebaseUserID())) {
                if (key.equals(uid)) {
                    if (!isConnect) {
                        mStatus.setText(R.string.offline);
                        mStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_red_light));
                        if (dialog == null) {
                            first = false;
                            dialog();
                        }
                    } else {
                        mStatus.setText(R.string.online);
                        mStatus.setBackgroundColor(ContextCompat.getColor(this, android.R.color.holo_green_dark));
                    }
                }
            }
        }else{
            mStatus.setText(R.string.offline);
            mStatus.setBackgroundColor(ContextCompat.getColor(this,android.R.color.holo_red_light));
        }
    }

    @Override
    public void onFriendNote(String key, String note) {
        if (uids!=null) {
            if (uids.contains(PreferencesTaxiMetro.getFirebaseUserID())) {
                // A note change can alter the bottom panel's height, so the map padding is
                // recalculated after the next layout.
                this.note = note;
                if (note != null) {
                    noteView.setText(note);
                    wrapperNote.setVisibility(View.VISIBLE);
                } else {
                    wrapperNote.setVisibility(View.GONE);
                }

                layoutBottom.post(new Runnable() {
                    @Override
                    public void run() {
                        if (googleMap != null) {
                            googleMap.setPadding(30 / 3, 30 / 3, 30 / 3, layoutBottom.getMeasuredHeight() + 30 / 3);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onFriendLatitude(double latitude) {
        if (uids!=null) {
            if (uids.contains(PreferencesTaxiMetro.getFirebaseUserID())) {
                // Latitude and longitude arrive in separate callbacks, so the marker is redrawn
                // with the newest latitude and whatever longitude is stored; clear removes the
                // previous marker first.
                this.latitude = latitude;
                if (googleMap!=null) {
                    googleMap.clear();
                    googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_friend)));
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.0f));
                }
            }
        }
    }

    @Override
    public void onFriendLongitude(double longitude) {
        if (uids!=null) {
            if (uids.contains(PreferencesTaxiMetro.getFirebaseUserID())) {
                // Mirrors onFriendLatitude for the longitude half.
                this.longitude = longitude;
                if (googleMap!=null) {
                    googleMap.clear();
                    googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_friend)));
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15.0f));
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Skips the interstitial when leaving because of a start-up refusal.
        if (!first) {
            showInterstitial();
        }
        super.onBackPressed();
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses a loading dialog that may still be open so it does not outlive the window.
        closeProgress();
        mMapView.onDestroy();
        // A newer screen has set both listeners to its own; this one clears only its own.
        if (FirebaseManager.updateFriendMapListener == this) {
            FirebaseManager.updateFriendMapListener = null;
            FirebaseManager.checkFriendShareListener = null;
        }
    }

    public void dialog(){
        dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.shared_dialog_title);
        // The friend's name fills the format argument of the message string.
        dialog.setMessage(String.format(getString(R.string.shared_dialog_message),name));
        dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Resetting the field lets a later refusal open a new dialog; when first is set,
                // OK also leaves the screen.
                MapSharedActivity.this.dialog = null;
                if (first){
                    onBackPressed();
                }
            }
        });
        dialog.create().show();
    }

}
