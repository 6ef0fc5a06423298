// Stand-in for the Crashlytics kit: reports nothing.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

public class Crashlytics {
    /**
     * Drops the message; the real kit attaches it to crash reports.
     */
    public static void log(String msg) {}

    public static void logException(Throwable throwable) {}

    public static void setUserIdentifier(String identifier) {}

    public static void setUserEmail(String email) {}

    public static void setUserName(String name) {}

    public static class Builder {
        public Builder core(CrashlyticsCore core) { return this; }

        public Crashlytics build() { return new Crashlytics(); }
    }
}
