package com.ixdavio.util;

import com.ixdavio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline ads shown when no ad loads: the other apps of the catalogue. The ids follow the
 * fallback interstitial (1 speedometer, 2 taximeter, 3 dollar, 4 pregnancy, 5 exercises); the app
 * passing its own id gets the other four, images and links in the same order.
 */
public class UtilTaximeter {

    private static final int[] IMAGES = {R.drawable.ad_full_velocimetro, R.drawable.ad_full_taximetro,
            R.drawable.ad_full_dolar, R.drawable.ad_full_embarazo, R.drawable.ad_full_ejercicios};

    private static final String[] PACKAGES = {"com.ixrivik.speedometer", "com.fentaza.taximetrogps",
            "com.fentaza.dolarhoy", "com.trucosdemujeres.embarazosemanaasemana", "com.ejercicioscaseros"};

    public static Integer[] adsOfflineArray(int appID) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < IMAGES.length; i++) {
            if (i + 1 != appID)
                list.add(IMAGES[i]);
        }
        return list.toArray(new Integer[0]);
    }

    public static String[] adsUrlOfflineArray(int appID) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < PACKAGES.length; i++) {
            if (i + 1 != appID)
                list.add("https://play.google.com/store/apps/details?id=" + PACKAGES[i]);
        }
        return list.toArray(new String[0]);
    }
}
