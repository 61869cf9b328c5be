/*
 * Manages banner ads for one activity context. setBanner puts one banner in the activity's
 * R.id.layoutBanner and keeps it in adView. getItemBanner builds separate banners for list rows,
 * which this class does not keep. setPause, setResume and setDestroy act only on the kept banner,
 * so the activity's lifecycle has to be forwarded through them. When the banner loads, a floating
 * button registered with setFloatingActionButton is lifted by the banner's height.
 */
package mic.app.gastosdiarios.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import mic.app.gastosdiarios.R;
import mic.app.gastosdiarios.utils.PurchaseManager;

/**
 * Banner ads: one in the activity's R.id.layoutBanner, or single banners for report rows. No
 * banner is placed for a licensed user.
 */
public class BannerManager {

    private static final String TAG = "BANNER_MANAGER";
    private final Context context;
    /**
     * The activity banner. Row banners are never stored here.
     */
    private AdView adView;
    private ViewGroup layoutBanner;
    /**
     * Optional. While it is null, a loaded banner moves no button.
     */
    private View floatingButton;

    public BannerManager(Context context) {
        this.context = context;
    }

    public void initializeAdMob() {
        // Runs the Mobile Ads SDK start-up for this context; the banner requests below go through
        // the same SDK.
        MobileAds.initialize(context);
    }

    private AdView createAdView(int adUnitRes) {
        AdView view = new AdView(context);
        view.setAdSize(AdSize.BANNER);
        view.setAdUnitId(context.getString(adUnitRes));
        return view;
    }

    public void setBanner(int adUnitRes) {
        // The context must be an Activity. The container is looked up before the licence check, so
        // a layout without a banner container ends here as well.
        layoutBanner = ((Activity) context).findViewById(R.id.layoutBanner);
        if (layoutBanner == null || new PurchaseManager(context).isLicensed()) {
            return;
        }
        // The previous banner is destroyed before it is replaced, so repeated calls keep a single
        // live banner.
        setDestroy();
        layoutBanner.removeAllViews();
        adView = createAdView(adUnitRes);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                layoutBanner.setVisibility(View.VISIBLE);
                // The floating button moves up above the banner.
                if (floatingButton != null) {
                    // The height is read when the ad loads, and a negative translation moves the
                    // button up by that many pixels. A button registered after this point is not
                    // moved.
                    floatingButton.setTranslationY(-layoutBanner.getHeight());
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.i(TAG, "Banner failed to load: " + error);
                // The container is hidden, so a failed load leaves no empty strip.
                layoutBanner.setVisibility(View.GONE);
            }
        });
        layoutBanner.addView(adView);
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void setFloatingActionButton(View floatingButton) {
        this.floatingButton = floatingButton;
    }

    /**
     * A banner for a list row, loaded at once.
     */
    public AdView getItemBanner() {
        // This always uses the main banner unit, and unlike setBanner it makes no licence check.
        AdView view = createAdView(R.string.id_banner_main);
        view.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.i(TAG, "Row banner failed to load: " + error);
            }
        });
        view.loadAd(new AdRequest.Builder().build());
        return view;
    }

    public void setPause() {
        // These three act on the activity banner only; row banners from getItemBanner are not
        // reached.
        if (adView != null) adView.pause();
    }

    public void setResume() {
        if (adView != null) adView.resume();
    }

    public void setDestroy() {
        if (adView != null) adView.destroy();
    }
}
