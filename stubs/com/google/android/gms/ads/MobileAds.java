// Stand-in for Google Mobile Ads' MobileAds: nothing to initialise, since no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}
