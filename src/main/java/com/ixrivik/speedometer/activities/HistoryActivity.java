/*
 * Lists the saved speedometer runs held in DataBaseManager, sorted by HistorySpeedometer's own
 * ordering. refresh reloads the list and builds a new adapter on each call. A tap sends the chosen
 * run to MapHistoryActivity as an extra.
 */
package com.ixrivik.speedometer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.crashlytics.android.Crashlytics;
import com.ixrivik.speedometer.R;
import com.ixrivik.speedometer.adapters.HistoryAdapter;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.objects.HistorySpeedometer;

import java.util.ArrayList;
import java.util.Collections;

public class HistoryActivity extends BaseActivity {

    private ArrayList<HistorySpeedometer> items;
    private Toolbar toolbar;
    private HistoryAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_history);

        listView = findViewById(R.id.listView);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Has to follow the findViewById for listView, because refresh sets its adapter.
        refresh();

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // If building or starting this intent throws, for example because the run is
                    // too large to pass as an extra, the error goes to Crashlytics and a toast is
                    // shown instead of crashing.
                    Intent intent = new Intent(HistoryActivity.this, MapHistoryActivity.class);
                    intent.putExtra("history", adapter.getItem(position));
                    startActivity(intent);
                } catch (RuntimeException e) {
                    Crashlytics.log("Esta carrera es muy pesada para cargar en el detalle.");
                    Crashlytics.logException(e);
                    Toast.makeText(HistoryActivity.this, "No se puede mostrar los detalles de esta carrera.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayout lytBase = findViewById(R.id.lytFrgMain);
        loadAd(lytBase);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

            // The up arrow acts like the back key, and the call still falls through to super.
            if (item.getItemId() == android.R.id.home) {

                onBackPressed();
            }

            return super.onOptionsItemSelected(item);
    }

    /**
     * Each call queries the database again and installs a new adapter, instead of updating the old
     * one in place.
     */
    public void refresh() {
        items = DataBaseManager.getAllHistorySpeedometer();
        // The order comes from HistorySpeedometer's compareTo and sorts the fetched list in place.
        Collections.sort(items);
        adapter = new HistoryAdapter(this, R.layout.item_history, items, this);
        listView.setAdapter(adapter);
    }
}
