/*
 * Manages sign-in for email and password, Google and Facebook through Firebase Auth, and themes
 * the login, register and restore screens, all through static state shared by every caller.
 * getInstance must run first, since it stores the context, builds the Google client and gets the
 * FirebaseAuth instance that every other method reads. Each sign-in path shows one shared progress
 * dialog, calls Firebase, then passes the signed-in user to syncUserDataProvider. That method
 * writes the profile and provider flags to the default SharedPreferences and reports an
 * AccountUser to the static listener. Log-out paths sign out of Firebase and the provider, notify
 * listener.onCancel, and can restart the app's Home activity through onReloadPublicityLogOut.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.auth.internal.zzh;
import com.fentaza.leositesbase_lib.R;
import com.fentaza.leositesbase_lib.base.FentazaBaseApp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import objects.AccountUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one hidden instance, created in getInstance. It exists mostly so the Google client can
 * report connection failures to onConnectionFailed; all public members are static.
 */
public class AuthManager implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set true by syncCreateUserDataProvider and reset to false by logOut; nothing in this class
     * reads it.
     */
    public static boolean isRegister = false;
    private static AuthManager authManager;
    private static GoogleApiClient mGoogleApiClient;
    private static GoogleSignInOptions mGSO;
    private static ProgressDialog mProgressDialog;
    public static final int RC_SIGN_IN = 9001;
    public static final String TAG = AuthManager.class.getName();
    /**
     * Gets onComplete after each profile sync and onCancel after a failed sign-in or any log-out;
     * every call site checks it for null first, so it may stay unset.
     */
    public static OnAuthManagerListener listener;
    /**
     * Set only on the first getInstance call, to that first activity, and then used for strings,
     * toasts and preferences for the life of the process.
     */
    private static Context context;
    /**
     * Theme values stored by setloginPreferences and reused by the register and restore screens
     * and by the eye toggle; until that call the color is 0 and the icon null.
     */
    private static int colorPrimaryBtns;
    private static Drawable iconImg;
    private static String msgLogin;
    private static FirebaseAuth mAuth;
    public static AppCompatActivity currentActivity;

    public interface OnAuthManagerListener {
        void onComplete(AccountUser accountUser);

        void onCancel();
    }

    public interface registerListener {
        void onGetProfile();

        void OnSuccesRegister();

        void failRegister(String msg);
    }

    public interface restoreListener {
        void onComplete();

        void onFailed();
    }

    /**
     * Reads context, so it may only run after getInstance has assigned it. The web client id is
     * looked up by resource name, so a build without a "default_web_client_id" string fails here.
     */
    private AuthManager(AppCompatActivity activity) {
        currentActivity = activity;
        mGSO = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(context.getString(context.getResources().getIdentifier("default_web_client_id", "string", context.getPackageName())))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the options specified by mGSO.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .enableAutoManage(activity, 0, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, mGSO)
                .build();

        mAuth = FirebaseAuth.getInstance();
    }


    /**
     * Needs currentActivity to show the login layout; each findViewById result is used without a
     * null check. The colors and icon saved here are the ones later used by
     * setRegisterPreferences, setRestorePreferences and hideShowPass, so this must run before
     * those.
     */
    public static void setloginPreferences(int colorPB, Drawable iconI, String msgL) {

        final Button signInBtn = currentActivity.findViewById(R.id.signIn);
        final ImageView imgLog = currentActivity.findViewById(R.id.projectLogo);
        // This local shadows the static msgLogin field, which is why the assignment and setText
        // below qualify it with AuthManager.
        TextView msgLogin = currentActivity.findViewById(R.id.msgLogin);
        TextView createAccount = currentActivity.findViewById(R.id.createAccount);
        final EditText passtxt = currentActivity.findViewById(R.id.pass);
        AuthManager.colorPrimaryBtns = colorPB;
        AuthManager.iconImg = iconI;
        AuthManager.msgLogin = msgL;

        imgLog.setImageDrawable(iconImg);
        msgLogin.setText(AuthManager.msgLogin);

        signInBtn.setBackgroundColor(colorPrimaryBtns);
        String btnUpperCaseTxt = signInBtn.getText().toString().toUpperCase();
        createAccount.setTextColor(colorPB);


        EditText emailtxt = currentActivity.findViewById(R.id.email);
        Drawable img = currentActivity.getResources().getDrawable(R.drawable.ic_email);
        // SRC_IN keeps the icon's shape but replaces its pixels with the theme color.
        img.setColorFilter(new PorterDuffColorFilter(colorPrimaryBtns, PorterDuff.Mode.SRC_IN));
        emailtxt.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        final Drawable img2 = currentActivity.getResources().getDrawable(R.drawable.ic_password);
        img2.setColorFilter(new PorterDuffColorFilter(colorPrimaryBtns, PorterDuff.Mode.SRC_IN));
        passtxt.setCompoundDrawablesWithIntrinsicBounds(img2, null, null, null);

        final ImageView eyeBtn = currentActivity.findViewById(R.id.eyeBtn);

        // The toggle state lives in the static isShowlogin, so it outlasts the listener and is
        // reset only by getInstance.
        eyeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowlogin = hideShowPass(isShowlogin, passtxt, eyeBtn);
            }
        });

    }

    /**
     * Reuses the color and icon from the last setloginPreferences call and needs the register
     * layout ids in currentActivity.
     */
    public static void setRegisterPreferences() {
        // Wrapping the int in a ColorDrawable and reading it back yields the same ARGB value.
        ColorDrawable cd = new ColorDrawable(colorPrimaryBtns);
        Button registerBtn = currentActivity.findViewById(R.id.regiterBtn);
        ImageView imgLog = currentActivity.findViewById(R.id.projectLogo);
        imgLog.setImageDrawable(iconImg);
        registerBtn.setBackgroundColor(cd.getColor());

        EditText emailtxt = currentActivity.findViewById(R.id.email);
        Drawable img = currentActivity.getResources().getDrawable(R.drawable.ic_email);
        img.setColorFilter(new PorterDuffColorFilter(colorPrimaryBtns, PorterDuff.Mode.SRC_IN));
        emailtxt.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        final EditText passtxt = currentActivity.findViewById(R.id.pass);

        final Drawable img2 = currentActivity.getResources().getDrawable(R.drawable.ic_password);
        img2.setColorFilter(new PorterDuffColorFilter(colorPrimaryBtns, PorterDuff.Mode.SRC_IN));
        passtxt.setCompoundDrawablesWithIntrinsicBounds(img2, null, null, null);

        final ImageView eyeBtn = currentActivity.findViewById(R.id.eyeBtn);

        eyeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isShowRegister = hideShowPass(isShowRegister, passtxt, eyeBtn);
            }
        });
    }

    /**
     * Per-screen password visibility, false meaning masked; getInstance resets both so a new
     * screen starts masked.
     */
    static boolean isShowlogin = false;
    static boolean isShowRegister = false;

    /**
     * Themes the restore screen with the saved color. Its drawable comes from context, the first
     * activity, while the views come from currentActivity.
     */
    public static void setRestorePreferences() {
        ColorDrawable cd = new ColorDrawable(colorPrimaryBtns);
        Button restoreBtn = currentActivity.findViewById(R.id.restoreBtn);
        TextView restoreAccount = currentActivity.findViewById(R.id.restoreAccount);
        restoreAccount.setTextColor(cd.getColor());
        restoreAccount.getText().toString().toUpperCase();
        restoreBtn.setBackgroundColor(colorPrimaryBtns);

        EditText emailtxt = currentActivity.findViewById(R.id.email);
        Drawable img = ContextCompat.getDrawable(context, R.drawable.ic_email);
        img.setColorFilter(new PorterDuffColorFilter(colorPrimaryBtns, PorterDuff.Mode.SRC_IN));
        emailtxt.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

    }

    /**
     * Flips and applies the visibility state, returning it for the caller to store. For example,
     * isShow false gives true: the transformation method is cleared so the password shows as plain
     * text, and the eye is tinted with the theme color. Passing true masks the text again and
     * tints the eye grey.
     */
    private static boolean hideShowPass(boolean isShow, EditText passtext, ImageView eyeBtn) {
        boolean isShowPass = !isShow;
        if (!isShowPass) {
            passtext.setTransformationMethod(new PasswordTransformationMethod());
            eyeBtn.setColorFilter(currentActivity.getResources().getColor(R.color.browser_actions_title_color));
        } else {
            passtext.setTransformationMethod(null);
            eyeBtn.setColorFilter(new PorterDuffColorFilter(colorPrimaryBtns, PorterDuff.Mode.SRC_IN));
        }
        return isShowPass;
    }


    /**
     * Despite the name it returns nothing. Each call makes the given activity current, but the
     * singleton, the context and the Google client are only created on the first call.
     */
    public synchronized static void getInstance(AppCompatActivity activity) {
        currentActivity = activity;
        if (authManager == null) {
            context = activity;
            authManager = new AuthManager(activity);
        }
        isShowlogin = false;
        isShowRegister = false;
    }

    /**
     * Reads mGSO, which is null until getInstance has run.
     */
    public static Scope[] getScopes() {
        return mGSO.getScopeArray();
    }


    /**
     * Starts the Google account picker; its result arrives in the activity's onActivityResult
     * under RC_SIGN_IN, and firebaseAuthWithGoogle takes the resulting account.
     */
    public static void signIn(AppCompatActivity activity) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Also dismisses the progress dialog, so each error or success toast below also ends the wait
     * indicator.
     */
    public static void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        hideProgressDialog();
    }


    /**
     * Validates input before any network call: an empty or badly formed email, then an empty
     * password, each stop with a toast. Only a signed-in user whose email is verified gets synced;
     * an unverified account gets a toast and stays signed in to Firebase.
     */
    public static void signInClassic(final AppCompatActivity activity, String email, String password) {

        if (email.isEmpty()) {
            showToast(context.getString(R.string.error_empty_email));
            return;
        } else if (!Utils.isValidEmail(email)) {
            showToast(context.getString(R.string.error_invalidate_email));
            return;
        }

        if (password.isEmpty()) {
            showToast(context.getString(R.string.error_empty_pass));
            return;
        }

        showProgressDialog(activity);
        // The listener is bound to the activity, so Firebase drops the callback if that activity
        // stops first.
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            FirebaseUser user = mAuth.getCurrentUser();

                            Log.d(TAG, "(1)SuccessLoginName: " + task.getResult().getUser().getDisplayName());
                            if (user != null) {
                                if (user.isEmailVerified()) {
                                    syncUserDataProvider(mAuth.getCurrentUser());
                                } else {
                                    showToast(context.getString(R.string.error_validate_account));
                                }
                            } else {
                                showToast(context.getString(R.string.error_send_email));
                            }
                        } else {
                            Log.w(TAG, "(2)signInWithCredential", task.getException());
                            String errorResp = task.getException().getMessage();
                            // Maps Firebase errors by matching fixed English text in the exception
                            // message. Any other wording, including a localized message, falls
                            // through to the general error.
                            if (errorResp.contains("The password is invalid or the user does not have a password.")) {
                                showToast(context.getString(R.string.error_incorrect_pass));
                            } else if (errorResp.contains("The email address is badly formatted.")) {
                                showToast(context.getString(R.string.error_invalidate_email));
                            } else if (errorResp.contains("There is no user record corresponding to this identifier. The user may have been deleted.")) {
                                showToast(context.getString(R.string.error_account_register));
                            } else {
                                showToast(context.getString(R.string.error_general_register));
                            }
                            hideProgressDialog();
                        }
                    }
                });
    }

    /**
     * Same email checks as signInClassic, plus a minimum password length of 7: "abc123" is
     * rejected with error_short_pass, while "abc1234" goes on to Firebase.
     */
    public static void registerAccount(final AppCompatActivity activity, String email, String password, final registerListener listener) {
        if (email.isEmpty()) {
            showToast(context.getString(R.string.error_empty_email));
            return;
        } else if (!Utils.isValidEmail(email)) {
            showToast(context.getString(R.string.error_invalidate_email));
            return;
        }

        if (password.isEmpty()) {
            showToast(context.getString(R.string.error_empty_pass));
            return;
        } else if (password.length() < 7) {
            showToast(context.getString(R.string.error_short_pass));
            return;
        }

        showProgressDialog(activity);
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {

                        // createUserWithEmailAndPassword also signs the new user in, so
                        // getCurrentUser is non-null here. The verification mail is sent without
                        // waiting for its result, and the user must verify before signInClassic
                        // lets them through.
                        if (task.isSuccessful()) {

                            // Account created: send the verification e-mail and go back
                            mAuth.getCurrentUser().sendEmailVerification();
                            showToast(context.getString(R.string.send_email_verify));

                            // Returns to the previous screen, which is usually the login screen.
                            activity.onBackPressed();

                        } else {
                            Log.w(TAG, "(2)signInWithCredential", task.getException());

                            String errorResp = task.getException().getMessage();

                            if (errorResp.contains("There is no user record corresponding to this identifier. The user may have been deleted.")) {
                                showToast(context.getString(R.string.error_account_register));
                            } else if (errorResp.contains("The email address is badly formatted.")) {
                                showToast(context.getString(R.string.error_invalidate_email));
                            } else if (errorResp.contains("The email address is already in use by another account.")) {
                                showToast(context.getString(R.string.error_account_register2));
                            } else {
                                showToast(context.getString(R.string.error_general_register));
                            }

                        }
                    }
                });
    }

    /**
     * Checks the email, then asks for confirmation; only the Yes button sends the reset mail. The
     * listener is called without a null check, so callers must pass one.
     */
    public static void restorePassAccount(final AppCompatActivity activity, final String email, final restoreListener listener) {
        if (email.isEmpty()) {
            showToast(context.getString(R.string.error_empty_email));
            return;
        } else if (!Utils.isValidEmail(email)) {
            showToast(context.getString(R.string.error_invalidate_email));
            return;
        }

        // The dialog is built on currentActivity, which may differ from the activity passed in,
        // which only owns the progress dialog and the Firebase callback.
        new AlertDialog.Builder(currentActivity)
                .setTitle(context.getString(R.string.restorePassTittle))
                .setMessage(context.getString(R.string.restore_pass_question))

                // Specifying a listener allows you to take an action before dismissing the dialog.
                // The dialog is automatically dismissed when a dialog button is clicked.
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        showProgressDialog(activity);
                        mAuth.sendPasswordResetEmail(email)
                                .addOnCompleteListener(activity, new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {

                                        if (task.isSuccessful()) {

                                            // The success toast that follows also hides the
                                            // progress dialog shown above.
                                            listener.onComplete();
                                            showToast(context.getString(R.string.send_email_restore_pass));
                                        } else {

                                            listener.onFailed();
                                            hideProgressDialog();
                                            showToast(context.getString(R.string.error_general));
                                        }
                                    }
                                });
                    }
                })

                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();


    }


    /**
     * Firebase is signed out first. connect() and the callback registration return at once. The
     * dialog is hidden and the reload runs right away, before onConnected fires. The callback
     * runs once; the listener's onCancel then follows only if revokeAccess succeeds or the client
     * is not connected.
     */
    public static void logOutGoogle() {
        // The dialog is shown here and hidden again at the end of this method, so it stays up only
        // while the calls below are issued.
        showProgressDialog(currentActivity);
        mAuth.signOut();
        // The callback is registered after connect has been requested; connect returns at once, so
        // registering just after it still catches onConnected.
        mGoogleApiClient.connect();
        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                mGoogleApiClient.unregisterConnectionCallbacks(this);
                if (mGoogleApiClient.isConnected()) {
                    // revokeAccess drops the app's grant for the Google account rather than only
                    // signing out, so the next sign-in asks for consent again.
                    Auth.GoogleSignInApi.revokeAccess(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            if (status.isSuccess()) {
                                hideProgressDialog();
                                if (listener != null)
                                    listener.onCancel();
                            }
                        }
                    });
                } else {
                    hideProgressDialog();
                    if (listener != null)
                        listener.onCancel();
                }

            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.e(TAG, "Error: " + i);
            }
        });
        hideProgressDialog();
        // Runs before any Google callback, so it may finish and restart activities while the
        // revoke is still pending.
        onReloadPublicityLogOut();

    }

    /**
     * Without a current token nothing is revoked: logOut signs out and reloads instead.
     */
    public static void logOutFB() {
        // Shows the shared dialog, which the Graph callback hides once the request completes.
        showProgressDialog(currentActivity);
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        GraphRequest graphRequest;

        if (accessToken != null) {
            // A DELETE on /me/permissions revokes every permission the user granted the app on
            // Facebook.
            graphRequest = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    "/me/permissions/",
                    null,
                    HttpMethod.DELETE,
                    new GraphRequest
                            .Callback() {
                        @Override
                        public void onCompleted(GraphResponse graphResponse) {
                            // Runs whether the Graph call succeeded or not, since the response is
                            // never inspected.
                            mAuth.signOut();
                            LoginManager.getInstance().logOut();
                            hideProgressDialog();

                            if (listener != null)
                                listener.onCancel();
                        }
                    });

            graphRequest.executeAsync();
        } else {
            logOut();
            return;
        }
        // Starts the reload right away, without waiting for the revoke callback above.
        onReloadPublicityLogOut();

    }


    /**
     * Signs out of Firebase and Facebook without asking any server; the Google client is left
     * untouched. The listener hears onCancel, then the app may restart through
     * onReloadPublicityLogOut.
     */
    public static void logOut() {
        try {
            hideProgressDialog();
        } catch (IllegalArgumentException e) {
        }
        mAuth.signOut();
        LoginManager.getInstance().logOut();
        if (listener != null)
            listener.onCancel();
        isRegister = false;
        onReloadPublicityLogOut();
    }

    /**
     * Turns a Google account from the RC_SIGN_IN result into a Firebase credential built from its
     * id token only, with no access token. Success syncs the Firebase user; failure hides the
     * dialog and reports onCancel.
     */
    public static void firebaseAuthWithGoogle(GoogleSignInAccount acct, final AppCompatActivity activity) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        showProgressDialog(activity);

        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            syncUserDataProvider(mAuth.getCurrentUser());
                        } else {
                            Log.w(TAG, "signInWithCredential", task.getException());
                            hideProgressDialog();

                            if (listener != null)
                                listener.onCancel();
                        }
                    }
                });
    }

    /**
     * Saves a new account's profile using the username from the form instead of the provider's
     * display name. Only the last provider entry is read, so for a list of two providers index 1
     * is used.
     */
    public static void syncCreateUserDataProvider(final FirebaseUser fbUser, String username, registerListener rListener) {
        if (fbUser != null) {
            AccountUser accountUser = new AccountUser();

            SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

            // apply writes in the background; firebaseUserId is written again below and saved by
            // the synchronous commit.
            editPrefs.putString("firebaseUserId", fbUser.getUid());
            editPrefs.apply();

            // Only the last provider entry is used
            UserInfo profile = fbUser.getProviderData().get(fbUser.getProviderData().size() - 1);
            Log.d("PROFILE FIREBASE", profile.getProviderId());

            isRegister = true;

            String userId = profile.getUid();
            String email = profile.getEmail();
            // Takes the provider email if present. Otherwise it parses the provider's raw user
            // JSON, where optString gives "" for a missing key, so the isEmpty check rejects that
            // case too.
            if (email != null && !email.isEmpty()) {
                editPrefs.putString("email", email);
                editPrefs.putBoolean("validatingEmail", false);
                editPrefs.putBoolean("emailValidated", true);

            } else {
                JSONObject objUserData;
                // getRawUserInfo is only on zzh, so the profile is cast to it; a UserInfo of any
                // other class would throw ClassCastException here.
                zzh firebaseData = (zzh) profile;
                try {
                    objUserData = new JSONObject(firebaseData.getRawUserInfo());
                    email = objUserData.optString("email");

                    if (email != null && !email.isEmpty()) {
                        editPrefs.putString("email", email);
                        editPrefs.putBoolean("validatingEmail", false);
                        editPrefs.putBoolean("emailValidated", true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String photoUser = null;
            try {
                // getPhotoUrl can be null; the NullPointerException from toString is caught,
                // leaving photoUser null and skipping the download.
                photoUser = profile.getPhotoUrl().toString();
            } catch (NullPointerException ex) {
                Log.e(TAG, "NO POSEE FOTO");
            }

            editPrefs.putString("userId", userId);
            editPrefs.putString("firebaseUserId", fbUser.getUid());
            editPrefs.putString("name", username);
            // commit writes synchronously, so later readers of these keys see the new values at
            // once.
            editPrefs.commit();

            if (photoUser != null && !photoUser.isEmpty()) {
                // The download runs in the background and saves the image under "imgUser" only
                // once it ends.
                new DownloadImagePrefTask().execute(photoUser);
            }

            accountUser.setUserId(userId);
            accountUser.setFullName(username);
            accountUser.setEmail(email);

            // Both callbacks fire only when the static listener is set; rListener is not checked
            // for null itself.
            if (listener != null) {
                listener.onComplete(accountUser);
                rListener.OnSuccesRegister();
            }
        }
    }


    /**
     * Scans every provider entry, skipping any id without "facebook", "google" or "password", for
     * example "firebase". Each matching entry rewrites the same keys, so the last one decides what
     * is saved. The listener's onComplete fires once for each matching entry: with ids [firebase,
     * google.com, password] it fires twice, and isAuthenticatedFirebase ends true.
     */
    public static void syncUserDataProvider(final FirebaseUser fbUser) {

        if (fbUser != null) {
            AccountUser accountUser = new AccountUser();

            SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();

            editPrefs.putString("firebaseUserId", fbUser.getUid());
            editPrefs.apply();

            // Kept across providers: a provider without photo reuses the previous one
            String photoUser = null;

            for (UserInfo profile : fbUser.getProviderData()) {
                Log.d("PROFILE FIREBASE", profile.getProviderId());

                if (!profile.getProviderId().toLowerCase().contains("facebook") &&
                        !profile.getProviderId().toLowerCase().contains("google") &&
                        !profile.getProviderId().toLowerCase().contains("password")) {
                    continue;
                }

                // The three provider flags are exclusive, so exactly one is true after a matching
                // entry, chosen by substring of the lowercased id, for example "facebook.com" sets
                // isAuthenticatedFB.
                editPrefs.putBoolean("isAuthenticated", true);
                if (profile.getProviderId().toLowerCase().contains("facebook")) {
                    editPrefs.putBoolean("isAuthenticatedFB", true);
                    editPrefs.putBoolean("isAuthenticatedGPlus", false);
                    editPrefs.putBoolean("isAuthenticatedFirebase", false);
                    editPrefs.commit();
                } else if (profile.getProviderId().toLowerCase().contains("google")) {
                    editPrefs.putBoolean("isAuthenticatedFB", false);
                    editPrefs.putBoolean("isAuthenticatedGPlus", true);
                    editPrefs.putBoolean("isAuthenticatedFirebase", false);
                    editPrefs.commit();
                } else if (profile.getProviderId().toLowerCase().contains("password")) {
                    editPrefs.putBoolean("isAuthenticatedFB", false);
                    editPrefs.putBoolean("isAuthenticatedGPlus", false);
                    editPrefs.putBoolean("isAuthenticatedFirebase", true);
                    editPrefs.commit();
                }


                String userId = null;
                // A provider uid containing "@", such as an email address, is replaced by the
                // Firebase uid, so userId is never email-shaped.
                if (!profile.getUid().contains("@")) {
                    userId = profile.getUid();
                } else {
                    userId = fbUser.getUid();
                }

                String name = profile.getDisplayName();
                String email = profile.getEmail();


                // Same email fallback as in syncCreateUserDataProvider: the provider field first,
                // then the email key of the raw user JSON.
                if (email != null && !email.isEmpty()) {
                    editPrefs.putString("email", email);
                    editPrefs.putBoolean("validatingEmail", false);
                    editPrefs.putBoolean("emailValidated", true);

                } else {
                    JSONObject objUserData;
                    zzh firebaseData = (zzh) profile;
                    try {
                        objUserData = new JSONObject(firebaseData.getRawUserInfo());
                        email = objUserData.optString("email");

                        if (email != null && !email.isEmpty()) {
                            editPrefs.putString("email", email);
                            editPrefs.putBoolean("validatingEmail", false);
                            editPrefs.putBoolean("emailValidated", true);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // On a null photo URL the value from an earlier entry is kept, so that photo is
                // downloaded again for this entry.
                try {
                    photoUser = profile.getPhotoUrl().toString();
                } catch (NullPointerException ex) {
                    Log.e(TAG, "NO POSEE FOTO");
                }

                editPrefs.putString("userId", userId);
                editPrefs.putString("firebaseUserId", fbUser.getUid());
                editPrefs.putString("name", name);
                editPrefs.commit();

                if (photoUser != null && !photoUser.isEmpty()) {
                    // Each matching entry with a photo starts its own download; whichever task
                    // finishes last sets "imgUser".
                    new DownloadImagePrefTask().execute(photoUser);
                }

                accountUser.setUserId(userId);
                accountUser.setFullName(name);
                accountUser.setEmail(email);

                if (listener != null)
                    listener.onComplete(accountUser);

            }
        }
    }


    /**
     * Turns a Facebook access token into a Firebase credential and signs in. The dialog is skipped
     * for a finishing activity, since it needs a live window.
     */
    public static void firebaseAuthWithFB(AccessToken token, final AppCompatActivity activity) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        if (!activity.isFinishing()) {
            showProgressDialog(activity);
        }

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            syncUserDataProvider(mAuth.getCurrentUser());
                        } else {
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            hideProgressDialog();

                            if (listener != null)
                                listener.onCancel();
                        }
                    }
                });
    }


    //progress Dialog
    public static void showProgressDialog(AppCompatActivity appCompatActivity) {
        // Creates the dialog once, bound to the activity given on that call; later calls reuse it
        // until hideProgressDialog drops it. The message is looked up by the resource name
        // "checkinServer".
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(appCompatActivity);
            mProgressDialog.setMessage(appCompatActivity.getResources().getString(appCompatActivity.getResources().getIdentifier("checkinServer", "string", appCompatActivity.getPackageName())));
            mProgressDialog.setIndeterminate(true);
        }
        try {
            // show can throw when the window that owns the dialog is gone; that is logged instead
            // of crashing.
            if (mProgressDialog != null)
                mProgressDialog.show();
        } catch (Exception ex) {
            Log.e(TAG, "Error: " + ex.getMessage());
        }
    }

    /**
     * Dismisses and drops the dialog only when it is showing, so the next show builds a fresh one
     * for the current activity. A dialog that exists but is not showing stays in place.
     * Exceptions, for example when the owning window is gone, are swallowed.
     */
    public static void hideProgressDialog() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Acts only when the app's publicity flag is false: it sets the flag back to true, clears the
     * current task and opens Home again. When the flag is already true, log-out leaves the
     * activities in place.
     */
    private static void onReloadPublicityLogOut() {
        FentazaBaseApp baseApp = (FentazaBaseApp) context.getApplicationContext();
        if (!baseApp.getShowPublicity()) {
            baseApp.setShowPublicity(true);
            if (currentActivity != null) {
                // finishAffinity exists from API 16 on and closes every activity below the current
                // one in this task; older versions can only finish the current activity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    currentActivity.setResult(AppCompatActivity.RESULT_CANCELED);
                    currentActivity.finishAffinity();
                } else {
                    currentActivity.finish();
                }
                // Starting Home from the finishing activity still works, since its context stays
                // valid until it is destroyed.
                onRealoadActivity();
            }
        }
    }


    /**
     * Looks up the Home class by name as the application package plus ".Home". If no such class
     * exists, the exception is only printed and nothing starts.
     */
    public static void onRealoadActivity() {
        if (currentActivity != null) {
            try {
                showProgressDialog(currentActivity);
                Class<?> activity = Class.forName(currentActivity.getApplicationContext().getPackageName() + "." + "Home");
                final Intent intent = new Intent(currentActivity.getApplicationContext(), activity);
                // CLEAR_TOP brings back a Home already in the task and closes the activities above
                // it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                currentActivity.startActivity(intent);
                hideProgressDialog();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * Called by the auto-managed Google client when it cannot connect; it only logs the result and
     * shows a toast, with no retry.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        Toast.makeText(context, "Google Play Services error.", Toast.LENGTH_LONG).show();
    }

    /**
     * Downloads a profile photo off the main thread and saves it in the preferences as Base64 JPEG
     * text. The constructor is private, so only code in AuthManager can start one.
     */
    public static class DownloadImagePrefTask extends AsyncTask<String, Void, Bitmap> {

        private DownloadImagePrefTask() {
        }

        @Override
        protected Bitmap doInBackground(String... urls) {

            // Only the first URL is used; any extra arguments are ignored.
            String imageURL = urls[0];

            Bitmap bitmap = null;
            InputStream in = null;
            try {
                // Decode Bitmap
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                // Download Image from URL
                in = new URL(imageURL).openConnection().getInputStream();
                // Any download or decode error is logged, and the null bitmap then makes
                // onPostExecute skip the save.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

            }
            return bitmap;
        }

        /**
         * Runs on the main thread after the download; a null result leaves the old "imgUser" value
         * as it was.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            // Store the bitmap as a Base64 JPEG in the preferences
            if (result != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 keeps the most detail; Base64.DEFAULT adds line breaks, which
                // Base64.decode handles when reading the value back.
                result.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                String imageString = Base64.encodeToString(imageBytes, Base64.DEFAULT);

                SharedPreferences.Editor editPrefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editPrefs.putString("imgUser", imageString);
                editPrefs.apply();
            }
        }
    }
}
