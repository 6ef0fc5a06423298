// Stand-in for Firebase Auth: in-memory accounts for e-mail/password, Google and Facebook; results and state changes are
// posted to the main looper. Test hooks, standing for what happens outside the app:
//   FirebaseAuth.providerAnswers(token, profileJson): what Google/Facebook answer for an id/access token
//     (JSON with "id" or "sub", "name", "email", "picture"); a token nobody answered for is refused.
//   FirebaseAuth.openVerificationLink(email): follows the verification link sent to that e-mail; false if none was sent.
package com.google.firebase.auth;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.internal.zzh;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String BAD_EMAIL = "The email address is badly formatted.";
    /** Like the real client, an empty e-mail is refused at the call, before any task. */
    private static final String EMPTY = "Given String is empty or null";
    private static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";
    /** Password accounts by e-mail, provider accounts by "provider:uid". */
    private static final Map<String, FirebaseUser> accounts = new HashMap<>();
    private static final Map<String, String> profiles = new HashMap<>();
    static final Set<String> verificationsSent = new HashSet<>();
    private static final List<AuthStateListener> listeners = new ArrayList<>();
    /**
     * Held only in memory, so each new process starts signed out, while Firebase restores the
     * signed-in user from disk.
     */
    private static FirebaseUser current;

    public static FirebaseAuth getInstance() { return INSTANCE; }

    public static void providerAnswers(String token, String profileJson) { profiles.put(token, profileJson); }

    public static boolean openVerificationLink(String email) {
        FirebaseUser user = accounts.get(email);
        if (user == null || !verificationsSent.contains(email)) return false;
        user.verified = true;
        return true;
    }

    public FirebaseUser getCurrentUser() { return current; }

    public void signOut() { setCurrent(null); }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) { listeners.remove(listener); }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email.isEmpty()) throw new IllegalArgumentException(EMPTY);
        if (!EMAIL.matcher(email).matches()) return Tasks.forException(new FirebaseAuthInvalidCredentialsException(BAD_EMAIL));
        if (accounts.containsKey(email))
            return Tasks.forException(new FirebaseAuthUserCollisionException("The email address is already in use by another account."));
        // Firebase raises FirebaseAuthWeakPasswordException, a subclass of this one, for a short
        // password, while this stub gives the base class.
        if (password.length() < 6)
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The given password is invalid. [ Password should be at least 6 characters ]"));
        FirebaseUser user = new FirebaseUser(new zzh(email, "password", null, email, null, "{}"), false);
        user.password = password;
        accounts.put(email, user);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (email.isEmpty()) throw new IllegalArgumentException(EMPTY);
        if (!EMAIL.matcher(email).matches()) return Tasks.forException(new FirebaseAuthInvalidCredentialsException(BAD_EMAIL));
        FirebaseUser user = accounts.get(email);
        if (user == null) return Tasks.forException(new FirebaseAuthInvalidUserException(NO_USER));
        if (!password.equals(user.password))
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password."));
        return signIn(user);
    }

    /**
     * No mail goes out and no reset link can be followed here, while Firebase mails a reset link
     * to the address.
     */
    public Task<Void> sendPasswordResetEmail(String email) {
        if (email.isEmpty()) throw new IllegalArgumentException(EMPTY);
        if (!EMAIL.matcher(email).matches()) return Tasks.forException(new FirebaseAuthInvalidCredentialsException(BAD_EMAIL));
        return accounts.containsKey(email) ? Tasks.forResult(null) : Tasks.forException(new FirebaseAuthInvalidUserException(NO_USER));
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        zzh profile = profile(credential);
        if (profile == null) return refused();
        String key = credential.provider + ":" + profile.getUid();
        FirebaseUser user = accounts.get(key);
        if (user == null) accounts.put(key, user = new FirebaseUser(profile, "google.com".equals(credential.provider)));
        return signIn(user);
    }

    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        zzh profile = profile(credential);
        if (profile == null) return refused();
        String key = credential.provider + ":" + profile.getUid();
        if (accounts.containsKey(key))
            return Tasks.forException(new FirebaseAuthUserCollisionException("This credential is already associated with a different user account."));
        accounts.put(key, user);
        user.providers.add(profile);
        return Tasks.forResult(() -> user);
    }

    void remove(FirebaseUser user) {
        accounts.values().removeIf(u -> u == user);
        if (current == user) setCurrent(null);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        setCurrent(user);
        // The task is already complete when returned, while Firebase completes it only after a
        // server round trip.
        return Tasks.forResult(() -> user);
    }

    private void setCurrent(FirebaseUser user) {
        current = user;
        for (AuthStateListener l : new ArrayList<>(listeners)) new Handler(Looper.getMainLooper()).post(() -> l.onAuthStateChanged(this));
    }

    private static Task<AuthResult> refused() {
        return Tasks.forException(new FirebaseAuthInvalidCredentialsException("The supplied auth credential is malformed or has expired."));
    }

    private static zzh profile(AuthCredential credential) {
        String raw = profiles.get(credential.token);
        if (raw == null) return null;
        try {
            JSONObject json = new JSONObject(raw);
            Object picture = json.opt("picture");
            return new zzh(json.optString("id", json.optString("sub")), credential.provider, json.optString("name", null),
                    json.optString("email", null), picture instanceof String ? Uri.parse((String) picture) : null, raw);
        } catch (JSONException e) {
            return null;
        }
    }
}
