/*
 * Hosts the friends fragment under a toolbar with an up arrow. It passes on the uid and name
 * intent extras, links the fragment to the map and login screens, and loads an ad into lytFrgMain.
 */
package com.ixrivik.speedometer.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.ixrivik.speedometer.R;
import com.ixdavio.fragments.BaseFriendsFragment;

/**
 * Actividad donde se muestra el fragment de amigos
 */
public class FriendsActivity extends BaseActivity {
    private static final String TAG = "FriendsActivity";

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_friends);
        setSupportActionBar(toolbar);

        // Not null here because setSupportActionBar has just installed the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing extra gives null, which is passed to the fragment unchanged.
        String uid = getIntent().getStringExtra("uid");
        String name = getIntent().getStringExtra("name");

        // replace drops whatever fragment R.id.main held, so a recreated activity also gets a
        // fresh fragment.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main, BaseFriendsFragment.newInstance(uid, name, false, MapSharedActivity.class, NewLoginActivity.class))
                .commit();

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

}
