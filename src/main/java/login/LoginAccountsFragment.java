/*
 * Shows a login screen with email, Google and Facebook sign-in, gated by a terms checkbox, and
 * turns a successful provider sign-in into a Firebase user whose profile is written to the default
 * shared preferences. Clicking Google or Facebook shows a progress dialog and starts the provider
 * flow. Results come back through onActivityResult: Google results go to firebaseAuthWithGoogle,
 * and all others go to the Facebook callback manager, whose callback calls firebaseAuthWithFB.
 * Both auth methods either link the credential to the current anonymous user or sign in directly,
 * then call syncUserDataProvider. That method stores flags and profile fields, may download the
 * photo, and reports an AccountUser to the host activity. The Google client is built in
 * onViewCreated, so the click and result handlers rely on that having run first.
 */
package login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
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
 * Implements the connection-failure listener because the Google client is auto-managed with this
 * fragment as its failure listener.
 */
public class LoginAccountsFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = "LoginAccountsFragment";
    /**
     * Request code that onActivityResult matches to route a result to Google sign-in handling; any
     * other code is passed to the Facebook callback manager.
     */
    public static final int RC_SIGN_IN = 9001;

    /**
     * The inflater and container are captured in onCreateView so initializeUserInterface can
     * rebuild the layout later, on a configuration change.
     */
    private LayoutInflater inflater;
    private ViewGroup container;

    /**
     * SDK login button that starts Facebook login when it is clicked; the facebookButton handler
     * clicks it from code.
     */
    private LoginButton facebook;
    /**
     * Read by every provider button before it acts; it is reassigned on each layout rebuild, so a
     * rebuild shows a fresh checkbox.
     */
    private CheckBox termsView1;
    private FirebaseAuth auth;
    /**
     * Static, so it is shared by every instance of this fragment; built in onViewCreated and
     * released in onDestroy, after a failed Google sign-in and when a missing email aborts the
     * login.
     */
    private static GoogleApiClient googleApiClient;
    private CallbackManager callbackManager;
    /**
     * Set by showProgress and cleared by hideProgress; every failure path of the sign-in flows
     * calls hideProgress so the spinner is dismissed.
     */
    private ProgressDialog progressDialog;
    /**
     * Compared with the app's package name in syncUserDataProvider; only when they match does a
     * missing email abort the login. With the empty default they never match unless packageName is
     * called.
     */
    private String packageNombre = "";
    private LoginActionListener listener;
    private LoginRestartAccountListener restartAccountListener;
    private LoginCompleteListener completeListener;
    /**
     * Both are set in the onAttach overloads and used for resources, toasts, preferences and the
     * Google client.
     */
    private Context context;
    private Activity activity;
    /**
     * Its isAuthenticatedAnonymous answer decides whether a credential is linked to the current
     * user or used for a plain sign-in.
     */
    private PreferenceLeositesManager preferenceFentazaManager;

    /**
     * The host activity must implement both required listener interfaces, or these casts throw
     * ClassCastException during attach.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (LoginActionListener) activity;
        completeListener = (LoginCompleteListener) activity;
        this.activity = activity;
        // Optional interface: a host that lacks it leaves the field null, and syncUserDataProvider
        // checks for null before using it.
        try{
            restartAccountListener = (LoginRestartAccountListener) activity;
        }catch (ClassCastException ignored){}
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Must be set before a sign-in completes for the missing-email check in syncUserDataProvider
     * to apply.
     */
    public void packageName(String namePackage) {
        this.packageNombre = namePackage;
    }

    /**
     * initializeUserInterface first removes the container's views, so the layout for the new
     * orientation replaces the old one instead of stacking on top of it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        container.addView(initializeUserInterface());
    }

    /**
     * Picks the portrait or landscape layout from the current orientation and wires every button.
     * Each call also creates a new CallbackManager, so Facebook results are routed to the one from
     * the latest build.
     */
    private View initializeUserInterface(){
        if (container != null) {
            // On the first call from onCreateView the container may still be empty; later calls
            // clear the previous layout before the new one is added.
            container.removeAllViewsInLayout();
        }
        View view;
        int orientation = context.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view = inflater.inflate(R.layout.fragment_login_accounts_land, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_login_accounts, container, false);
        }
        // Back is delegated to the activity, so leaving this screen follows the host's own back
        // handling.
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });

        ((ImageView) view.findViewById(R.id.logoView)).setImageResource(getResources().getIdentifier("logo_login", "drawable", context.getPackageName()));
        ((TextView) view.findViewById(R.id.descriptionLabel)).setText(getResources().getIdentifier("login.accounts.content", "string", context.getPackageName()));

        // Email sign-in needs no progress dialog or network check here; it only asks the host to
        // show the email flow once the terms are accepted.
        view.findViewById(R.id.emailButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (termsView1.isChecked()) {
                    if (null != listener) listener.goEmail();
                } else
                    Toast.makeText(context, R.string.message_accept_terms, Toast.LENGTH_LONG).show();
            }
        });


        // The progress dialog is shown before the network check, so the no-network branch must
        // hide it again. A connected client has its remembered account cleared so the account
        // chooser appears.
        view.findViewById(R.id.googleButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (termsView1.isChecked()) {
                    showProgress();
                    if (new Utils(context).bNetwork) {
                        if (googleApiClient.isConnected()) googleApiClient.clearDefaultAccountAndReconnect();
                        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                        // The result returns to this fragment's onActivityResult under RC_SIGN_IN.
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                    } else {
                        hideProgress();
                        Toast.makeText(context, R.string.error_internet, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(context, R.string.message_accept_terms, Toast.LENGTH_LONG).show();
            }
        });

        facebook = view.findViewById(R.id.facebook);
        // Binding the button to this fragment makes Facebook login start from the fragment, so its
        // result reaches onActivityResult, which forwards it to callbackManager.
        facebook.setFragment(this);
        facebook.setReadPermissions("email", "public_profile");
        callbackManager = CallbackManager.Factory.create();

        view.findViewById(R.id.facebookButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (termsView1.isChecked()) {
                    showProgress();
                    if (new Utils(context).bNetwork) {
                        // The visible button drives the hidden LoginButton. The callback is
                        // registered first: the button launches with the callbackManager it holds.
                        facebook.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                            // The progress dialog stays up here; firebaseAuthWithFB or
                            // syncUserDataProvider dismisses it later.
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                firebaseAuthWithFB(loginResult.getAccessToken());
                            }

                            @Override
                            public void onCancel() {
                                hideProgress();
                            }

                            @Override
                            public void onError(FacebookException error) {
                                Log.e(TAG, "ERROR LOG FACEBOOK", error);
                                hideProgress();
                            }
                        });
                        facebook.performClick();
                    } else {
                        hideProgress();
                        Toast.makeText(context, R.string.error_internet, Toast.LENGTH_LONG).show();
                    }
                } else
                    Toast.makeText(context, R.string.message_accept_terms, Toast.LENGTH_LONG).show();
            }
        });

        // Assigned after the click listeners are created, which works because those listeners only
        // read it when a click happens.
        termsView1 = view.findViewById(R.id.terms1View);
        // Opens the terms URL from a string resource in whatever app handles ACTION_VIEW.
        view.findViewById(R.id.terms2View).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(context.getString(R.string.terms_conditions)));
                startActivity(i);
            }
        });
        return view;
    }

    /**
     * Stores the parent and inflater for later rebuilds, then returns the first layout. Attaching
     * is left to the framework because inflation uses attachToRoot false.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstance) {
        container = viewGroup;
        this.inflater = layoutInflater;
        return initializeUserInterface();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retaining the instance keeps the fields, including the Firebase and Google objects,
        // across activity recreation.
        setRetainInstance(true);

        preferenceFentazaManager = new PreferenceLeositesManager(context);

        // Initialize Firebase Auth
        auth = FirebaseAuth.getInstance();
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(context.getResources().getIdentifier("default_web_client_id", "string", context.getPackageName()))).requestEmail().build();
        // Client id 0 ties the client's connect and disconnect to the activity lifecycle and sends
        // unresolvable errors to onConnectionFailed. An activity can auto-manage only one client
        // per id, which is why the release paths call stopAutoManage before disconnecting.
        googleApiClient = new GoogleApiClient.Builder(this.context).enableAutoManage((FragmentActivity) activity, 0, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        Utils.hideKeyboard(activity);

    }


    /**
     * Releases the auto-managed client so that a later instance can register a new one with the
     * same id.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        googleApiClient.stopAutoManage((FragmentActivity) activity);
        googleApiClient.disconnect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // A cancelled or failed chooser yields a result whose isSuccess is false, which takes
            // the else branch.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                // On a failed Google sign-in this hides the spinner, signs out of Firebase and
                // Google, and releases the client; errors while releasing are only logged.
                hideProgress();
                auth.signOut();
                if (googleApiClient != null) {
                    try {
                        Auth.GoogleSignInApi.signOut(googleApiClient);
                        googleApiClient.stopAutoManage((FragmentActivity) activity);
                        googleApiClient.disconnect();
                    } catch (Exception e) {
                        Log.e(TAG, "Error restart select account: " + e.getMessage());
                    }
                }
            }
        } else {
            // Every request code other than RC_SIGN_IN is treated as a Facebook login result.
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * @param token This is token credential
     */
    public void firebaseAuthWithFB(AccessToken token) {

        final AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        // For an anonymous user the Facebook credential is linked, so the anonymous uid is kept.
        // If the credential already belongs to another account, the anonymous user is deleted and
        // the credential is used to sign in instead.
        if(preferenceFentazaManager.isAuthenticatedAnonymous()) {
            auth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "signInWithCredential:success");
                        FirebaseUser user = task.getResult().getUser();
                        syncUserDataProvider(user);
                    } else {
                        Log.e(TAG, "signInWithCredential:failure", task.getException());
                        if(task.getException() instanceof FirebaseAuthUserCollisionException) {
                            // The delete is not awaited; the sign-in starts right after it is
                            // issued.
                            auth.getCurrentUser().delete();
                            auth.signInWithCredential(credential) .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    // Success here is judged by the absence of an exception rather
                                    // than by isSuccessful.
                                    if (task.getException() == null) {
                                        Log.d(TAG, "signInWithCredential:success");
                                        FirebaseUser user = task.getResult().getUser();
                                        syncUserDataProvider(user);
                                    } else {
                                        Log.e(TAG, "signInWithCredential", task.getException());
                                        hideProgress();
                                    }
                                }
                            });
                        } else hideProgress();
                    }
                }
            });
        } else {
            // Plain sign-in path: success goes on to profile sync, and failure only logs and hides
            // the spinner.
            auth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "signInWithCredential:success");
                        FirebaseUser user = task.getResult().getUser();
                        syncUserDataProvider(user);
                    } else {
                        Log.e(TAG, "signInWithCredential:failure", task.getException());
                        hideProgress();
                    }
                }
            });
        }
    }

    /**
     * @param account This is account credential
     */
    public void firebaseAuthWithGoogle(GoogleSignInAccount account) {
        // Mirrors firebaseAuthWithFB: it builds the credential from the Google ID token with no
        // access token, then links or signs in and handles a collision the same way.
        Log.d(TAG, "firebaseAuthWithGoogle:" + account.getId());

        final AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
        if(preferenceFentazaManager.isAuthenticatedAnonymous()) {
            auth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.getException() == null) {
                        Log.d(TAG, "signInWithCredential:success");
                        // This runs only on the Google link path. It clears the remembered Google
                        // account, so the next sign-in shows the chooser again; a client released
                        // by a cancelled sign-in has no account to clear.
                        if (googleApiClient.isConnected()) googleApiClient.clearDefaultAccountAndReconnect();
                        FirebaseUser user = task.getResult().getUser();
                        syncUserDataProvider(user);
                    } else {
                        Log.e(TAG, "signInWithCredential", task.getException());
                        if(task.getException() instanceof FirebaseAuthUserCollisionException) {
                            auth.getCurrentUser().delete();
                            auth.signInWithCredential(credential) .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {
                                    if (task.getException() == null) {
                                        Log.d(TAG, "signInWithCredential:success");
                                        FirebaseUser user = task.getResult().getUser();
                                        syncUserDataProvider(user);
                                    } else {
                                        Log.e(TAG, "signInWithCredential", task.getException());
                                        hideProgress();
                                    }
                                }
                            });
                        } else hideProgress();
                    }
                }
            });
        } else {
            // Non-anonymous Google path; on success it goes straight to syncUserDataProvider.
            auth.signInWithCredential(credential).addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.getException() == null) {
                        Log.d(TAG, "signInWithCredential:success");
                        FirebaseUser user = task.getResult().getUser();
                        syncUserDataProvider(user);
                    } else {
                        Log.e(TAG, "signInWithCredential", task.getException());
                        hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Only logs and shows a toast; the progress dialog is left as it is.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        Toast.makeText(context, "Google Play Services error.", Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog is indeterminate and cancelable, so the user can dismiss it with back. Each call
     * creates a new dialog and replaces the reference.
     */
    private void showProgress() {
        progressDialog = ProgressDialog.show(context,
                null,
                getString(R.string.com_facebook_loading), true, true);
        progressDialog.show();
    }

    /**
     * Only dismisses while the fragment is added; once detached the reference is kept and the
     * dialog is not touched.
     */
    private void hideProgress() {
        if (isAdded() && progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }


    /**
     * Inner class so that it can reach the fragment's context and completeListener. Its private
     * constructor means it is created only from within this fragment.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadImagePrefTask extends AsyncTask<String, Void, Bitmap> {
        private AccountUser accountUser;

        private DownloadImagePrefTask(AccountUser user) {
            this.accountUser = user;
        }

        @Override
        @SuppressWarnings("TryFinallyCanBeTryWithResources")
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used.
            String urlDisplay = urls[0];
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;

                in = new URL(urlDisplay).openConnection().getInputStream();
                // Any failure while connecting or decoding leaves bitmap null, which onPostExecute
                // treats as no photo.
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            } finally {
                // The stream is closed in every case; a failure to close is only printed.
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

        /**
         * A downloaded image is stored as a Base64 JPEG at quality 70 under imgUser. The listener
         * runs whether or not the download worked, so login completes even without a photo.
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            if (result != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                result.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                byte[] imageBytes = baos.toByteArray();
                String imgBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("imgUser", imgBase64);
                editor.apply();
            }
            if(null != completeListener) completeListener.getAllData(accountUser);
        }

    }


    /**
     * Immediately stores the Firebase uid. It then walks the provider entries, and each entry
     * whose id contains facebook, google or password runs the whole block below; other entries are
     * skipped. Each matching entry that passes the email check reaches completeListener, directly
     * or through the photo task.
     */
    public void syncUserDataProvider(FirebaseUser user) {

        if (user != null) {
            AccountUser accountUser = new AccountUser();
            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor usuario = PreferenceManager.getDefaultSharedPreferences(context).edit();
            usuario.putString("firebaseUserId", user.getUid());
            // apply writes in the background; the later commit calls write all the pending edits
            // from this editor synchronously.
            usuario.apply();
            // Kept across providers: a provider without photo keeps the previous one
            String personPhoto = null;
            // Name, email address, and profile photo Url
            for (UserInfo profile : user.getProviderData()) {
                Log.d("PROFILE FIREBASE", profile.getProviderId());
                // The id is lowercased before matching, and exactly one of the three provider
                // flags is set to true according to the first matching word.
                if (profile.getProviderId().toLowerCase().contains("facebook") || profile.getProviderId().toLowerCase().contains("google") || profile.getProviderId().toLowerCase().contains("password")) {
                    usuario.putBoolean("isAuthenticated", true);
                    if(profile.getProviderId().toLowerCase().contains("facebook")) {
                        usuario.putBoolean("isAuthenticatedFB", true);
                        usuario.putBoolean("isAuthenticatedGPlus", false);
                        usuario.putBoolean("isAuthenticatedFirebase", false);
                        usuario.commit();
                    }
                    else if(profile.getProviderId().toLowerCase().contains("google")) {
                        usuario.putBoolean("isAuthenticatedFB", false);
                        usuario.putBoolean("isAuthenticatedGPlus", true);
                        usuario.putBoolean("isAuthenticatedFirebase", false);
                        usuario.commit();
                    }
                    else if(profile.getProviderId().toLowerCase().contains("password")) {
                        usuario.putBoolean("isAuthenticatedFB", false);
                        usuario.putBoolean("isAuthenticatedGPlus", false);
                        usuario.putBoolean("isAuthenticatedFirebase", true);
                        usuario.commit();
                    }

                    String userID = !profile.getUid().contains("@") ? profile.getUid() : user.getUid();
                    String personName = profile.getDisplayName();
                    String email = profile.getEmail();
                    try {
                        // A null photo URL throws here, and the catch leaves personPhoto at the
                        // value from an earlier entry.
                        personPhoto = profile.getPhotoUrl().toString();
                    }catch (NullPointerException e){
                        Log.e(TAG, "NO POSEE FOTO");
                    }

                    usuario.putString("userId", userID);
                    usuario.putString("firebaseUserId", user.getUid());
                    usuario.putString("name", personName);
                    // When the profile has no email, the raw provider JSON is parsed instead.
                    // optString returns an empty string when the key is missing, so email ends up
                    // empty rather than null.
                    if (email == null || email.isEmpty()) {
                        try {
                            JSONObject json = new JSONObject(((zzh) profile).getRawUserInfo());
                            email = json.optString("email");
                            if (email != null && !email.isEmpty()) {
                                usuario.putString("email", email);
                                usuario.putBoolean("validatingEmail", false);
                                usuario.putBoolean("emailValidated", true);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        usuario.putString("email", email);
                        usuario.putBoolean("validatingEmail", false);
                        usuario.putBoolean("emailValidated", true);
                    }

                    // When the package check matches and there is still no email, every default
                    // preference is wiped, including the values written above. The method then
                    // signs out of Google, Facebook and Firebase, hides the spinner, shows a toast
                    // and returns without calling the listener.
                    if (context.getPackageName().equals(packageNombre) && (email == null || email.isEmpty())) {
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.clear();
                        editor.commit();

                        try {
                            Auth.GoogleSignInApi.signOut(googleApiClient);
                            googleApiClient.stopAutoManage((FragmentActivity) activity);
                            googleApiClient.disconnect();
                        } catch (Exception e) {
                            Log.e(TAG, "Error restart select account: " + e.getMessage());
                        }
                        LoginManager.getInstance().logOut();
                        FirebaseAuth.getInstance().signOut();
                        hideProgress();
                        Toast.makeText(context, "Para iniciar sesión en Facebook, debe habilitar su correo electrónico.", Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        // Persists the edits, then fills in the AccountUser that is reported to
                        // the host.
                        usuario.commit();
                        accountUser.setUserId(userID);
                        accountUser.setFullName(personName);
                        accountUser.setEmail(email);

                        // Gives the Google client to the host when it implements the optional
                        // interface.
                        if(restartAccountListener!=null) restartAccountListener.googleApiClient(googleApiClient);

                        // With a photo URL, the host is notified from the download task once the
                        // image has been fetched; without one, the host is notified at once.
                        if (personPhoto != null && !personPhoto.isEmpty()) {
                            new DownloadImagePrefTask(accountUser).execute(personPhoto);
                        } else {
                            if(null != completeListener) completeListener.getAllData(accountUser);
                        }
                    }
                }
            }
        }
    }
}
