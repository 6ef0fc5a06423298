/*
 * Reads a trip from the "history" extra and fills the header views with the same formatting
 * helpers the history list uses. It draws the route on a MapView once the map is ready and loads a
 * banner into the lytFrgMain layout. The MapView gets onCreate and onResume at once and onDestroy
 * when the activity is destroyed.
 */
package com.ixrivik.speedometer.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ixrivik.speedometer.R;
import com.ixrivik.speedometer.adapters.HistoryAdapter;
import com.ixdavio.helpers.Utils;
import com.ixdavio.objects.HistorySpeedometer;

import java.util.ArrayList;

/**
 * Detail of a saved trip (the "history" extra): its route from the start point through the stored
 * coordinates, with start and end pins, and its figures in the unit it was recorded in.
 */
public class MapHistoryActivity extends BaseActivity {

    /**
     * Set from the intent in onCreate before any view or the map reads it; the extra is expected
     * to be present.
     */
    private HistorySpeedometer history;

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_map_history);
        history = getIntent().getParcelableExtra("history");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_history);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((ImageView) findViewById(R.id.transport)).setImageResource(HistoryAdapter.transportIcon(history.getTypeTransport()));
        ((TextView) findViewById(R.id.date)).setText(history.getDateText());
        ((TextView) findViewById(R.id.distance)).setText(getString(R.string.history_distance, HistoryAdapter.distanceText(this, history)));
        ((TextView) findViewById(R.id.duration)).setText(getString(R.string.history_duration, history.getTime()));
        ((TextView) findViewById(R.id.speedAverage)).setText(getString(R.string.history_speed_average, HistoryAdapter.speedText(this, history, history.getSpeedAverage())));
        ((TextView) findViewById(R.id.speedMax)).setText(getString(R.string.history_speed_max, HistoryAdapter.speedText(this, history, history.getSpeedMax())));

        MapView mapView = findViewById(R.id.mapView);
        // A MapView shows nothing until its own onCreate and onResume have run, so both are called
        // here by hand.
        mapView.onCreate(bundle);
        mapView.onResume();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Drawing waits for the map callback, which can arrive after onCreate has
                // returned.
                drawRoute(googleMap);
            }
        });

        LinearLayout adBannerLayout = findViewById(R.id.lytFrgMain);
        loadAd(adBannerLayout);
    }

    // Same route as MapActivity.drawPath: the start point, then the stored points in order
    private void drawRoute(GoogleMap googleMap) {
        // The stored coordinate string is parsed into a list, and the start point goes in at index
        // 0 so the polyline and the start pin begin there.
        ArrayList<LatLng> points = Utils.getCoordinates(history.getStrCoordinates());
        points.add(0, history.getInitCoordinates());
        googleMap.addPolyline(new PolylineOptions().add(points.toArray(new LatLng[0])).width(12).color(getResources().getColor(R.color.line_route)).geodesic(true));
        googleMap.addMarker(new MarkerOptions().position(points.get(0)).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_start)));
        // The end pin marks the last point; with no stored coordinates the list holds only the
        // start, and both pins share it.
        googleMap.addMarker(new MarkerOptions().position(points.get(points.size() - 1)).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_finish)));
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (LatLng point : points) bounds.include(point);
        // One point has no area for bounds, so the camera centres on it at zoom 16; otherwise it
        // fits every point with 80 px of padding.
        googleMap.moveCamera(points.size() > 1 ? CameraUpdateFactory.newLatLngBounds(bounds.build(), 80) : CameraUpdateFactory.newLatLngZoom(points.get(0), 16f));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts as back.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        ((MapView) findViewById(R.id.mapView)).onDestroy();
        super.onDestroy();
    }
}
