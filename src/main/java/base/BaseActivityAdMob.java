package base;

import ads.PublicityAdMob;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Base activity that records Firebase analytics events and forwards pause, resume and destroy to
 * the current ad holder.
 */
public class BaseActivityAdMob extends AppCompatActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    /***
     * Permite registar una vista de pantalla
     *
     * @param screenName Nombre de la pantalla a registar
     */
    public void sendScreenView(Activity context, String screenName) {
        // mFirebaseAnalytics is set in onCreate, so calls made before it are dropped silently.
        if (mFirebaseAnalytics!=null)
            mFirebaseAnalytics.setCurrentScreen(context, screenName, null);
    }

    /***
     * Permite registar una acción de un boton u opción
     *
     * @param nameAction Nombre de la acción a registar
     * @param bundle Parametros de la acción
     */
    public void sendAction(String nameAction,Bundle bundle) {
        if (mFirebaseAnalytics!=null)
            mFirebaseAnalytics.logEvent(nameAction, bundle);
    }

    /***
     * Permite registar una acción de un boton u opción
     *
     * @param context Contexto del servicio el cual invoca esta función
     * @param nameAction Nombre de la acción a registar
     * @param bundle Parametros de la acción
     */
    public static void sendAction(Context context, String nameAction,Bundle bundle) {
        // Fetches the instance on every call, so it works from a service or any Context without an
        // activity.
        FirebaseAnalytics.getInstance(context).logEvent(nameAction, bundle);
    }


    public PublicityAdMob _pub;

    /**
     * Creates the holder without requesting an ad. Only the latest _pub receives lifecycle calls.
     */
    public void loadPub(ViewGroup viewGroup){
        _pub =new PublicityAdMob(this,viewGroup);
    }

    public void loadAd(ViewGroup viewGroup){
        _pub =new PublicityAdMob(this,viewGroup);
        _pub.LoadPublicity();
    }

    public void loadAdNative (ViewGroup viewGroup ,String adId, int widthWeb, int marginWeb){
        _pub=new PublicityAdMob(this,viewGroup);
        _pub.LoadPublicityNative(adId,widthWeb,marginWeb);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        if (_pub!=null)
            _pub.Pause();
    }

    @Override
    public void onResume(){
        super.onResume();
        if(_pub!=null)
            _pub.Resume();
    }

    @Override
    public void onDestroy(){
        // The ad is released before the activity tears down.
        if (_pub!=null)
            _pub.Destroy();
        super.onDestroy();
    }
}
