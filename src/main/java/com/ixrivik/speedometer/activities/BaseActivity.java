/*
 * Abstract base for the app's screens. In onCreate it fills the SpeedApp ad data the first time it
 * finds none, sets the interstitial unit id, and only then calls super.onCreate. It also offers
 * three dialogs: one asks the user to turn on location and opens the system settings for a result,
 * one offers sign-in through NewLoginActivity, and one offers to open FriendsActivity.
 */
package com.ixrivik.speedometer.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.ixrivik.speedometer.R;
import com.ixrivik.speedometer.application.SpeedApp;
import com.ixdavio.activities.BaseTaximetroActivity;
import com.ixdavio.util.UtilTaximeter;

public abstract class BaseActivity extends BaseTaximetroActivity {
    private static final String TAG = "BaseTaximetroActivity";

    /**
     * Request code for the location-settings screen; it comes back in onActivityResult when the
     * user returns from there.
     */
    public static final int GPS_RESULT = 8001;

    /**
     * Set to true only by the sign-in button in dialogSignIn; nothing in this class resets it.
     */
    public boolean goSignIn = false;

    /**
     * Passed to UtilTaximeter to pick the offline ad images and URLs.
     */
    int appID = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Initialise the ad data only once per application
        if (((SpeedApp)getApplication()).getFbAppId() == null) {
            ((SpeedApp)getApplication()).setAllInitData(
                    getResources().getString(R.string.admobBannerNative),
                    getResources().getString(R.string.admobAppId),
                    UtilTaximeter.adsOfflineArray(appID),
                    UtilTaximeter.adsUrlOfflineArray(appID), getResources().getString(R.string.fbAppId)
            );
        }

        // This and the ad data above are set before super.onCreate, so both are in place when the
        // inherited onCreate runs.
        SetAdUnitId(getString(R.string.admob_interstitial));

        super.onCreate(savedInstanceState);
    }






    public void signIn() {

        Intent intent = new Intent(this, NewLoginActivity.class);
        // Sends LOGGED as 0 to the login screen.
        intent.putExtra("LOGGED", 0);
        startActivity(intent);

    }

    public void buildAlertMessageNoGps() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Because the dialog is not cancelable, the back key and outside touches do not close it;
        // only its two buttons do.
        builder.setMessage(R.string.dialog_gps_message)
                .setCancelable(false)
                .setPositiveButton(R.string.button_active, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_RESULT);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

    }

    public void dialogSignIn() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(BaseActivity.this);
        dialog.setTitle(R.string.dialog_signIn_title);
        dialog.setMessage(R.string.dialog_signIn_message);

        dialog.setPositiveButton(R.string.button_signIn, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                    goSignIn = true;
                    signIn();
            }

        });

        dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Declining replaces UID and NAME on this activity's intent with empty strings, so
                // later reads of those extras get "" rather than the earlier values.
                getIntent().putExtra("UID", "");
                getIntent().putExtra("NAME", "");

            }

        });

        dialog.create().show();

    }

    public void dialogFriends() {

        // Skipped while the activity is finishing, because its window may already be gone and
        // showing a dialog on it can fail.
        if (!isFinishing()) {

            AlertDialog.Builder dialog = new AlertDialog.Builder(BaseActivity.this);
            dialog.setTitle(R.string.dialog_add_friend_title);
            dialog.setMessage(R.string.dialog_add_friend_description);

            dialog.setPositiveButton(R.string.button_invite_friends, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    startActivity(new Intent(BaseActivity.this, FriendsActivity.class));

                }

            });

            // The negative button does nothing beyond the dialog's own dismissal.
            dialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

            });

            dialog.create().show();

        }
    }






}
