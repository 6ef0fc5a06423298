package com.ixrivik.speedometer.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;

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
    private boolean change = false;
    private EditText weightEditText;
    public boolean isKg;
    private TextView weightType;
    private float prevfWeight;
    private boolean prevIsKg;
    private PreferencesTaxiMetro preferencesTaxiMetro;
    private View wrapperWeight;
    private float fWeight;
    private TextView weightViewTv;

    /**
     * Restores the values saved when the dialog opened. The text watcher and the unit menu change
     * fWeight and isKg live while the dialog is open, so cancelling must undo them.
     */
    class CancelWeightClickListener implements DialogInterface.OnClickListener {
        CancelWeightClickListener() {
        }

        public void onClick(DialogInterface dialogInterface, int i) {
            NewProfileActivity.this.isKg = NewProfileActivity.this.prevIsKg;
            NewProfileActivity.this.fWeight = NewProfileActivity.this.prevfWeight;
        }
    }

    /**
     * Switching units converts only the text shown in the field. fWeight stays in kilograms. For
     * example, 70 kg shows as 154.32 in lb (70 × 2.20462).
     */
    class WeightUnitMenuListener implements PopupMenu.OnMenuItemClickListener {
        WeightUnitMenuListener() {
        }

        public boolean onMenuItemClick(MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if (itemId == R.id.kg) {
                // Clearing the flag makes the watcher skip the change caused by the setText below.
                // That stops the converted text from being parsed back as a new value. The watcher
                // then sets the flag to true again. An empty field gets no setText, so the flag
                // stays set.
                NewProfileActivity.this.change = NewProfileActivity.this.weightEditText.getText().toString().isEmpty();
                NewProfileActivity.this.isKg = true;
                NewProfileActivity.this.weightType.setText(R.string.weight_kg);
                if (!NewProfileActivity.this.weightEditText.getText().toString().isEmpty()) {
                    try {
                        NewProfileActivity.this.weightEditText.setText(String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(NewProfileActivity.this.fWeight)}).replace(",", "."));
                    } catch (NumberFormatException e) {
                        NewProfileActivity.this.weightEditText.setText("");
                    }
                }
            } else if (itemId == R.id.lb) {
                NewProfileActivity.this.change = NewProfileActivity.this.weightEditText.getText().toString().isEmpty();
                NewProfileActivity.this.isKg = false;
                NewProfileActivity.this.weightType.setText(R.string.weight_lb);
                if (!NewProfileActivity.this.weightEditText.getText().toString().isEmpty()) {
                    try {
                        NewProfileActivity.this.weightEditText.setText(String.format(Locale.US, "%.2f", new Object[]{Double.valueOf(((double) NewProfileActivity.this.fWeight) * ((double) NewProfileActivity.this.LIBRA))}).replace(",", "."));
                    } catch (NumberFormatException e2) {
                        NewProfileActivity.this.weightEditText.setText("");
                    }
                }
            }
            return false;
        }
    }

    public void changeName() {
        FirebaseManager.saveName();
    }

    public void onLogout() {
        // Logging out wipes the local tables and all default shared preferences. It then signs out
        // of Google, Facebook and Firebase.
        new AlertDialog.Builder(this).setTitle(R.string.logout).setMessage(R.string.sure).setPositiveButton(R.string.sYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(NewProfileActivity.this.getApplicationContext()).edit();
                DataBaseManager.deleteCoordinates();
                DataBaseManager.deleteAllHistory();
                DataBaseManager.deleteAltitude();
                DataBaseManager.deleteSpeed();
                edit.clear();
                edit.apply();
                // The Google calls are wrapped so a failure there does not stop the Facebook and
                // Firebase sign-outs below.
                try {
                    Auth.GoogleSignInApi.signOut(NewProfileActivity.this.googleApiClient);
                    NewProfileActivity.this.googleApiClient.stopAutoManage(NewProfileActivity.this);
                    NewProfileActivity.this.googleApiClient.disconnect();
                } catch (Exception e) {
                    Log.e(NewProfileActivity.TAG, "Error restart select account: " + e.getMessage());
                }
                LoginManager.getInstance().logOut();
                FirebaseAuth.getInstance().signOut();
                // -1 is RESULT_OK, reported to the caller before leaving.
                NewProfileActivity.this.setResult(-1);
                NewProfileActivity.this.onBackPressed();
            }
        }).setNegativeButton(R.string.sNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }).show();
    }

    protected void onCreate(@Nullable Bundle bundle) {
        // Must run before super.onCreate, because the parent builds its UI there.
        setAtributo(ViewCompat.MEASURED_STATE_MASK, R.drawable.button_yellow);
        super.onCreate(bundle);
        // The parent reports profile actions (changeName, onLogout) through this listener.
        listener = this;
        preferencesTaxiMetro = new PreferencesTaxiMetro(this);
        // Auto-manage ties the client's connect and disconnect to this activity's lifecycle.
        // Connection failures are ignored here.
        this.googleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
            }
        }).addApi(Auth.GOOGLE_SIGN_IN_API, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build()).build();
        ((ImageView) findViewById(R.id.iconTypeView)).setImageResource(R.drawable.ic_weight);
        weightViewTv = (TextView) findViewById(R.id.typeView);
        wrapperWeight = findViewById(R.id.wrapperType);
        wrapperWeight.setOnClickListener(view -> showWeightDialog());
        wrapperWeight.setVisibility(0);
        isKg = preferencesTaxiMetro.isKG();
        // Weight is stored as a kilogram string. With no stored value it defaults to 0.
        fWeight = 0f;
        if (preferencesTaxiMetro.getWeight() != null) {
            fWeight = Float.parseFloat(preferencesTaxiMetro.getWeight());
        }
        if (isKg) {
            weightViewTv.setText(String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(fWeight)}).replace(",", ".") + " " + getString(R.string.weight_kg));
        } else {
            weightViewTv.setText(String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(fWeight * LIBRA)}).replace(",", ".") + " " + getString(R.string.weight_lb));
        }
    }
    /**
     * Snapshots the current weight and unit into prevfWeight and prevIsKg so Cancel can restore
     * them.
     */
    void showWeightDialog() {
        WeightUnitClickListener unitClickListener = new WeightUnitClickListener();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.weight);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_weight, null);
        inflate.findViewById(R.id.wrapperWeightDialog).setOnClickListener(view -> unitClickListener.onClick(view));
        this.weightType = (TextView) inflate.findViewById(R.id.headerWeight);
        // Set before the field is filled. The watcher is attached only after the initial setText,
        // so pre-filling never parses.
        this.change = true;
        this.prevIsKg = this.isKg;
        this.prevfWeight = this.fWeight;
        if (this.isKg) {
            this.weightType.setText(R.string.weight_kg);
        } else {
            this.weightType.setText(R.string.weight_lb);
        }
        this.weightEditText = (EditText) inflate.findViewById(R.id.weightEditText);
        // A zero weight leaves the field empty rather than showing 0.00.
        if (this.fWeight != 0.0f) {
            if (this.isKg) {
                this.weightEditText.setText(String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(this.fWeight)}).replace(",", "."));
            } else {
                this.weightEditText.setText(String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(this.fWeight * this.LIBRA)}).replace(",", "."));
            }
        }
        // Puts the cursor after the pre-filled text.
        this.weightEditText.setSelection(this.weightEditText.getText().length());
        this.errorText = (TextView) inflate.findViewById(R.id.error);
        this.weightEditText.addTextChangedListener(new WeightTextWatcher());
        builder.setView(inflate);
        builder.setNegativeButton(R.string.button_cancel, new CancelWeightClickListener());
        // Back and outside taps undo the live edits as Cancel does.
        builder.setOnCancelListener(dialogInterface -> new CancelWeightClickListener().onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE));
        // No listener is given here, so the dialog does not dismiss itself on OK. The real handler
        // is attached after show(), because getButton returns null before then. That lets invalid
        // input keep the dialog open.
        builder.setPositiveButton(R.string.button_ok, null);
        AlertDialog create = builder.create();
        // 4 is SOFT_INPUT_STATE_ALWAYS_VISIBLE, so the keyboard opens with the dialog.
        create.getWindow().setSoftInputMode(4);
        create.show();
        create.getButton(-1).setOnClickListener(view -> {
            if (this.weightEditText.getText().toString().equals("")) {
                this.errorText.setText(R.string.message_empty);
                this.errorText.setVisibility(0);
                return;
            }
            try {
                // Unlike the watcher, this parse does not turn ',' into '.'. "70,5" is therefore
                // rejected here.
                this.fWeight = Float.parseFloat(this.weightEditText.getText().toString());
            } catch (NumberFormatException e) {
                this.errorText.setText(R.string.message_num_valid);
                this.errorText.setVisibility(0);
                return;
            }
            if (this.isKg) {
                this.weightViewTv.setText(String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(this.fWeight)}).replace(",", ".") + " " + getString(R.string.weight_kg));
            } else {
                // Pounds typed by the user are converted to kilograms before saving, e.g. 150 lb
                // becomes about 68.04 kg. The label multiplies back to show pounds.
                this.fWeight = this.fWeight / this.LIBRA;
                this.weightViewTv.setText(String.format(Locale.US, "%.2f", new Object[]{Float.valueOf(this.fWeight * this.LIBRA)}).replace(",", ".") + " " + getString(R.string.weight_lb));
            }
            // Preferences are written before the Firebase saves are called.
            this.preferencesTaxiMetro.setWeight(String.valueOf(this.fWeight));
            this.preferencesTaxiMetro.setIsKG(this.isKg);
            FirebaseManager.saveWeight();
            FirebaseManager.saveIsKG();
            create.dismiss();
        });
    }

    class WeightUnitClickListener implements View.OnClickListener {
        WeightUnitClickListener() {
        }

        public void onClick(View view) {
            popupMenuWeight(view);
        }
    }

    class WeightTextWatcher implements TextWatcher {
        public void afterTextChanged(Editable editable) {
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        WeightTextWatcher() {
        }

        /**
         * Keeps fWeight in kilograms while the user types. Pound input is divided by LIBRA.
         */
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            float parseFloat;
            if (NewProfileActivity.this.change) {
                if (!NewProfileActivity.this.weightEditText.getText().toString().isEmpty()) {
                    try {
                        if (NewProfileActivity.this.isKg) {
                            // Float.parseFloat accepts only '.', so a comma decimal separator is
                            // turned into a dot first.
                            NewProfileActivity.this.fWeight = Float.parseFloat(NewProfileActivity.this.weightEditText.getText().toString().replace(",", "."));
                        } else {
                            parseFloat = Float.parseFloat(NewProfileActivity.this.weightEditText.getText().toString().replace(",", "."));
                            NewProfileActivity.this.fWeight = parseFloat / NewProfileActivity.this.LIBRA;
                        }
                    } catch (NumberFormatException e) {
                        // Clearing the field re-enters this watcher. The empty text is then
                        // skipped, leaving fWeight at 0.
                        NewProfileActivity.this.weightEditText.setText("");
                        NewProfileActivity.this.fWeight = 0.0f;
                    }
                }
                return;
            }
            NewProfileActivity.this.change = true;
        }
    }

    public void popupMenuWeight(View view) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_weight, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new WeightUnitMenuListener());
        popupMenu.show();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Matches the enableAutoManage call in onCreate. The null check covers a destroy that
        // happens before the client was built.
        if (this.googleApiClient != null) {
            this.googleApiClient.stopAutoManage(this);
            this.googleApiClient.disconnect();
        }
    }
}
