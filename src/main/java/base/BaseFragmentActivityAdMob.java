package base;

import ads.PublicityAdMob;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * FragmentActivity counterpart of BaseActivityAdMob, without the static sendAction, loadPub or
 * native ad loader.
 */
public class BaseFragmentActivityAdMob extends FragmentActivity {

    private FirebaseAnalytics mFirebaseAnalytics;

    /***
     * Permite registar una vista de pantalla
     *
     * @param screenName Nombre de la pantalla a registar
     */
    public void sendScreenView(Activity context, String screenName) {
        // mFirebaseAnalytics is null before onCreate, so earlier calls are ignored.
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

    public PublicityAdMob _pub;

    /**
     * Each call replaces _pub; only the newest holder receives lifecycle calls.
     */
    public void loadAd(ViewGroup viewGroup){
        _pub =new PublicityAdMob(this,viewGroup);
        _pub.LoadPublicity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (_pub!=null)
            _pub.Pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(_pub!=null)
            _pub.Resume();
    }

    @Override
    protected void onDestroy() {
        // The ad is released before the activity tears down.
        if (_pub!=null)
            _pub.Destroy();
        super.onDestroy();
    }

}
