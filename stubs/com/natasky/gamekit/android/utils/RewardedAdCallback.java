// Stand-in for the game kit SDK (sign-in, store, ads, tracking, share, pages; no network), see README.md.
package com.natasky.gamekit.android.utils;

public interface RewardedAdCallback {
    void onRewardedAdLoaded();

    void onRewardedAdFailed(String errorMessage);

    void onRewardedAdOpened();

    void onRewardedAdClosed();

    void onRewardedAdReward();
}
