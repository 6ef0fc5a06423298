/*
 * Robolectric tests of NewLoginActivity. They cover the terms check before each sign-in button,
 * the fragment flow in R.id.container with back navigation, e-mail account creation, sign-in and
 * password reset with their field errors and toasts, and Google and Facebook sign-in answered
 * through activity results. setUp runs fresh and builds a new activity; the helpers click a view
 * and then idle, type into a field, and read strings, field errors, the shown fragment and stored
 * preferences. account creates an e-mail user through FirebaseAuth and signs out again, so the
 * activity starts with no current user.
 */
package login;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.ixrivik.speedometer.R;
import com.ixrivik.speedometer.activities.NewLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import static com.ixrivik.speedometer.NewProcess.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private NewLoginActivity a;

    @Before
    public void setUp() {
        fresh();
        a = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static CharSequence error(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    Fragment shown() {
        // idle runs before the container is read, so the fragment returned is the one in place
        // after the last action.
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    String pref(String key) {
        // A missing key reads as null here and as false in flag.
        return PreferenceManager.getDefaultSharedPreferences(a).getString(key, null);
    }

    boolean flag(String key) {
        return PreferenceManager.getDefaultSharedPreferences(a).getBoolean(key, false);
    }

    /** Ticks the terms and opens the e-mail screen with the given address typed. */
    void emailScreen(String email) {
        ((CheckBox) a.findViewById(R.id.terms1View)).setChecked(true);
        // The terms must be ticked first, or the e-mail button only shows the accept-terms toast,
        // as the first test checks.
        click(a, R.id.emailButton);
        type(a, R.id.emailView, email);
    }

    /** An e-mail account made on the server, verified when asked. */
    public static void account(String email, String password, boolean verified) {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // getResult is read at once, so the creation task must already be complete when it
        // returns; the new user is then sent a verification mail.
        auth.createUserWithEmailAndPassword(email, password).getResult().getUser().sendEmailVerification();
        if (verified) FirebaseAuth.openVerificationLink(email);
        // Signing out leaves the account on the server but no current user.
        auth.signOut();
    }

    @Test
    public void accountsAskForTermsAndBackWalksTheScreens() {
        for (int id : new int[]{R.id.emailButton, R.id.googleButton, R.id.facebookButton}) {
            // The reset lets each assertion see the toast from its own click and not one left by
            // an earlier button.
            ShadowToast.reset();
            click(a, id);
            assertEquals(s(R.string.message_accept_terms), ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shown() instanceof LoginAccountsFragment);
        emailScreen("ana@x.com");
        assertEquals(LoginEmailFragment.class, shown().getClass());
        // From the e-mail screen, createAccount and buttonSignIn open their screens, and
        // buttonForgot opens restore from sign-in. Back from any of them returns to the e-mail
        // screen, even from restore, and back from there returns to the accounts list.
        click(a, R.id.createAccount);
        assertEquals(LoginCreateAccountFragment.class, shown().getClass());
        a.onBackPressed();
        assertEquals(LoginEmailFragment.class, shown().getClass());
        click(a, R.id.buttonSignIn);
        assertEquals(LoginSignInFragment.class, shown().getClass());
        click(a, R.id.buttonForgot);
        assertEquals(LoginRestoreFragment.class, shown().getClass());
        a.onBackPressed();
        assertEquals(LoginEmailFragment.class, shown().getClass());
        click(a, R.id.buttonSignIn);
        a.onBackPressed();
        assertEquals(LoginEmailFragment.class, shown().getClass());
        a.onBackPressed();
        assertTrue(shown() instanceof LoginAccountsFragment);
        // Back on the accounts list does not close the activity; the back view does.
        assertFalse(a.isFinishing());
        click(a, R.id.back);
        assertTrue(a.isFinishing());
        // Leaving this way stores no loginEmail.
        assertNull(pref("loginEmail"));
    }

    @Test
    public void createAccountChecksCreatesVerifiesAndRefusesTheSameEmail() {
        emailScreen("");
        // The first click opens the create-account screen and the second submits the empty
        // address.
        click(a, R.id.createAccount);
        click(a, R.id.createAccount);
        assertEquals(s(R.string.error_empty_email), error(a, R.id.emailView));
        type(a, R.id.emailView, "bea@x");
        click(a, R.id.createAccount);
        assertEquals(s(R.string.error_invalidate_email), error(a, R.id.emailView));
        type(a, R.id.emailView, "bea@x.com");
        // Six characters are refused and seven accepted, so seven is the shortest password taken.
        type(a, R.id.passwordView, "123456");
        click(a, R.id.createAccount);
        assertEquals(s(R.string.error_short_pass), error(a, R.id.passwordView));
        type(a, R.id.passwordView, "1234567");
        click(a, R.id.createAccount);
        // A successful creation toasts that the verification mail was sent and returns to the
        // e-mail screen.
        assertEquals(s(R.string.send_email_verify), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginEmailFragment.class, shown().getClass());
        assertTrue(FirebaseAuth.openVerificationLink("bea@x.com"));
        // After verification, creating the same address again, even with another password, is
        // refused with error_account_register2.
        click(a, R.id.createAccount);
        type(a, R.id.passwordView, "7654321");
        click(a, R.id.createAccount);
        assertEquals(s(R.string.error_account_register2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emailSignInRefusesWithItsMessages() {
        account("cris@x.com", "secret1", false);
        emailScreen("nadie@x.com");
        // As with createAccount, the first click opens the sign-in screen and the second submits,
        // here with an empty password.
        click(a, R.id.buttonSignIn);
        click(a, R.id.buttonSignIn);
        assertEquals(s(R.string.error_empty_pass), error(a, R.id.passwordView));
        // The refusals come in this order: unknown address, wrong password, then the right
        // password on an unverified account, which shows a validation toast and leaves
        // isAuthenticated unset.
        type(a, R.id.passwordView, "secret1");
        click(a, R.id.buttonSignIn);
        assertEquals(s(R.string.login_invalid_user), ShadowToast.getTextOfLatestToast());
        type(a, R.id.emailView, "cris@x.com");
        type(a, R.id.passwordView, "otra123");
        click(a, R.id.buttonSignIn);
        assertEquals(s(R.string.login_password_wrong_content), ShadowToast.getTextOfLatestToast());
        type(a, R.id.passwordView, "secret1");
        click(a, R.id.buttonSignIn);
        assertEquals(s(R.string.login_account_validate_content), ShadowToast.getTextOfLatestToast());
        assertFalse(flag("isAuthenticated"));
        // An empty address is reported on the field even when a password is present.
        type(a, R.id.emailView, "");
        click(a, R.id.buttonSignIn);
        assertEquals(s(R.string.error_empty_email), error(a, R.id.emailView));
    }

    @Test
    public void restoreSendsTheResetEmail() {
        account("dana@x.com", "secret1", true);
        emailScreen("dana@x.com");
        // The account made here is verified, and the restore screen is reached through sign-in and
        // then forgot.
        click(a, R.id.buttonSignIn);
        click(a, R.id.buttonForgot);
        click(a, R.id.restoreBtn);
        assertEquals(s(R.string.send_email_restore_pass), ShadowToast.getTextOfLatestToast());
        type(a, R.id.emailView, "nadie@x.com");
        // An unknown address is refused with the same login_invalid_user toast that sign-in uses.
        click(a, R.id.restoreBtn);
        assertEquals(s(R.string.login_invalid_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleAnswerSignsInAndFailureSignsOut() {
        FirebaseAuth.providerAnswers("g-tok", "{\"sub\":\"g1\",\"name\":\"Gina\",\"email\":\"gina@x.com\"}");
        // Another user is signed in first, so the test can see whether a failed Google answer ends
        // that session.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("otro@x.com", "secret1");
        ((CheckBox) a.findViewById(R.id.terms1View)).setChecked(true);
        click(a, R.id.googleButton);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // An OK result without idToken counts as a failure: the current user is signed out and the
        // latest dialog is no longer showing.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(a, R.id.googleButton);
        asked = shadowOf(a).getNextStartedActivityForResult();
        // The second try answers with g-tok and id g1, matching the paired profile.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("idToken", "g-tok").putExtra("id", "g1"));
        idle();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // Of the provider flags only the Google one is set, and isAuthenticatedFirebase stays
        // false; name, email and userId come from the profile, and the name is also written under
        // the new Firebase user's node.
        assertTrue(flag("isAuthenticated") && flag("isAuthenticatedGPlus") && !flag("isAuthenticatedFB") && !flag("isAuthenticatedFirebase"));
        assertEquals("Gina", pref("name"));
        assertEquals("gina@x.com", pref("email"));
        assertEquals("g1", pref("userId"));
        assertEquals("Gina", read("users/" + pref("firebaseUserId") + "/name"));
        assertTrue(a.isFinishing());
    }

    // A host's anonymous session takes Google by linking, also after a cancelled try.
    @Test
    public void anonymousSessionLinksGoogleAfterACancelledTry() {
        FirebaseAuth.providerAnswers("g-tok3", "{\"sub\":\"g3\",\"name\":\"Gil\"}");
        account("anon@x.com", "secret1", true);
        FirebaseAuth.getInstance().signInWithEmailAndPassword("anon@x.com", "secret1");
        // The e-mail user is signed in and isAuthenticatedAnonymous is stored true, making the
        // current session a host's anonymous one.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("isAuthenticatedAnonymous", true).commit();
        ((CheckBox) a.findViewById(R.id.terms1View)).setChecked(true);
        click(a, R.id.googleButton);
        // This first Google try is answered without a token, acting as the cancelled try.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        idle();
        // Signing in again provides the session's uid to compare and a current user for the second
        // try.
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("anon@x.com", "secret1").getResult().getUser().getUid();
        click(a, R.id.googleButton);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("idToken", "g-tok3").putExtra("id", "g3"));
        idle();
        // The stored firebaseUserId must equal the session's uid, so the Google sign-in joins the
        // existing user.
        assertEquals(uid, pref("firebaseUserId"));
        assertTrue(flag("isAuthenticatedGPlus"));
    }

    @Test
    public void facebookSuccessSignsIn() {
        FirebaseAuth.providerAnswers("fb-tok", "{\"id\":\"f1\",\"name\":\"Fabio\",\"email\":\"fabio@x.com\"}");
        ((CheckBox) a.findViewById(R.id.terms1View)).setChecked(true);
        click(a, R.id.facebookButton);
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // The request is read from the started intent so the token can carry its application id
        // and permissions.
        LoginClient.Request request = asked.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The token string fb-tok matches the paired profile and f1 is its user id; the token
        // expires 3600_000 ms, one hour, from now.
        AccessToken token = new AccessToken("fb-tok", request.getApplicationId(), "f1", request.getPermissions(), null, null, null, new Date(System.currentTimeMillis() + 3600_000), null, null, null);
        // The result goes under LoginFragment.RESULT_KEY, the key the Facebook login fragment
        // reads from the delivered activity result.
        Intent answer = new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.Companion.createTokenResult(request, token));
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, answer);
        idle();
        // Facebook success sets isAuthenticatedFB and not the Google flag, stores name and email
        // from the profile, and closes the login screen.
        assertTrue(flag("isAuthenticated") && flag("isAuthenticatedFB") && !flag("isAuthenticatedGPlus"));
        assertEquals("Fabio", pref("name"));
        assertEquals("fabio@x.com", pref("email"));
        assertTrue(a.isFinishing());
    }
}
