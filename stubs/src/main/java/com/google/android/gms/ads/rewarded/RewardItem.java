// Stand-in for Google Mobile Ads RewardItem (no reward is ever given here).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
