/*
 * Wraps AdMob and Facebook banner ads for one Context. The constructor reads ad unit ids and draw
 * bounds from Preference, passes each id through DmSakti.ads, and turns on each network only when
 * its id is non-empty. Banner methods add a new ad view to a caller's LinearLayout and record it
 * so the lifecycle methods can reach it later. getInterstitial preloads a rewarded video and an
 * interstitial. showInterstitial then shows one of them, preferring the video, only when a random
 * draw equals the selected number, and reloads it after showing. onResume, onPause and onDestroy
 * act on the recorded views and must be called from the host's lifecycle.
 */
package com.meldeto.dl.ads;

import android.content.Context;
import android.widget.LinearLayout;

import com.meldeto.dl.nativeLibs.DmSakti;
import com.meldeto.dl.utils.Preference;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.ArrayList;
import java.util.Random;

public class AdSakti {
    /**
     * Each flag gates every public method of its network; hasFb stays false unless the constructor
     * finds a non-empty Facebook banner id.
     */
    private boolean hasAdmob = false, hasFb;
    private String admobBanner, admobInterstitial, admobVideo, fbBanner;
    /**
     * Inclusive bounds of the random draw, and the value that must be drawn for showInterstitial
     * to show an ad.
     */
    private final int adStart, adFinish, adSelected;
    private final Context context;
    /**
     * Banners created by smartBanner, kept so the lifecycle methods reach them; fbList holds
     * Facebook banners, which only onDestroy touches.
     */
    private final ArrayList<AdView> admobList;
    private final ArrayList<com.facebook.ads.AdView> fbList;
    /**
     * adRequest and the AdMob ids are set only in the AdMob branch of the constructor, so they
     * stay null when hasAdmob is false; every use sits behind a hasAdmob check.
     */
    private AdRequest adRequest;
    private RewardedVideoAd rewardedVideoAd;
    private InterstitialAd interstitialAd;

    public AdSakti(Context ctx){
        context = ctx;
        Preference preference = new Preference(ctx);
        DmSakti nativeAds = new DmSakti(ctx);
        String googleAppId = preference.getGoogleAppId();
        adStart = preference.getRandomStart();
        adFinish = preference.getRandomFinish();
        adSelected = preference.getRandomSelected();

        admobList = new ArrayList<>();
        fbList = new ArrayList<>();

        // A null or empty app id turns AdMob off entirely, and the banner, interstitial and video
        // ids are then never read.
        if(googleAppId != null && !googleAppId.isEmpty()){
            hasAdmob = true;
            String mAppId = nativeAds.ads(googleAppId);
            admobBanner = nativeAds.ads(preference.getGoogleBannerId());
            admobInterstitial = nativeAds.ads(preference.getGoogleInterstitialId());
            admobVideo = nativeAds.ads(preference.getGoogleVideoId());
            MobileAds.initialize(ctx, mAppId);
            adRequest = new AdRequest.Builder().build();
            rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(ctx);
        }

        fbBanner = preference.getFbBannerId();
        if(fbBanner != null && !fbBanner.isEmpty()){
            hasFb = true;
            fbBanner = nativeAds.ads(fbBanner);
        }
    }

    /**
     * Each call adds another banner to the layout and to admobList; earlier ones stay until
     * onDestroy.
     */
    public void smartBanner(LinearLayout adview){
        if(hasAdmob){
            AdView mAdView = new AdView(context);
            mAdView.setAdUnitId(admobBanner);
            mAdView.setAdSize(AdSize.SMART_BANNER);
            mAdView.loadAd(adRequest);
            adview.addView(mAdView);
            admobList.add(mAdView);
        }
    }

    /**
     * Creates the rewarded video and interstitial objects when first needed and starts a load for
     * each one not already loaded. Loading is asynchronous, so a showInterstitial right after may
     * still find neither ready.
     */
    public void getInterstitial(){
        if(hasAdmob){
            if(rewardedVideoAd != null){
                if(!rewardedVideoAd.isLoaded()) {
                    rewardedVideoAd.loadAd(admobVideo,adRequest);
                }
            }else{
                rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
                rewardedVideoAd.loadAd(admobVideo,adRequest);
            }

            if(interstitialAd != null){
                if(!interstitialAd.isLoaded()) {
                    interstitialAd.loadAd(adRequest);
                }
            }else{
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(admobInterstitial);
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * Returns true only when a show call did not throw. A loaded video always wins: if one is
     * loaded and the draw misses, the interstitial is not tried and false is returned. If neither
     * is loaded, loads are started and false is returned.
     */
    public boolean showInterstitial(){
        if(hasAdmob){
            boolean isVideo = false, isInterstitial = false;
            if(rewardedVideoAd != null){
                if(rewardedVideoAd.isLoaded()) {
                    isVideo = true;
                }
            }

            if(interstitialAd != null){
                if(interstitialAd.isLoaded()) {
                    isInterstitial = true;
                }
            }

            // An ad is only shown when the random draw hits the selected number
            int randomNumber = randomInt(adStart, adFinish);
            // With adStart 1, adFinish 5 and adSelected 3 the draw hits on about one call in five;
            // a selected value outside the bounds means no ad is ever shown.
            if(isVideo){
                if(randomNumber == adSelected){
                    try{
                        rewardedVideoAd.show();
                        // Reloading straight after show prepares the next ad; a RuntimeException
                        // from either call skips the return and falls through to false.
                        rewardedVideoAd.loadAd(admobVideo, adRequest);
                        return true;
                    }catch(RuntimeException e){
                        e.printStackTrace();
                    }
                }
            }else{
                if(isInterstitial){
                    // In this branch the video is not loaded, so a load for it is started again
                    // before the interstitial is tried.
                    if(rewardedVideoAd != null)
                        rewardedVideoAd.loadAd(admobVideo, adRequest);
                    if(randomNumber == adSelected){
                        try{
                            interstitialAd.show();
                            interstitialAd.loadAd(adRequest);
                            return true;
                        }catch(RuntimeException e){
                            e.printStackTrace();
                        }
                    }
                }else{
                    getInterstitial();
                }
            }
        }
        return false;
    }

    public void fbBanner50(LinearLayout adview){
        if(hasFb){
            com.facebook.ads.AdView mAdView = new com.facebook.ads.AdView(context, fbBanner, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            adview.addView(mAdView);
            mAdView.loadAd();
            fbList.add(mAdView);
        }
    }

    public void fbBanner250(LinearLayout adview){
        if(hasFb){
            com.facebook.ads.AdView mAdView = new com.facebook.ads.AdView(context, fbBanner, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
            adview.addView(mAdView);
            mAdView.loadAd();
            fbList.add(mAdView);
        }
    }

    /**
     * Returns a value from minimum to maximum inclusive: for 1..5 the range is 5, nextInt(5) gives
     * 0..4, and adding 1 gives 1..5. maximum must be at least minimum, since Random.nextInt throws
     * IllegalArgumentException for a range of zero or less.
     */
    private int randomInt(int minimum, int maximum) {
        Random rn = new Random();
        int range = maximum - minimum + 1;
        return rn.nextInt(range) + minimum;
    }

    /**
     * Resumes the rewarded video and every recorded AdMob banner; Facebook banners are not paused
     * or resumed here.
     */
    public void onResume(){
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);
        }
        if(admobList.size() > 0){
            for (int i = 0; i < admobList.size(); i++) {
                AdView adView = admobList.get(i);
                if (adView != null) {
                    adView.resume();
                }
            }
        }
    }

    public void onPause(){
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(context);
        }
        if(admobList.size() > 0){
            for (int i = 0; i < admobList.size(); i++) {
                AdView adView = admobList.get(i);
                if (adView != null) {
                    adView.pause();
                }
            }
        }
    }

    /**
     * Destroys the rewarded video and the recorded banners of both networks, then clears both
     * lists so later lifecycle calls find no banners.
     */
    public void onDestroy(){
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(context);
        }
        if(admobList.size() > 0){
            for (int i = 0; i < admobList.size(); i++) {
                AdView adView = admobList.get(i);
                if (adView != null) {
                    adView.destroy();
                }
            }
            admobList.clear();
        }

        if(fbList.size() > 0){
            for (int i = 0; i < fbList.size(); i++) {
                com.facebook.ads.AdView adView = fbList.get(i);
                if (adView != null) {
                    adView.destroy();
                }
            }
            fbList.clear();
        }
    }
}
