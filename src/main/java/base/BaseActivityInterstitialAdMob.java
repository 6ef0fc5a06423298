/*
 * Adds interstitial ads on top of the banner base activity. loadAdInterstitial requests an ad when
 * the base activity's publicity object allows ads, showInterstitial displays it if loaded, and the
 * exit methods show it once before finishing. When no loaded ad exists at exit, a promotional
 * activity is started for a result, and onActivityResult then either finishes or calls the offline
 * listener. The ad object and both flags are static, so they are shared by every instance.
 * loadAdInterstitial calls _pub directly, so loadAd, loadPub or loadAdNative must have created it
 * first.
 */
package base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fentaza.leositesbase_lib.activity.BaseInterstitialAd;

import java.util.Random;

public class BaseActivityInterstitialAdMob extends BaseActivityAdMob {

    /**
     * Called when the promotional fallback screen returns; if no listener was passed, the activity
     * finishes instead.
     */
    public interface LoadInterstitialOfflineListener {
        void closeOffline();
    }
    /**
     * Copied from _pub on each loadAdInterstitial and false before the first one, so until then
     * the exit methods finish immediately.
     */
    private static boolean _bShowPublicity;
    /**
     * Set once the exit ad has been shown, so a second exit request finishes instead of showing it
     * again; reset on each load.
     */
    private static boolean _bPublicityShowed;
    private LoadInterstitialOfflineListener listener;
    /**
     * Created lazily and reused by later loads until the built-in exit listener clears it on
     * close.
     */
    private static InterstitialAd _interstitial;
    /**
     * Read only when the ad object is first created, so SetAdUnitId must run before the first
     * load.
     */
    private String _adUnitId ="";
    /**
     * Request code that identifies the fallback screen's result in onActivityResult.
     */
    private static final int AD_INTERSTITIAL = 999;

    /**
     * Setea el Id de la Publicidad
     *
     * @param adUnitId
     */
    public void SetAdUnitId(String adUnitId) {
        _adUnitId = adUnitId;
    }

    /**
     * Este metodo permite obtener la publicidad Ad Interstitial
     *
     */
    public InterstitialAd getInterstitial() {
        return _interstitial;
    }

    /**
     * Este metodo permite cargar la publicidad Ad Interstitial en Background
     *
     */
    public void loadAdInterstitial(Context context) {
        // The flag takes the current _pub's verdict, and the same check on the next line decides
        // whether a request is made.
        _bShowPublicity = _pub.ShowPublicity();
        _bPublicityShowed=false;
        if(_pub.ShowPublicity()) {
            if (_interstitial == null) {
                _interstitial = new InterstitialAd(this);
                _interstitial.setAdUnitId(_adUnitId);
            }
            try {
                Bundle extras = new Bundle();
                // The AdMob adapter's network extras limit ad content to the T maturity rating.
                extras.putString("max_ad_content_rating", "T");
                AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();
                // Any exception from building or loading the request is caught and ignored,
                // leaving the ad unloaded so the exit path uses the fallback screen.
                _interstitial.loadAd(adRequest);
            }catch(Exception ex){
            }
        }
    }
    /**
     * Este metodo permite mostrar la publicidad Ad Interstitial si ya fue cargada
     *
     */
    public static void showInterstitial() {
        // Static, so it needs no instance; it does nothing unless ads are allowed and the shared
        // ad has finished loading.
        if(_bShowPublicity) {
            if (_interstitial != null) {
                if (_interstitial.isLoaded())
                    _interstitial.show();
            }
        }
    }

    /**
     * Este metodo permite mostrar la publicidad Ad Interstitial al presionar el Boton de finalizar la app
     *
     */
    public void showInterstitialAndFinishApp(LoadInterstitialOfflineListener loadInterstitialOfflineListener) {
        // Decision order: ads disallowed finishes at once; a missing or unloaded ad opens the
        // fallback screen; a loaded ad not yet shown is shown with a listener that finishes on
        // close; an ad already shown finishes.
        if(_bShowPublicity) {
            if (_interstitial != null) {
                if (_interstitial.isLoaded()) {
                    if(_bPublicityShowed==false) {
                        _interstitial.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                finish();
                                // Clearing the shared ad after it closes makes the next
                                // loadAdInterstitial build a new one.
                                _interstitial = null;
                            }
                        });
                        _bPublicityShowed=true;
                        _interstitial.show();
                    }else{
                        finish();
                    }
                } else {
                    loadAlternativeAd(loadInterstitialOfflineListener);
                }
            } else {
                loadAlternativeAd(loadInterstitialOfflineListener);
            }
        }else{
            finish();
        }
    }

    /**
     * Same flow, but the caller's AdListener replaces the built-in one, so finishing and clearing
     * the ad on close are left to that listener.
     */
    public void showInterstitialAndFinishApp(AdListener listener,LoadInterstitialOfflineListener loadInterstitialOfflineListener) {
        if(_bShowPublicity) {
            if (_interstitial != null) {
                if (_interstitial.isLoaded()) {
                    if(_bPublicityShowed==false) {
                        _interstitial.setAdListener(listener);
                        _bPublicityShowed=true;
                        _interstitial.show();
                    }else{
                        finish();
                    }
                } else {
                    loadAlternativeAd(loadInterstitialOfflineListener);
                }
            } else {
                loadAlternativeAd(loadInterstitialOfflineListener);
            }
        }else{
            finish();
        }
    }

    /**
     * Este metodo permite Validar si la publicidad AdInterstitial ya fue cargada
     *
     */
    public boolean isInterstitialLoaded(){
        // Reports false when no ad object exists yet.
        boolean result=false;

        if (_interstitial != null) {
            result=_interstitial.isLoaded();
        }
        return result;
    }

    /**
     * Si la publicidad no fue cargada, este metodo nos carga un Ad alternativo
     *
     */
    private void loadAlternativeAd(LoadInterstitialOfflineListener loadInterstitialOfflineListener){
        // Stored for onActivityResult, where a null listener means finish.
        listener=loadInterstitialOfflineListener;
        Intent intent = new Intent(this, BaseInterstitialAd.class);

        Random r = new Random();

        // nextInt(5) yields 0 to 4, so adNumber is 1 to 5 and each case is equally likely; for
        // example, a draw of 2 selects case 3.
        int adNumber = r.nextInt(5) + 1;
        switch (adNumber) {
            case 1:
                intent.putExtra("COLOR", "#7A8A91");
                intent.putExtra("TITLE_AD", "Velocímetro GPS");
                intent.putExtra("MESSAGE_AD", "Ideal para medir velocidad, calcular distancias, tiempos de recorrido, altitud, calorias quemadas, mapas de rutas y mucho más. Puede usarse con vehículos, bicicleta o a pie.");
                // The drawable is looked up by name in the running app's package, and
                // getIdentifier returns 0 when it is absent.
                intent.putExtra("IMAGE_ID_AD", getResources().getIdentifier("ad_full_velocimetro", "drawable", getPackageName()));
                // URL_1 uses the store app scheme and URL_2 the web address of the same listing;
                // both are passed to the fallback screen.
                intent.putExtra("URL_1", "market://details?id=com.ixrivik.speedometer");
                intent.putExtra("URL_2", "https://play.google.com/store/apps/details?id=com.ixrivik.speedometer");
                break;
            case 2:
                intent.putExtra("COLOR", "#D27B34");
                intent.putExtra("TITLE_AD", "Taximetro GPS");
                intent.putExtra("MESSAGE_AD", "Calcula la tarifa de taxi en tu ciudad para que te cobren lo que es justo. Permite configurar los parametros de la ciudad y compartir el viaje con amigos.");
                intent.putExtra("IMAGE_ID_AD", getResources().getIdentifier("ad_full_taximetro", "drawable", getPackageName()));
                intent.putExtra("URL_1", "market://details?id=com.fentaza.taximetrogps");
                intent.putExtra("URL_2", "https://play.google.com/store/apps/details?id=com.fentaza.taximetrogps");
                break;
            case 3:
                intent.putExtra("COLOR", "#E0B338");
                intent.putExtra("TITLE_AD", "Dólar Colombia");
                intent.putExtra("MESSAGE_AD", "Encuentra la información actualizada del valor del dolar y la tasa representativa del mercado en Colombia.");
                intent.putExtra("IMAGE_ID_AD", getResources().getIdentifier("ad_full_dolar", "drawable", getPackageName()));
                intent.putExtra("URL_1", "market://details?id=com.fentaza.dolarhoy");
                intent.putExtra("URL_2", "https://play.google.com/store/apps/details?id=com.fentaza.dolarhoy");
                break;
            case 4:
                intent.putExtra("COLOR", "#BF3B70");
                intent.putExtra("TITLE_AD", "Embarazo Semana a Semana");
                intent.putExtra("MESSAGE_AD", "Encuentra los mejores consejos e información semana por semanas para ti y tu bebé durante el embarazo.");
                intent.putExtra("IMAGE_ID_AD", getResources().getIdentifier("ad_full_embarazo", "drawable", getPackageName()));
                intent.putExtra("URL_1", "market://details?id=com.trucosdemujeres.embarazosemanaasemana");
                intent.putExtra("URL_2", "https://play.google.com/store/apps/details?id=com.trucosdemujeres.embarazosemanaasemana");
                break;
            case 5:
                intent.putExtra("COLOR", "#E8A054");
                intent.putExtra("TITLE_AD", "Ejercicios Caseros");
                intent.putExtra("MESSAGE_AD", "Ejercitate, trabaja todo tu cuerpo y ponte en forma. Ejercicios y rutinas rápidas para realizar en la comodidad de tu casa.");
                intent.putExtra("IMAGE_ID_AD", getResources().getIdentifier("ad_full_ejercicios", "drawable", getPackageName()));
                intent.putExtra("URL_1", "market://details?id=com.ejercicioscaseros");
                intent.putExtra("URL_2", "https://play.google.com/store/apps/details?id=com.ejercicioscaseros");
                break;
        }
        // Starting for a result makes closing the screen return here through onActivityResult with
        // AD_INTERSTITIAL.
        startActivityForResult(intent, AD_INTERSTITIAL);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result code from the fallback screen is handled the same way; other request codes
        // go to the superclass.
        if (requestCode == AD_INTERSTITIAL) {
            if (listener == null) {
                finish();
            } else {
                listener.closeOffline();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
