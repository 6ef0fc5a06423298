/*
 * Signs a user in to Firebase Auth with email and password, then records the signed-in account in
 * the default SharedPreferences and reports it to the host activity. onViewCreated styles the
 * toolbar and buttons and wires the sign-in click, which checks both fields, shows a progress
 * dialog and calls signInWithEmailAndPassword. When sign-in succeeds and the email is verified,
 * syncUserDataProvider writes provider flags and profile fields. It then either hands an
 * AccountUser to the host straight away or first runs DownloadImagePrefTask, which stores the
 * photo as Base64 before handing it over. setAtributos must run before the view is created,
 * because only onViewCreated reads the styling fields.
 */
package login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.internal.zzh;
import com.fentaza.leositesbase_lib.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import objects.AccountUser;
import objects.PreferenceLeositesManager;

import org.json.JSONException;
import org.json.JSONObject;

import util.Utils;

/**
 * Implements TextWatcher only for the password field, whose text decides whether the sign-in
 * button is enabled.
 */
public class LoginSignInFragment extends Fragment implements TextWatcher {
    public static final String TAG = "LoginSignInFragment";

    /**
     * Set in onAttach(Context) and used for preferences, the back icon, the progress dialog and
     * the default SharedPreferences.
     */
    private Context context;
    /**
     * Both host callbacks come from the activity cast in onAttach(Activity), so the host must
     * implement both interfaces or attaching throws ClassCastException.
     */
    private LoginCompleteListener listener;

    private TextInputEditText emailView, passwordView;
    private Button buttonSignIn;

    private FirebaseAuth auth;
    private ProgressDialog progressDialog;

    /**
     * Only used to ask whether the current session is anonymous before an email sign-in.
     */
    private PreferenceLeositesManager preferenceFentazaManager;

    /**
     * Styling defaults used when setAtributos is not called before onViewCreated, e.g. black
     * button text and background resource 0.
     */
    private int color = Color.BLACK;
    private int backgroundResource = 0;
    private boolean toolbarBlanco = false;
    private int accentColor = 0;
    private LoginActionListener actionListener;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_sign_in, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.listener = (LoginCompleteListener) activity;
        this.actionListener = (LoginActionListener) activity;
    }

    /**
     * Only stores the values; they take effect only if this runs before onViewCreated, which is
     * where they are read.
     */
    public void setAtributos(int color, int backgroundResource, int accentColor, boolean toolbarBlanco) {
        this.color = color;
        this.backgroundResource = backgroundResource;
        this.accentColor = accentColor;
        this.toolbarBlanco = toolbarBlanco;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        preferenceFentazaManager = new PreferenceLeositesManager(context);

        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.login_email_title);
        // The back icon is tinted to match the title: the accent color when toolbarBlanco is true,
        // otherwise white.
        Drawable d = ContextCompat.getDrawable(context, R.drawable.ic_back);

        if (toolbarBlanco) {
            toolbar.setTitleTextColor(accentColor);
            DrawableCompat.setTint(d, accentColor);
        } else {
            toolbar.setTitleTextColor(Color.WHITE);
            DrawableCompat.setTint(d, Color.WHITE);
        }

        toolbar.setNavigationIcon(d);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation goes through the activity's onBackPressed, so the host decides
                // which screen comes next.
                getActivity().onBackPressed();
            }
        });

        emailView = view.findViewById(R.id.emailView);
        passwordView = view.findViewById(R.id.passwordView);
        // Only the password field is watched, so the sign-in button's enabled state depends on the
        // password alone. An empty email is checked when the button is pressed.
        passwordView.addTextChangedListener(this);
        Button buttonForgot = view.findViewById(R.id.buttonForgot);
        buttonSignIn = view.findViewById(R.id.buttonSignIn);

        buttonForgot.setBackgroundResource(backgroundResource);
        buttonSignIn.setBackgroundResource(backgroundResource);
        buttonSignIn.setTextColor(color);
        buttonForgot.setTextColor(color);

        buttonForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.goRestore();
                }
            }
        });

        buttonSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty email or password shows a field error and never contacts Firebase.
                if (emailView.getText().toString().isEmpty()) {
                    emailView.setError(getString(R.string.error_empty_email));
                } else if (!passwordView.getText().toString().isEmpty()) {
                    showProgress();
                    Utils.hideKeyboard(getActivity());
                    // When the preferences mark an anonymous session, the current user is deleted
                    // before the email sign-in starts; the deletion is started but not waited on.
                    if (preferenceFentazaManager.isAuthenticatedAnonymous()) {
                        auth.getCurrentUser().delete();
                    }
                    auth.signInWithEmailAndPassword(emailView.getText().toString(), passwordView.getText().toString())
                            .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    // The dialog is closed before the result is checked, so every
                                    // outcome ends the spinner.
                                    hideProgress();
                                    // A null exception means success; an unverified email only
                                    // shows a toast, so nothing is stored and the host is not
                                    // called.
                                    if (task.getException() == null) {
                                        FirebaseUser user = task.getResult().getUser();
                                        if (user.isEmailVerified()) {
                                            syncUserDataProvider(user);
                                        } else {
                                            Toast.makeText(getActivity(), R.string.login_account_validate_content, Toast.LENGTH_LONG).show();
                                        }

                                    } else {
                                        hideProgress();
                                        Log.e(TAG, "Error SignIn", task.getException().fillInStackTrace());
                                        // The failure toast is chosen by exception type, checked
                                        // in this order: network, wrong credentials, unknown or
                                        // disabled user, then a generic error.
                                        if (task.getException() instanceof FirebaseNetworkException) {
                                            Toast.makeText(getActivity(), R.string.error_internet, Toast.LENGTH_LONG).show();
                                        } else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                            Toast.makeText(getActivity(), R.string.login_password_wrong_content, Toast.LENGTH_LONG).show();
                                        } else if (task.getException() instanceof FirebaseAuthInvalidUserException) {
                                            Toast.makeText(getActivity(), R.string.login_invalid_user, Toast.LENGTH_LONG).show();
                                        } else {
                                            Toast.makeText(getActivity(), R.string.login_sign_in_error, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            });
                } else {
                    passwordView.setError(getString(R.string.error_empty_pass));
                }
            }
        });

        // Prefills the email field with any address kept by Utils, so the user only needs to type
        // the password.
        if (Utils.getLoginEmail(getActivity()) != null) {
            emailView.setText(Utils.getLoginEmail(context));
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Called after each password edit: any non-empty text enables the button and clearing the
        // field disables it again.
        if (!passwordView.getText().toString().isEmpty()) {
            buttonSignIn.setEnabled(true);
        } else {
            buttonSignIn.setEnabled(false);
        }
    }

    private void showProgress() {
        // The dialog is indeterminate and cancelable, so the user can dismiss it with back while
        // the request keeps running.
        progressDialog = ProgressDialog.show(context,
                null, getString(R.string.com_facebook_loading), true, true);
        progressDialog.show();
    }

    private void hideProgress() {
        // The isAdded check skips dismissing when the result arrives after the fragment has left
        // its activity. Nulling the field makes the second call on the failure path do nothing.
        if (isAdded() && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Writes account state for each provider entry whose id contains "facebook", "google" or
     * "password" (case-insensitive). A later matching entry overwrites the flags and fields
     * written by an earlier one. The host is notified once per matching entry, directly or through
     * the download task. A null user writes nothing.
     */
    private void syncUserDataProvider(FirebaseUser user) {
        if (user != null) {
            AccountUser accountUser = new AccountUser();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            // The Firebase uid is saved before the loop, so it is stored even when no provider
            // entry matches.
            editor.putString("firebaseUserId", user.getUid());
            editor.apply();

            // Kept across providers: a provider without photo reuses the last URL found.
            String urlImg = null;
            for (UserInfo profile : user.getProviderData()) {
                Log.d("PROFILE FIREBASE", profile.getProviderId());
                if (profile.getProviderId().toLowerCase().contains("facebook") ||
                        profile.getProviderId().toLowerCase().contains("google") ||
                        profile.getProviderId().toLowerCase().contains("password")) {
                    String providerId = profile.getProviderId();
                    String uid;
                    editor.putBoolean("isAuthenticated", true);
                    // Exactly one of the three provider flags is set true and the anonymous flag
                    // is cleared, e.g. a "password" entry gives isAuthenticatedFirebase=true and
                    // the rest false.
                    if (providerId.toLowerCase().contains("facebook")) {
                        editor.putBoolean("isAuthenticatedFB", true);
                        editor.putBoolean("isAuthenticatedGPlus", false);
                        editor.putBoolean("isAuthenticatedFirebase", false);
                        editor.putBoolean("isAuthenticatedAnonymous", false);
                        editor.commit();
                    } else if (providerId.toLowerCase().contains("google")) {
                        editor.putBoolean("isAuthenticatedFB", false);
                        editor.putBoolean("isAuthenticatedGPlus", true);
                        editor.putBoolean("isAuthenticatedFirebase", false);
                        editor.putBoolean("isAuthenticatedAnonymous", false);
                        editor.commit();
                    } else if (providerId.toLowerCase().contains("password")) {
                        editor.putBoolean("isAuthenticatedFB", false);
                        editor.putBoolean("isAuthenticatedGPlus", false);
                        editor.putBoolean("isAuthenticatedFirebase", true);
                        editor.putBoolean("isAuthenticatedAnonymous", false);
                        editor.commit();
                    }

                    if (!profile.getUid().contains("@")) {
                        uid = profile.getUid();
                    } else {
                        uid = user.getUid();
                    }

                    String name = profile.getDisplayName();
                    String email = profile.getEmail();
                    // A missing photo URL throws NullPointerException here, which is caught.
                    // urlImg then keeps any URL found in an earlier entry, or stays null.
                    try {
                        urlImg = profile.getPhotoUrl().toString();
                    } catch (NullPointerException ex) {
                        Log.e(TAG, "NO POSEE FOTO");
                    }


                    editor.putString("userId", uid);
                    editor.putString("firebaseUserId", user.getUid());
                    editor.putString("name", name);
                    // When the profile has no email, it is read from the raw user info JSON.
                    // optString gives "" when the key is absent, so in that case no email is
                    // written.
                    if (email != null && !email.isEmpty()) {
                        editor.putString("email", email);
                        editor.putBoolean("validatingEmail", false);
                        editor.putBoolean("emailValidated", true);
                    } else {
                        try {
                            JSONObject userInfo = new JSONObject(((zzh) profile).getRawUserInfo());
                            email = userInfo.optString("email");
                            if (email != null && !email.isEmpty()) {
                                editor.putString("email", email);
                                editor.putBoolean("validatingEmail", false);
                                editor.putBoolean("emailValidated", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    editor.commit();
                    accountUser.setUserId(uid);
                    accountUser.setFullName(name);
                    accountUser.setEmail(email);
                    // With a photo URL, the host is notified only after the download task
                    // finishes; without one, it is notified immediately.
                    if (urlImg != null && !urlImg.isEmpty()) {
                        new DownloadImagePrefTask(accountUser).execute(urlImg);
                    } else if (listener != null) {
                        listener.getAllData(accountUser);
                    }
                }
            }
        }
    }

    /**
     * Inner (non-static) task, so it can reach the fragment's listener and getActivity(); the
     * annotation silences the lint warning about holding that reference.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadImagePrefTask extends AsyncTask<String, Void, Bitmap> {
        private AccountUser accountUser;

        private DownloadImagePrefTask(AccountUser accountUser) {
            this.accountUser = accountUser;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            String src = args[0];
            Bitmap bitmap = null;
            InputStream in = null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                in = new URL(src).openConnection().getInputStream();
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            } finally {
                // The stream is closed in finally so it is released on both success and failure.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The bitmap is re-encoded as JPEG at quality 100 and stored as Base64 under
            // "imgUser". The write is skipped if the fragment is no longer attached to an
            // activity.
            if (bitmap != null) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                byte[] byteArray = byteArrayOutputStream.toByteArray();

                String imgBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                if (getActivity() != null) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("imgUser", imgBase64);
                    editor.apply();
                }
            }
            // Runs even when the download failed, so the host still receives the account without
            // an image.
            if (listener != null) {
                listener.getAllData(accountUser);
            }
        }
    }
}
