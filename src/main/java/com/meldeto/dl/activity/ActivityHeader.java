package com.meldeto.dl.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.meldeto.dl.ads.AdSakti;

/**
 * Base of every screen. It owns the screen's AdSakti and passes the activity lifecycle on to it,
 * so the subclasses only place banners and ask for interstitials.
 */
public class ActivityHeader extends AppCompatActivity {
    protected AdSakti adSakti;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Created before the subclass builds its views, so adSakti is ready in their onCreate.
        adSakti = new AdSakti(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        adSakti.onResume();
    }

    @Override
    protected void onPause(){
        adSakti.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy(){
        adSakti.onDestroy();
        super.onDestroy();
    }

    /**
     * Ends the app: this screen and every screen below it in the task are closed.
     */
    protected void exit(){
        finishAffinity();
    }
}
