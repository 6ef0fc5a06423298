/*
 * Shows the app settings screen and keeps its entries in step with PreferencesTaxiMetro. The
 * activity hosts myPreferenceFragment under a toolbar; the toolbar's back arrow and the back key
 * both finish with RESULT_OK. The fragment shows the saved speed unit and transport type as
 * summaries. It saves new choices and posts a ChangeTypeSpeedEvent on the EventBus, and it posts
 * KeepScreenOnEvent when the keep-screen entry changes. Of the two auth entries, only the one
 * matching the saved sign-in flag is kept. The screens those entries open return here, and the
 * activity then restarts itself so the entries are rebuilt. An update entry compares a remote
 * config version code with a local one.
 */
package com.ixrivik.speedometer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.ixrivik.speedometer.R;
import com.ixdavio.bus.ChangeTypeSpeedEvent;
import com.ixdavio.bus.KeepScreenOnEvent;
import com.ixdavio.helpers.PreferencesTaxiMetro;
import com.ixdavio.helpers.TaximetroConstants;

import org.greenrobot.eventbus.EventBus;

public class SettingsActivity extends BaseActivity {

    Toolbar mToolbar;

    /**
     * Setup is split over the lifecycle. onCreate inflates the XML and creates
     * preferencesTaxiMetro, and onActivityCreated reads the screen and wires every entry. Only
     * then do onResume and onPause register and unregister the shared preference listener, which
     * needs preferenceScreen to be set.
     */
    public static class myPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private Context ctx;
        private PreferenceScreen preferenceScreen;
        private Preference prefAuth;
        private Preference prefAuthSession;
        private SharedPreferences.Editor editor;
        private Preference typeSpeed;
        private Preference prefUpdates;
        private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        /**
         * Local version code that checkVersion compares with the remote one.
         */
        private int codeLocal = 38;
        private String nameLocal = "1.2.21";
        private PreferencesTaxiMetro preferencesTaxiMetro;
        private Preference typeTransport;

        class UpdatesClickListener implements Preference.OnPreferenceClickListener {
            public boolean onPreferenceClick(Preference preference) {
                checkVersion();
                return true;
            }
        }

        class SessionClickListener implements Preference.OnPreferenceClickListener {
            public boolean onPreferenceClick(Preference preference) {
                startActivityForResult(preference.getIntent(), 453);
                return true;
            }
        }

        class LoginClickListener implements Preference.OnPreferenceClickListener {
            public boolean onPreferenceClick(Preference preference) {
                // The "LOGGED" extra of 0 is put on the preference's own intent before that intent
                // is started with request code 451.
                preference.getIntent().putExtra("LOGGED", 0);
                startActivityForResult(preference.getIntent(), 451);
                return true;
            }
        }

        /**
         * Maps the list values "1" to "5" onto a transport type and its summary. Any other value
         * saves nothing and keeps the old summary, yet the event is still posted and returning
         * true lets the preference store the value.
         */
        class TransportChangeListener implements Preference.OnPreferenceChangeListener {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals("2")) {
                    preferencesTaxiMetro.setTypeTransport(TaximetroConstants.BIKE);
                    typeTransport.setSummary(getString(R.string.bike));
                } else if (newValue.equals("3")) {
                    preferencesTaxiMetro.setTypeTransport(TaximetroConstants.RUN);
                    typeTransport.setSummary(getString(R.string.run));
                } else if (newValue.equals("4")) {
                    preferencesTaxiMetro.setTypeTransport(TaximetroConstants.SKATING);
                    typeTransport.setSummary(getString(R.string.skating));
                } else if (newValue.equals("1")) {
                    preferencesTaxiMetro.setTypeTransport(TaximetroConstants.CAR);
                    typeTransport.setSummary(getString(R.string.car));
                } else if (newValue.equals("5")) {
                    preferencesTaxiMetro.setTypeTransport(TaximetroConstants.MOTO);
                    typeTransport.setSummary(getString(R.string.moto));
                }
                EventBus.getDefault().post(new ChangeTypeSpeedEvent());
                return true;
            }
        }

        /**
         * "1" selects km/h and "3" selects knots. Every other value, including an unexpected one,
         * falls back to mph.
         */
        class SpeedTypeChangeListener implements Preference.OnPreferenceChangeListener {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (newValue.equals("1")) {
                    preferencesTaxiMetro.setTypeSpeed(TaximetroConstants.KPH);
                    typeSpeed.setSummary(getString(R.string.kph));
                } else if (newValue.equals("3")) {
                    preferencesTaxiMetro.setTypeSpeed(TaximetroConstants.KNOT);
                    typeSpeed.setSummary(getString(R.string.knot));
                } else {
                    preferencesTaxiMetro.setTypeSpeed(TaximetroConstants.MPH);
                    typeSpeed.setSummary(getString(R.string.mph));
                }
                EventBus.getDefault().post(new ChangeTypeSpeedEvent());
                return true;
            }
        }

        /**
         * Reads the remote version code and name and shows the update dialog only when the remote
         * code is higher. A remote code of 39 against 38 shows the dialog; an equal or lower code
         * shows the latest-version toast.
         */
        public void checkVersion() {
            int remoteCode = (int) remoteConfig.getLong("android_version_code");
            String remoteName = remoteConfig.getString("android_version_name");
            if (remoteCode > codeLocal) {
                showVersionDialog(remoteName);
            } else {
                Toast.makeText(getActivity(), R.string.message_last_version, Toast.LENGTH_SHORT).show();
            }
        }

        void showVersionDialog(String versionName) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.preferences_update_title);
            builder.setMessage(String.format(getString(R.string.preferences_update_content, versionName)));
            // Opens store_page first and falls back to store_page_in when no activity can handle
            // the first URI.
            builder.setPositiveButton(R.string.button_download, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.store_page)));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_page_in))));
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.button_not_now, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }

        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            addPreferencesFromResource(R.xml.pref_general);
            ctx = getActivity().getApplicationContext();
            preferencesTaxiMetro = new PreferencesTaxiMetro(ctx);
        }

        public void onResume() {
            super.onResume();
            preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        public void onPause() {
            super.onPause();
            preferenceScreen.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        public void onActivityCreated(Bundle bundle) {
            super.onActivityCreated(bundle);
            preferenceScreen = getPreferenceScreen();
            setupSimplePreferencesScreen();
        }

        /**
         * Wires the entries in order. prefAuth must be found before isAuth is called, because
         * isAuth reads prefAuth's key and context.
         */
        private void setupSimplePreferencesScreen() {
            findPreference("keepScreen").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    EventBus.getDefault().post(new KeepScreenOnEvent());
                    return true;
                }
            });
            typeSpeed = findPreference("type");
            // The summary defaults to km/h and changes only for a saved MPH or KNOT type.
            String speedUnit = getString(R.string.kph);
            if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.MPH) {
                speedUnit = getString(R.string.mph);
            } else {
               if (preferencesTaxiMetro.getTypeSpeed() == TaximetroConstants.KNOT) {
                    speedUnit = getString(R.string.knot);
                }
            }
            typeSpeed.setSummary(speedUnit);
            typeSpeed.setOnPreferenceChangeListener(new SpeedTypeChangeListener());
            typeTransport = findPreference("transport");
            // The stored transport type is matched against the raw values 1 to 5. Any other value
            // keeps the summary from the XML.
            switch (preferencesTaxiMetro.getTypeTransport()) {
                case 1:
                    typeTransport.setSummary(getString(R.string.car));
                    break;
                case 2:
                    typeTransport.setSummary(getString(R.string.bike));
                    break;
                case 3:
                    typeTransport.setSummary(getString(R.string.run));
                    break;
                case 4:
                    typeTransport.setSummary(getString(R.string.skating));
                    break;
                case 5:
                    typeTransport.setSummary(getString(R.string.moto));
                    break;
            }
            typeTransport.setOnPreferenceChangeListener(new TransportChangeListener());
            prefAuthSession = findPreference("authSesion");
            prefAuth = findPreference("isAuthenticated");
            // Exactly one auth entry stays in the category: the session entry when signed in, and
            // the sign-in entry otherwise. Only the kept entry gets a click listener.
            PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference("category_auth");
            if (isAuth()) {
                preferenceCategory.removePreference(prefAuth);
                prefAuthSession.setOnPreferenceClickListener(new SessionClickListener());
            } else {
                preferenceCategory.removePreference(prefAuthSession);
                prefAuth.setOnPreferenceClickListener(new LoginClickListener());
            }
            setSummaryPrefLogin();
            prefUpdates = findPreference("updates");
            prefUpdates.setOnPreferenceClickListener(new UpdatesClickListener());
        }

        /**
         * Restarting the activity rebuilds the screen so the auth entries match the new state.
         * Request codes 451 and 452 restart whatever the result. Code 453 restarts only on
         * RESULT_OK, so a cancelled session screen leaves this screen as it is.
         */
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == 451) {
                setSummaryPrefLogin();
                getActivity().finish();
                getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
            } else if (requestCode == 452) {
                setSummaryPrefLogin();
                getActivity().finish();
                getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
            } else if (requestCode == 453 && resultCode == Activity.RESULT_OK) {
                getActivity().finish();
                getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        }

        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (isAdded()) {
            }
        }

        /**
         * The user counts as signed in when the default shared preferences hold true under the
         * isAuthenticated entry's key. A missing value counts as false.
         */
        private boolean isAuth() {
            return PreferenceManager.getDefaultSharedPreferences(prefAuth.getContext()).getBoolean(prefAuth.getKey(), false);
        }

        /**
         * The summary is set on prefAuth even when that entry has been removed from the category.
         */
        private void setSummaryPrefLogin() {
            if (isAuth()) {
                prefAuth.setSummary(R.string.preferences_logout);
            } else {
                prefAuth.setSummary(R.string.preferences_guest);
            }
        }
    }

    class NavigationClickListener implements View.OnClickListener {
        public void onClick(View view) {
            onBackPressed();
        }
    }

    /**
     * Both the toolbar arrow and the back key end here, returning RESULT_OK with the intent that
     * started the activity.
     */
    public void onBackPressed() {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationOnClickListener(new NavigationClickListener());
        // The fragment is placed in frmPreferences only after the toolbar and its navigation
        // listener are set up.
        getFragmentManager().beginTransaction().replace(R.id.frmPreferences, new myPreferenceFragment()).commit();
    }
}
