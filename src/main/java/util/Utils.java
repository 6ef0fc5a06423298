package util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.fentaza.leositesbase_lib.R;
import com.ixdavio.helpers.PreferencesTaxiMetro;

/**
 * Base library helpers: network state, the remembered login e-mail, the keyboard, e-mail checks,
 * the feedback e-mail and the rate prompt (whose steps live in PreferencesTaxiMetro).
 */
public class Utils {

    /** Whether a network is connected, read when this object is built. */
    public boolean bNetwork;

    public Utils(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        bNetwork = info != null && info.isConnected();
    }

    /** A null e-mail removes the remembered one. */
    public static void setLoginEmail(Context context, String email) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("loginEmail", email).apply();
    }

    public static String getLoginEmail(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("loginEmail", null);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isValidEmail(CharSequence email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** The feedback e-mail to the app's address; callers wrap it in a chooser. */
    public static Intent sendEmail(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.feedback_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return intent;
    }

    public static boolean isRate(Context context) {
        return new PreferencesTaxiMetro(context).isRate();
    }

    /** The steps are PreferencesTaxiMetro's; the last argument (null from the app) is not used by them. */
    public static void showRate(Context context, int step, int title, int img, String rateLink, String rateLinkWeb, String emailText) {
        new PreferencesTaxiMetro(context).showRate(context, step, title, img, rateLink, rateLinkWeb);
    }
}
