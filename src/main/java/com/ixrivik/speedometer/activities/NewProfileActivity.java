/*
 * Edits the user's body weight and handles logout on top of the inherited profile screen. fWeight
 * always holds kilograms, and isKg only chooses how it is shown, so pound views multiply by LIBRA
 * and pound input is divided by it. showWeightDialog snapshots the weight and unit. While the
 * dialog is open, the text watcher and the unit popup menu update fWeight and isKg live. OK
 * validates the value and saves it to PreferencesTaxiMetro and Firebase, while Cancel or dismissal
 * restores the snapshot. Logout wipes local data and preferences, signs out of Google, Facebook
 * and Firebase, and leaves with RESULT_OK.
 */
package com.ixrivik.speedometer.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.ixrivik.speedometer.R;
import com.ixdavio.db.DataBaseManager;
import com.ixdavio.db.FirebaseManager;
import com.ixdavio.helpers.PreferencesTaxiMetro;

import java.util.Locale;

import profile.ProfileActionListener;

public class NewProfileActivity extends profile.NewProfileActivity implements ProfileActionListener {

    private static final String TAG = "NewProfileActivity";
    private GoogleApiClient googleApiClient;
    private  TextView errorText;

    // Pounds per kilogram
    private float LIBRA = 2.20462f;
    /**
     * Gate for WeightTextWatcher. While it is true, each text change is parsed into fWeight. When
     * it is false, the next change is skipped and the flag is set back to true.
     */
    private boolean change = false;
    private EditText weightEditText;
    public boolean isKg;
    private TextView weightType;
    /**
     * Weight and unit captured when the weight dialog opens, so Cancel or dismissal can undo the
     * live edits made by the watcher and the unit menu.
     */
    private float prevfWeight;
    private boolean prevIsKg;
    private PreferencesTaxiMetro preferencesTaxiMetro;
    private View wrapperWeight;
    /**
     * Current weight, always in kilograms. A value of 0 means no saved weight and leaves the
     * dialog field empty.
     */
    private float fWeight;
    private TextView weightViewTv;

    /**
     * Restores the snapshot taken in showWeightDialog. weightViewTv is only rewritten by OK, so
     * only the two fields need resetting.
     */
    class CancelWeightClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            isKg = prevIsKg;
            fWeight = prevfWeight;
        }
    }

    /**
     * Switches the dialog's unit and rewrites the field from the stored kilograms rather than from
     * the typed text, so repeated switches do not add rounding. For example, 68.04 kg shows as
     * "68.04", then as "150.00" in pounds.
     */
    class WeightUnitMenuListener implements PopupMenu.OnMenuItemClickListener {
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.kg) {
                // Clearing the flag makes the watcher skip the change caused by the setText below.
                // That stops the converted text from being parsed back as a new value. The watcher
                // then sets the flag to true again. An empty field gets no setText, so the flag
                // stays set.
                change = weightEditText.getText().toString().isEmpty();
                isKg = true;
                weightType.setText(R.string.weight_kg);
                if (!weightEditText.getText().toString().isEmpty()) {
                    try {
                        weightEditText.setText(String.format(Locale.US, "%.2f", fWeight).replace(",", "."));
                    } catch (NumberFormatException e) {
                        weightEditText.setText("");
                    }
                }
            } else if (itemId == R.id.lb) {
                change = weightEditText.getText().toString().isEmpty();
                isKg = false;
                weightType.setText(R.string.weight_lb);
                if (!weightEditText.getText().toString().isEmpty()) {
                    try {
                        weightEditText.setText(String.format(Locale.US, "%.2f", (double) fWeight * LIBRA).replace(",", "."));
                    } catch (NumberFormatException e) {
                        weightEditText.setText("");
                    }
                }
            }
            return false;
        }
    }

    public void changeName() {
        FirebaseManager.saveName();
    }

    /**
     * Asks for confirmation first. On Yes it deletes the stored coordinates, history, altitude and
     * speed, clears every default shared preference, and then signs out of each provider before
     * reporting RESULT_OK and going back.
     */
    public void onLogout() {
        new AlertDialog.Builder(this).setTitle(R.string.logout).setMessage(R.string.sure).setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                DataBaseManager.deleteCoordinates();
                DataBaseManager.deleteAllHistory();
                DataBaseManager.deleteAltitude();
                DataBaseManager.deleteSpeed();
                edit.clear();
                edit.apply();
                // Google sign-out failures are only logged, so the Facebook and Firebase sign-outs
                // below still run.
                try {
                    Auth.GoogleSignInApi.signOut(googleApiClient);
                    googleApiClient.stopAutoManage(NewProfileActivity.this);
                    googleApiClient.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "Error restart select account: " + e.getMessage());
                }
                LoginManager.getInstance().logOut();
                FirebaseAuth.getInstance().signOut();
                // RESULT_OK is reported to the caller before leaving.
                setResult(RESULT_OK);
                onBackPressed();
            }
        }).setNegativeButton(R.string.sNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * setAtributo is called before super.onCreate. Right after it, this activity is assigned to
     * the inherited listener field.
     */
    protected void onCreate(@Nullable Bundle bundle) {
        setAtributo(Color.BLACK, R.drawable.button_yellow);
        super.onCreate(bundle);
        listener = this;
        preferencesTaxiMetro = new PreferencesTaxiMetro(this);
        // The auto-managed Google client requests an ID token and email. onLogout signs it out and
        // onDestroy disconnects it. Connection failures are ignored.
        googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            }
        }).addApi(Auth.GOOGLE_SIGN_IN_API, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build()).build();
        ((ImageView) findViewById(R.id.iconTypeView)).setImageResource(R.drawable.ic_weight);
        weightViewTv = findViewById(R.id.typeView);
        wrapperWeight = findViewById(R.id.wrapperType);
        wrapperWeight.setOnClickListener(view -> showWeightDialog());
        wrapperWeight.setVisibility(View.VISIBLE);
        isKg = preferencesTaxiMetro.isKG();
        fWeight = 0f;
        // The saved weight is a kilogram string. With none saved, fWeight stays 0 and the label
        // reads "0.00".
        if (preferencesTaxiMetro.getWeight() != null) {
            fWeight = Float.parseFloat(preferencesTaxiMetro.getWeight());
        }
        // Locale.US fixes the dot as the decimal separator, which is what Float.parseFloat accepts
        // when the text is read back.
        if (isKg) {
            weightViewTv.setText(String.format(Locale.US, "%.2f", fWeight).replace(",", ".") + " " + getString(R.string.weight_kg));
        } else {
            weightViewTv.setText(String.format(Locale.US, "%.2f", fWeight * LIBRA).replace(",", ".") + " " + getString(R.string.weight_lb));
        }
    }
    /**
     * Builds a new dialog on each call. It snapshots fWeight and isKg, shows the value in the
     * current unit (leaving the field empty when the weight is 0), moves the cursor to the end and
     * attaches a fresh watcher to the new field.
     */
    void showWeightDialog() {
        WeightUnitClickListener unitClickListener = new WeightUnitClickListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.weight);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_weight, null);
        dialogView.findViewById(R.id.wrapperWeightDialog).setOnClickListener(view -> unitClickListener.onClick(view));
        weightType = dialogView.findViewById(R.id.headerWeight);
        change = true;
        prevIsKg = isKg;
        prevfWeight = fWeight;
        if (isKg) {
            weightType.setText(R.string.weight_kg);
        } else {
            weightType.setText(R.string.weight_lb);
        }
        weightEditText = dialogView.findViewById(R.id.weightEditText);
        if (fWeight != 0.0f) {
            if (isKg) {
                weightEditText.setText(String.format(Locale.US, "%.2f", fWeight).replace(",", "."));
            } else {
                weightEditText.setText(String.format(Locale.US, "%.2f", fWeight * LIBRA).replace(",", "."));
            }
        }
        weightEditText.setSelection(weightEditText.getText().length());
        errorText = dialogView.findViewById(R.id.error);
        // The watcher is added only after the initial text is set, so that text is not parsed
        // back. change was set to true above, so the first user edit is parsed.
        weightEditText.addTextChangedListener(new WeightTextWatcher());
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.button_cancel, new CancelWeightClickListener());
        // Back and outside taps undo the live edits as Cancel does.
        builder.setOnCancelListener(dialogInterface -> new CancelWeightClickListener().onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE));
        // The OK listener is attached to the button after show so it replaces the default one. The
        // dialog then stays open on empty or bad input and closes only through dismiss below.
        builder.setPositiveButton(R.string.button_ok, null);
        AlertDialog dialog = builder.create();
        // The keyboard opens with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            if (weightEditText.getText().toString().equals("")) {
                errorText.setText(R.string.message_empty);
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            try {
                fWeight = Float.parseFloat(weightEditText.getText().toString());
            } catch (NumberFormatException e) {
                errorText.setText(R.string.message_num_valid);
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            // Pounds are converted to kilograms before saving. Typing 150 in pounds stores 150 /
            // 2.20462 ≈ 68.04, and the label shows 150.00 again with the pound unit.
            if (isKg) {
                weightViewTv.setText(String.format(Locale.US, "%.2f", fWeight).replace(",", ".") + " " + getString(R.string.weight_kg));
            } else {
                fWeight = fWeight / LIBRA;
                weightViewTv.setText(String.format(Locale.US, "%.2f", fWeight * LIBRA).replace(",", ".") + " " + getString(R.string.weight_lb));
            }
            // The preferences are written before the two Firebase save calls.
            preferencesTaxiMetro.setWeight(String.valueOf(fWeight));
            preferencesTaxiMetro.setIsKG(isKg);
            FirebaseManager.saveWeight();
            FirebaseManager.saveIsKG();
            dialog.dismiss();
        });
    }

    class WeightUnitClickListener implements View.OnClickListener {
        public void onClick(View view) {
            popupMenuWeight(view);
        }
    }

    class WeightTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * While change is true, each edit is parsed into kilograms, with commas read as dots, so
         * "70,5" in kilograms gives 70.5. An empty field leaves fWeight unchanged. Unparsable text
         * clears the field and sets fWeight to 0; the clearing re-enters this method with empty
         * text and changes nothing more.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (change) {
                if (!weightEditText.getText().toString().isEmpty()) {
                    try {
                        if (isKg) {
                            fWeight = Float.parseFloat(weightEditText.getText().toString().replace(",", "."));
                        } else {
                            fWeight = Float.parseFloat(weightEditText.getText().toString().replace(",", ".")) / LIBRA;
                        }
                    } catch (NumberFormatException e) {
                        weightEditText.setText("");
                        fWeight = 0.0f;
                    }
                }
                return;
            }
            // Reached only when the unit menu has cleared change before rewriting the text. That
            // one change is skipped and the flag is reset.
            change = true;
        }
    }

    public void popupMenuWeight(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_weight, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new WeightUnitMenuListener());
        popupMenu.show();
    }

    /**
     * Releases the Google client built in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        if (googleApiClient != null) {
            googleApiClient.stopAutoManage(this);
            googleApiClient.disconnect();
        }
    }
}
