/*
 * Puts a banner into the given ViewGroup only while the application's publicity flag is on. load
 * builds a fresh AdView, empties the group, adds the view and requests an ad. A failed request
 * swaps in a randomly picked offline image, and clicking it opens the link at the same index. The
 * owning activity should forward its pause, resume and destroy to Pause, Resume and Destroy. Those
 * act only on the last AdView built, so they do nothing before a load has built one.
 */
package ads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fentaza.leositesbase_lib.base.FentazaBaseApp;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Random;

/**
 * Banner holder of an activity: an AdMob banner in the given ViewGroup, replaced by one of the
 * application's offline ads (image and link of the same index) when no ad loads.
 */
public class PublicityAdMob {

    private final Activity _activity;
    private final ViewGroup _viewGroup;
    /**
     * Last banner built by load; it stays null while publicity is off or the group is null, which
     * is why the lifecycle methods check it.
     */
    private AdView _adView;

    public PublicityAdMob(Activity activity, ViewGroup viewGroup) {
        _activity = activity;
        _viewGroup = viewGroup;
    }

    public boolean ShowPublicity() {
        return ((FentazaBaseApp) _activity.getApplication()).getShowPublicity();
    }

    public void LoadPublicity() {
        // Full-width banner with the unit id the application provides and no side padding.
        load(((FentazaBaseApp) _activity.getApplication()).getAdMobAd(), ViewGroup.LayoutParams.MATCH_PARENT, 0);
    }

    public void LoadPublicityNative(String adId, int widthWeb, int marginWeb) {
        // widthWeb is in dp and is turned into pixels by the screen density, e.g. 320 at density
        // 2.0 gives a 640 px wide view; marginWeb is applied as pixel padding on both sides
        // without scaling.
        load(adId, (int) (widthWeb * _activity.getResources().getDisplayMetrics().density), marginWeb);
    }

    private void load(String adUnitId, int width, int margin) {
        // Nothing is built when publicity is off or there is no container, so _adView keeps its
        // previous value.
        if (!ShowPublicity() || _viewGroup == null) {
            return;
        }
        _adView = new AdView(_activity);
        _adView.setAdSize(AdSize.SMART_BANNER);
        _adView.setAdUnitId(adUnitId);
        _adView.setPadding(margin, 0, margin, 0);
        // Only failure needs handling: on success the AdView is already in the group, while a
        // failed load replaces it with an offline ad.
        _adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                showOffline();
            }
        });
        // Emptying the group first keeps a single view in it when load runs again or after an
        // offline ad was shown.
        _viewGroup.removeAllViews();
        _viewGroup.addView(_adView, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        _adView.loadAd(new AdRequest.Builder().build());
    }

    private void showOffline() {
        FentazaBaseApp app = (FentazaBaseApp) _activity.getApplication();
        final Integer[] images = app.getResImgViewAdArray();
        final String[] urls = app.getUrlAddArray();
        // No fallback without images or while the activity is closing, so no view is added to a
        // finishing screen.
        if (images == null || images.length == 0 || _activity.isFinishing()) {
            return;
        }
        // One index picks both the image and the link, so urls must hold at least as many entries
        // as images and in the same order; with four images, nextInt(4) gives 0 to 3.
        final int index = new Random().nextInt(images.length);
        ImageView imageView = new ImageView(_activity);
        imageView.setImageResource(images[index]);
        // Lets the image keep its aspect ratio under the wrap_content height.
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urls[index])));
            }
        });
        _viewGroup.removeAllViews();
        _viewGroup.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void Pause() {
        if (_adView != null)
            _adView.pause();
    }

    public void Resume() {
        if (_adView != null)
            _adView.resume();
    }

    public void Destroy() {
        if (_adView != null)
            _adView.destroy();
    }
}
