/*
 * Loads interstitial ads and shows them. requestNewInterstitial starts a load, the load callback
 * keeps the ad in interstitialAd, and showInterstitial shows it once and drops it. A show before a
 * load has finished, after a failed load, or for a licensed user does nothing, so each show needs
 * a new request first.
 */
package mic.app.gastosdiarios.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import mic.app.gastosdiarios.utils.PurchaseManager;

/**
 * Loads one interstitial ad ahead and shows it when asked; a licensed user gets none.
 */
public class InterstitialManager {

    private static final String TAG = "INTERSTITIAL_MANAGER";
    private final Context context;
    private InterstitialAd interstitialAd;

    public InterstitialManager(Context context) {
        this.context = context;
    }

    public void requestNewInterstitial(int adUnitRes) {
        // A licensed user triggers no request, so interstitialAd stays null and showInterstitial
        // shows nothing.
        if (new PurchaseManager(context).isLicensed()) {
            return;
        }
        InterstitialAd.load(context, context.getString(adUnitRes), new AdRequest.Builder().build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        // The ad arrives asynchronously. Until then showInterstitial finds null
                        // and does nothing.
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        Log.i(TAG, "Interstitial failed to load: " + error);
                        // Clearing on failure drops any ad still held, so a failed reload leaves
                        // nothing to show.
                        interstitialAd = null;
                    }
                });
    }

    public void showInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.show((Activity) context);
            // An interstitial is shown once, so it is cleared right after show and the next
            // request loads a new one.
            interstitialAd = null;
        }
    }
}
