/*
 * Robolectric tests of AuthManager's password sign-in, registration, password reset, Google and
 * Facebook sign-in, and log-out paths, driven from an AppCompatActivity that setUp builds. setUp
 * installs a listener that writes each onComplete e-mail and each "cancel" into told, so a test
 * can check the order of listener calls as one string. toastAfter reads the toast an action shows,
 * and account(email, password, verified) seeds the accounts that the sign-in calls look up.
 */
package util;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.Auth;
import com.google.firebase.auth.FirebaseAuth;
import com.ixrivik.speedometer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import objects.AccountUser;

import static com.ixrivik.speedometer.NewProcess.*;
import static com.ixrivik.speedometer.activities.NewLoginActivityTest.prefs;

import static login.LoginTest.account;
import static login.LoginTest.s;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    /**
     * Kept so the log-out test can cycle the activity through pause, stop, restart, start and
     * resume.
     */
    private ActivityController<AppCompatActivity> screen;
    private AppCompatActivity a;
    /**
     * Listener calls in order: an account's e-mail for each onComplete, "cancel" for each
     * onCancel.
     */
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() {
        fresh();
        a = (screen = Robolectric.buildActivity(AppCompatActivity.class).setup()).get();
        AuthManager.getInstance(a);
        // The listener is a static field, so each test installs one that writes into this
        // instance's told list.
        AuthManager.listener = new AuthManager.OnAuthManagerListener() {
            public void onComplete(AccountUser u) { told.add(u.email); }

            public void onCancel() { told.add("cancel"); }
        };
    }

    String toastAfter(Runnable r) {
        // Reset first, so that a toast left by an earlier step can't be read as this action's.
        ShadowToast.reset();
        r.run();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void signInClassicChecksAndSignsInVerifiedAccounts() {
        account("hugo@x.com", "secret1", false);
        account("ines@x.com", "secret1", true);
        // Each bad input gets its own toast, in this order: empty e-mail, malformed e-mail, empty
        // password, unknown account, wrong password, and then hugo's correct password on an
        // unverified account.
        assertEquals(s(R.string.error_empty_email), toastAfter(() -> AuthManager.signInClassic(a, "", "x")));
        assertEquals(s(R.string.error_invalidate_email), toastAfter(() -> AuthManager.signInClassic(a, "hugo", "x")));
        assertEquals(s(R.string.error_empty_pass), toastAfter(() -> AuthManager.signInClassic(a, "hugo@x.com", "")));
        assertEquals(s(R.string.error_account_register), toastAfter(() -> AuthManager.signInClassic(a, "nadie@x.com", "x")));
        assertEquals(s(R.string.error_incorrect_pass), toastAfter(() -> AuthManager.signInClassic(a, "hugo@x.com", "x")));
        assertEquals(s(R.string.error_validate_account), toastAfter(() -> AuthManager.signInClassic(a, "hugo@x.com", "secret1")));
        // None of these failures reaches the listener.
        assertTrue(told.isEmpty());
        // ines is verified, so this sign-in succeeds and the listener gets her e-mail.
        AuthManager.signInClassic(a, "ines@x.com", "secret1");
        idle();
        assertEquals("[ines@x.com]", told.toString());
        assertTrue(prefs().getBoolean("isAuthenticated", false) && prefs().getBoolean("isAuthenticatedFirebase", false));
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), prefs().getString("userId", null));
    }

    @Test
    public void registerAccountCreatesSendsVerificationAndRefusesTheSameEmail() {
        // No listener is given, so the outcome is read only from toasts and from the activity
        // finishing.
        AuthManager.registerListener none = null;
        // Six characters are refused as too short and seven pass, so seven is the shortest length
        // accepted.
        assertEquals(s(R.string.error_short_pass), toastAfter(() -> AuthManager.registerAccount(a, "juan@x.com", "123456", none)));
        assertEquals(s(R.string.send_email_verify), toastAfter(() -> AuthManager.registerAccount(a, "juan@x.com", "1234567", none)));
        assertTrue(a.isFinishing());
        // The assert shows that a verification link was issued for juan; after it is opened, a
        // second registration with the same e-mail is refused.
        assertTrue(FirebaseAuth.openVerificationLink("juan@x.com"));
        assertEquals(s(R.string.error_account_register2), toastAfter(() -> AuthManager.registerAccount(a, "juan@x.com", "1234567", none)));
    }

    @Test
    public void restoreAsksThenSendsTheResetEmail() {
        account("kai@x.com", "secret1", true);
        List<String> result = new ArrayList<>();
        AuthManager.restoreListener l = new AuthManager.restoreListener() {
            public void onComplete() { result.add("sent"); }

            public void onFailed() { result.add("failed"); }
        };
        // restorePassAccount only shows a confirm dialog; the reset mail is sent when its positive
        // button is pressed.
        AuthManager.restorePassAccount(a, "kai@x.com", l);
        assertEquals(s(R.string.send_email_restore_pass), toastAfter(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        // An unknown address gets the general error toast and onFailed.
        AuthManager.restorePassAccount(a, "nadie@x.com", l);
        assertEquals(s(R.string.error_general), toastAfter(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick()));
        assertEquals("[sent, failed]", result.toString());
    }

    @Test
    public void providerSignInsStoreTheProviderAndARefusedOneCancels() {
        // Seeds the profile that each provider token resolves to; the Facebook profile has no
        // e-mail field.
        FirebaseAuth.providerAnswers("g-tok2", "{\"sub\":\"g2\",\"name\":\"Gala\",\"email\":\"gala@x.com\"}");
        FirebaseAuth.providerAnswers("fb-tok2", "{\"id\":\"f2\",\"name\":\"Flor\"}");
        // token() wraps the string in an AccessToken for user f2, valid for an hour.
        AuthManager.firebaseAuthWithFB(token("fb-tok2"), a);
        idle();
        // Each provider sign-in sets its own flag and clears the other's; the defaults are chosen
        // so that a missing key fails the check.
        assertTrue(prefs().getBoolean("isAuthenticatedFB", false) && !prefs().getBoolean("isAuthenticatedGPlus", true));
        assertEquals("Flor", prefs().getString("name", null));
        assertEquals("f2", prefs().getString("userId", null));
        // No e-mail from Facebook, none in its raw profile either: none stored, none validated.
        assertFalse(prefs().contains("email") || prefs().getBoolean("emailValidated", false));

        // signIn only starts the Google chooser for a result; the test answers it with an Intent
        // that carries the extras Auth reads back.
        AuthManager.signIn(a);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AuthManager.RC_SIGN_IN, asked.requestCode);
        Intent answer = new Intent().putExtra("idToken", "g-tok2").putExtra("id", "g2");
        AuthManager.firebaseAuthWithGoogle(Auth.GoogleSignInApi.getSignInResultFromIntent(answer).getSignInAccount(), a);
        idle();
        assertTrue(prefs().getBoolean("isAuthenticatedGPlus", false) && !prefs().getBoolean("isAuthenticatedFB", true));
        assertEquals("Gala", prefs().getString("name", null));
        assertEquals("gala@x.com", prefs().getString("email", null));

        // A token with no seeded answer ends in onCancel.
        AuthManager.firebaseAuthWithFB(token("nobody"), a);
        idle();
        // The Facebook sign-in reported an empty e-mail, not null, because its profile had none.
        assertEquals("[, gala@x.com, cancel]", told.toString());
    }

    static AccessToken token(String t) {
        // 3600_000 ms puts the expiry one hour ahead, so the token is not expired; the remaining
        // arguments are null.
        return new AccessToken(t, "000000000000000", "f2", null, null, null, null, new Date(System.currentTimeMillis() + 3600_000), null, null, null);
    }

    @Test
    public void logOutsSignOutAndTellTheListener() throws Exception {
        account("luz@x.com", "secret1", true);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signInWithEmailAndPassword("luz@x.com", "secret1");
        // logOut has to clear isRegister as well as the Firebase user.
        AuthManager.isRegister = true;
        AuthManager.logOut();
        assertNull(auth.getCurrentUser());
        assertFalse(AuthManager.isRegister);

        auth.signInWithEmailAndPassword("luz@x.com", "secret1");
        AuthManager.logOutGoogle();
        assertNull(auth.getCurrentUser());
        idle();
        // The client reconnecting later, as when the screen comes back, signs nobody out again.
        auth.signInWithEmailAndPassword("luz@x.com", "secret1");
        screen.pause().stop().restart().start().resume();
        idle();
        assertNotNull(auth.getCurrentUser());

        auth.signInWithEmailAndPassword("luz@x.com", "secret1");
        AccessToken.setCurrentAccessToken(token("fb-tok3"));
        AuthManager.logOutFB();
        // logOutFB finishes later, so the test polls up to 100 rounds of 50 ms (about five
        // seconds) and drains the looper each round.
        for (int i = 0; i < 100 && auth.getCurrentUser() != null; i++) {
            Thread.sleep(50);
            idle();
        }
        assertNull(auth.getCurrentUser());
        assertNull(AccessToken.getCurrentAccessToken());
        // One cancel per log-out so far: logOut, logOutGoogle and logOutFB each told the listener
        // once.
        assertEquals("[cancel, cancel, cancel]", told.toString());

        // No Facebook token, as for a password user: a plain log out.
        auth.signInWithEmailAndPassword("luz@x.com", "secret1");
        AuthManager.logOutFB();
        assertNull(auth.getCurrentUser());
        // No dialog stays open on this plain path.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[cancel, cancel, cancel, cancel]", told.toString());
    }
}
