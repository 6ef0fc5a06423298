package objects;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the account keys that the login code and PreferencesTaxiMetro write to the default
 * preferences. Every call reads the current value.
 */
public class PreferenceLeositesManager {
    private SharedPreferences sp;

    public PreferenceLeositesManager(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAuthenticated() {
        return sp.getBoolean("isAuthenticated", false);
    }

    public boolean isAuthenticatedAnonymous() {
        return sp.getBoolean("isAuthenticatedAnonymous", false);
    }

    public String getFirebaseUserID() {
        return sp.getString("firebaseUserId", "");
    }

    public String getName() {
        return sp.getString("name", "");
    }

    public void setName(String name) {
        sp.edit().putString("name", name).apply();
    }

    /** Kilograms as a string, null when none is stored. */
    public String getWeight() {
        return sp.getString("weight", null);
    }

    public boolean isKG() {
        return sp.getBoolean("isKg", true);
    }
}
