/*
 * Loads one rewarded video and shows it on request. requestRewardedAd enables the watch button
 * whichever way the load ends. showRewardedAd either reports false at once when no video is held,
 * or shows the video and reports the earned flag when the video is dismissed. The context must be
 * an Activity for show.
 */
package mic.app.gastosdiarios.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import mic.app.gastosdiarios.R;

/**
 * A rewarded video: the watch button is enabled once the video has loaded, and the listener
 * learns whether the reward was earned when the video closes.
 */
public class RewardedManager {

    private static final String TAG = "REWARDED_MANAGER";
    private final Context context;
    private final OnRewardedListener listener;
    private RewardedAd rewardedAd;
    /**
     * Set by the reward callback while the video plays, and read when the video is dismissed.
     */
    private boolean earned;

    public interface OnRewardedListener {
        void onRewarded(boolean rewarded);
    }

    public RewardedManager(Context context, OnRewardedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * The button is only ever enabled here. It gets the watch text and the given colour once the
     * load completes, whether it succeeded or failed.
     */
    public void requestRewardedAd(int adUnitRes, TextView buttonWatch, int enabledTextColor) {
        RewardedAd.load(context, context.getString(adUnitRes), new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        enable(buttonWatch, enabledTextColor);
                    }

                    // Enabled either way: without a video, watching earns no reward.
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError error) {
                        Log.i(TAG, "Rewarded video failed to load: " + error);
                        enable(buttonWatch, enabledTextColor);
                    }
                });
    }

    private void enable(TextView buttonWatch, int textColor) {
        buttonWatch.setText(R.string.utils_watch_video);
        buttonWatch.setTextColor(textColor);
        buttonWatch.setEnabled(true);
    }

    public void showRewardedAd() {
        // With no video loaded, because the load failed or is still running, the listener hears
        // false straight away.
        if (rewardedAd == null) {
            listener.onRewarded(false);
            return;
        }
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                // The listener is called when the user closes the video, not at the moment the
                // reward is granted.
                listener.onRewarded(earned);
            }
        });
        // The lambda is the reward callback; it only raises the flag that the dismiss callback
        // above reports.
        rewardedAd.show((Activity) context, rewardItem -> earned = true);
    }
}
