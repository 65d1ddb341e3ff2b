package com.meldeto.dl.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.meldeto.dl.R;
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
        // The ad is paused and destroyed before the activity's own teardown, while it resumes only
        // after super.onResume, so it runs only inside the activity's resumed span.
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

    /**
     * Back closes the screen with the reverse slide, unless an interstitial was shown instead; the
     * user then presses back again. Screens with their own way back override it.
     */
    @Override
    public void onBackPressed(){
        if(!adSakti.showInterstitial()){
            finish();
            // This is the reverse of the slide_from_right and slide_to_left used when screens
            // open, so a screen leaves the way it came in.
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The toolbar's up arrow goes back the same way.
        if(item.getItemId() == android.R.id.home){
            onBackPressed();
            return true;
        }
        // Any other item gets the default handling.
        return super.onOptionsItemSelected(item);
    }
}
