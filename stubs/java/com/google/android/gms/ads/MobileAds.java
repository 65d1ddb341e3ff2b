// Stand-in for the AdMob SDK's MobileAds: initialises nothing; its rewarded video never loads.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new NoRewardedVideoAd();
    }

    /** A rewarded video that never loads. */
    private static class NoRewardedVideoAd implements RewardedVideoAd {
        @Override
        public void loadAd(String adUnitId, AdRequest adRequest) {
        }

        @Override
        public boolean isLoaded() {
            // Always false in this stub, whereas the SDK turns true once loadAd has fetched an ad.
            return false;
        }

        @Override
        public void show() {
        }

        @Override
        public void resume(Context context) {
        }

        @Override
        public void pause(Context context) {
        }

        @Override
        public void destroy(Context context) {
        }
    }
}
