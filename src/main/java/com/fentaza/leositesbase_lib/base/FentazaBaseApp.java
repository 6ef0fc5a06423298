/*
 * Application object that holds the ad setup shared by all activities: AdMob ids, _fbAppId,
 * offline ad image resource ids and URLs, and whether ads are shown. onCreate starts Crashlytics
 * and wraps the default uncaught-exception handler. The setAllInitData overloads build on each
 * other: the larger ones first call the three-string version, which initialises MobileAds and
 * derives _showPublicity from three premium flags in the default SharedPreferences. The
 * one-argument version only stores _fbAppId and turns ads off. _fbAppId stays null until one of
 * these calls or setFbAppId runs.
 */
package com.fentaza.leositesbase_lib.base;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.MobileAds;

import io.fabric.sdk.android.Fabric;

public class FentazaBaseApp extends MultiDexApplication {

    /**
     * Starts true and keeps that value until a setAllInitData overload or setShowPublicity changes
     * it.
     */
    private boolean _showPublicity = true;


	private boolean _showPublicityVerified = false;//Se estan mostrando los anuncios Verificados?

    private String _adMobAppId = "";

    private String _adMobAd = "";


    private int _resImgViewAd1;

    private int _resImgViewAd2;

    private int _resImgViewAd3;
    private int _resImgViewAd4;

    /**
     * BaseActivity checks this field for null to decide whether the ad data still has to be set
     * up.
     */
    private String _fbAppId = null;//Variable usada para habilitar o no el inicio de la libreria.
    private Integer[] _resImgViewAdArray;
    private String _urlAdd1;
    private String _urlAdd2;
    private String _urlAdd3;
    private String _urlAdd4;
    private String[] _urlAddArray;
    
    @Override
    public void onCreate() {
        super.onCreate();

        // disabled(false) keeps crash reporting switched on.
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Fabric.with(this, new Crashlytics.Builder().core(core).build());


        // Captured after Fabric.with, so the handler saved here is whatever was installed once
        // crash reporting started, and other crashes are still passed to it.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Swallow exceptions thrown on AdMob's worker threads, delegate the rest
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Threads are matched only by the "AdWorker" name prefix; their exceptions are
                // logged as warnings and the process keeps running.
                if (t.getName().startsWith("AdWorker")) {
                    Log.w("ADMOB", "AdWorker thread thrown an exception.", e);
                } else {
                    if (defaultHandler == null) {
                        // With no earlier handler to hand off to, the throwable is rethrown
                        // wrapped in a RuntimeException.
                        throw new RuntimeException("No default uncaught exception handler.", e);
                    }
					defaultHandler.uncaughtException(t, e);
                }
            }
        });
    }

    /**
     * Leaves both AdMob ids as empty strings and does not call MobileAds.initialize.
     */
    public void setAllInitData(String fbAppId) {
        _fbAppId = fbAppId;

        setShowPublicity(false); //Desactivo los anuncios!
    }


    public void setAllInitData(String adMobAd, String adMobAppId, String fbAppId) {
        _adMobAd = adMobAd;
        _adMobAppId = adMobAppId;
        _fbAppId = fbAppId;

        MobileAds.initialize(this, _adMobAppId); //Inicia el administrador de admob

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing keys default to false, so on a fresh install ads are shown. If isPremium is
        // false, isPremiumFirebase is true and isPremiumByHours is false, ads are hidden, because
        // any single true flag hides them.
        boolean isPremium = prefs.getBoolean("isPremium", false);
        boolean isPremiumFirebase = prefs.getBoolean("isPremiumFirebase", false);//Revisa por Firebase
        boolean isPremiumByHours = prefs.getBoolean("isPremiumByHours", false);//Revisa por Horas

        //Si no existe ninguna condicion de premium se mostraran los anuncios.
        setShowPublicity(!isPremium && !isPremiumFirebase && !isPremiumByHours);
    }

    public void setAllInitData(
            String adMobAd,
            String adMobAppId,
            int resImgViewAd1,
            int resImgViewAd2,
            int resImgViewAd3,
            String urlAdd1,
            String urlAdd2,
            String urlAdd3,
            String fbAppId) {
        // Delegating first means MobileAds is initialised and _showPublicity is set before the
        // image ids and URLs are stored; the fourth slot is left untouched.
        setAllInitData(adMobAd, adMobAppId, fbAppId);

        _resImgViewAd1 = resImgViewAd1;
        _resImgViewAd2 = resImgViewAd2;
        _resImgViewAd3 = resImgViewAd3;

        _urlAdd1 = urlAdd1;
        _urlAdd2 = urlAdd2;
        _urlAdd3 = urlAdd3;
    }

    public void setAllInitData(
            String adMobAd,
            String adMobAppId,
            int resImgViewAd1,
            int resImgViewAd2,
            int resImgViewAd3,
            int resImgViewAd4,
            String urlAdd1,
            String urlAdd2,
            String urlAdd3,
            String urlAdd4,
            String fbAppId) {
        // Goes through the three-ad overload, so only the fourth image id and URL are set here.
        setAllInitData(adMobAd, adMobAppId, resImgViewAd1, resImgViewAd2, resImgViewAd3, urlAdd1, urlAdd2, urlAdd3, fbAppId);

        _resImgViewAd4 = resImgViewAd4;
        _urlAdd4 = urlAdd4;
    }

    public void setAllInitData(
            String adMobAd,
            String adMobAppId,
            Integer[] resImgViewAdArray,
            String[] urlAddArray,
            String fbAppId) {
        setAllInitData(adMobAd, adMobAppId, fbAppId);

        // The arrays are kept by reference, not copied, so later changes by the caller show
        // through getResImgViewAdArray and getUrlAddArray.
        _resImgViewAdArray = resImgViewAdArray;
        _urlAddArray = urlAddArray;
    }

    /**
     * Overrides the value setAllInitData derived; whichever call runs last decides.
     */
    public void setShowPublicity(boolean publicity){
        _showPublicity = publicity;
    }

    public boolean getShowPublicity(){
        return _showPublicity;
    }

	public void setShowPublicityVerified(boolean showPublicityVerified) {
		_showPublicityVerified = showPublicityVerified;
	}

	public boolean getShowPublicityVerified() {
		return _showPublicityVerified;
	}

    public String getAdMobAppId(){
        return _adMobAppId;
    }

    public String getAdMobAd() {
        return _adMobAd;
    }

    public void setResImgViewAd1(int resImgViewAd1) {
        _resImgViewAd1 = resImgViewAd1;
    }

    public int getResImgViewAd1() {
        return _resImgViewAd1;
    }

    public void setResImgViewAd2(int resImgViewAd2) {
        _resImgViewAd2 = resImgViewAd2;
    }

    public int getResImgViewAd2() {
        return _resImgViewAd2;
    }

    public void setResImgViewAd3(int resImgViewAd3) {
        _resImgViewAd3 = resImgViewAd3;
    }

    public int getResImgViewAd4() {
        return _resImgViewAd4;
    }

    public void setResImgViewAd4(int resImgViewAd4) {
        _resImgViewAd4 = resImgViewAd4;
    }


    public int getResImgViewAd3() {
        return _resImgViewAd3;
    }

    public void setFbAppId(String fbAppId){
        _fbAppId = fbAppId;
    }

    public String getFbAppId(){
        return _fbAppId;
    }

    public String getUrlAdd1() {
        return _urlAdd1;
    }

    public void setUrlAdd1(String urlAdd1) {
        this._urlAdd1 = urlAdd1;
    }

    public String getUrlAdd2() {
        return _urlAdd2;
    }

    public void setUrlAdd2(String urlAdd2) {
        this._urlAdd2 = urlAdd2;
    }

    public String getUrlAdd3() {
        return _urlAdd3;
    }

    public void setUrlAdd3(String urlAdd3) {
        this._urlAdd3 = urlAdd3;
    }

    /**
     * _urlAdd4 has no setter; only the four-ad setAllInitData overload assigns it.
     */
    public String getUrlAdd4() {
        return _urlAdd4;
    }

    public Integer[] getResImgViewAdArray() {
        return _resImgViewAdArray;
    }

    public String[] getUrlAddArray() {
        return _urlAddArray;
    }
}
