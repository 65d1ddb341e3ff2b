/*
 * Connects the user's Facebook account, or lets them skip. onCreate always builds the toolbar and
 * the skip button. Offline, it only shows the connection notice and hides the login button.
 * Online, it places the ads, registers a login callback on callbackManager and starts a
 * read-permission login when the button is tapped. The login answer comes back through
 * onActivityResult into that callback, and a success leads to getProfile. getProfile asks the
 * Graph API for the user's fields and, when it gets a profile with an id, stores it and moves on
 * through goToMainPage, which the skip button also uses.
 */
package com.meldeto.dl.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.meldeto.dl.R;
import com.meldeto.dl.network.NetUtils;
import com.meldeto.dl.utils.Preference;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Offers to connect the Facebook account. A successful login stores the profile and goes on to
 * MainPage; a cancelled or failed one only shows a message, and the skip button goes on without
 * Facebook.
 */
public class ConnectFacebook extends ActivityHeader {
    /**
     * Created in onCreate whether online or not, so onActivityResult can always hand results to
     * it.
     */
    private CallbackManager callbackManager;
    private Preference preference;
    private Resources resources;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_facebook);

        resources = getResources();
        preference = new Preference(this);
        callbackManager = CallbackManager.Factory.create();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.connect_fb_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        View connection = findViewById(R.id.connection);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
        Button buttonSkip = (Button) findViewById(R.id.buttonSkip);

        // Skipping stays possible offline, so the user is never stuck on this screen.
        buttonSkip.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // A true result means the interstitial took this tap, so MainPage opens only on a
                // later tap that shows no ad.
                if(!adSakti.showInterstitial()){
                    goToMainPage();
                }
            }
        });

        // Offline, no login callback is registered and no ads are requested, so only the skip path
        // is left.
        if(!netUtils.isOnline()){
            connection.setVisibility(View.VISIBLE);
            buttonLogin.setVisibility(View.GONE);
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult){
                    // A success carries only the access token; the account counts as connected
                    // once getProfile has a usable profile.
                    getProfile(loginResult.getAccessToken());
                }

                @Override
                public void onCancel(){
                    // Cancelling leaves the user on this screen, free to try again or skip.
                    showInfo(resources.getString(R.string.connect_fb_cancel));
                }

                @Override
                public void onError(FacebookException error){
                    showInfo(resources.getString(R.string.connect_fb_failed));
                }
            });

            buttonLogin.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    LoginManager.getInstance().logInWithReadPermissions(ConnectFacebook.this, Arrays.asList("public_profile", "email"));
                }
            });
        }
    }

    /**
     * Builds a /me request for the token; its callback runs once the asynchronous request
     * completes.
     */
    private void getProfile(AccessToken accessToken){
        GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject user, GraphResponse graphResponse){
                // The same test as SplashScreen: a profile without a usable id is no login.
                if(user == null || !user.has("id") || user.isNull("id")){
                    showInfo(resources.getString(R.string.connect_fb_failed));
                } else {
                    // The profile is stored before leaving, so MainPage and later screens find it
                    // in Preference.
                    preference.updatFb(user);
                    goToMainPage();
                }
            }
        });

        // Any exception while setting the parameters or starting the request shows the failure
        // toast and the user stays on this screen.
        try {
            // The same fields as SplashScreen asks for, as Preference.updatFb reads them.
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,name,email,picture.width(200).height(200),cover");
            request.setParameters(parameters);
            request.executeAsync();
        } catch (Exception e) {
            showInfo(resources.getString(R.string.connect_fb_failed));
        }
    }

    /**
     * finish() drops this screen from the task, so it is not kept below MainPage.
     */
    private void goToMainPage(){
        Intent intent = new Intent(this, MainPage.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    private void showInfo(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The login result comes back here and is handed to the Facebook callback above.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
