// Stand-in for Firebase Analytics: records nothing.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class FirebaseAnalytics {
    /**
     * A new object each call, while Firebase returns one shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) { return new FirebaseAnalytics(); }

    public void logEvent(String name, Bundle params) {}

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {}
}
