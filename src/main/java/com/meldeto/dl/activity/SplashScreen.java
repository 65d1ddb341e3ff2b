/*
 * Runs the startup sequence as a chain of asynchronous steps, each starting the next only on
 * success. onCreate stops at a dialog if the device is offline or DmSakti's devSakti check fails;
 * otherwise storage permissions are requested, then appConfig fetches the configuration with a
 * signed timestamp and stores it, getAuthenticate obtains a Digest challenge, getAccessToken
 * exchanges it for an access token kept in Preference, and getFacebook checks the Facebook session
 * before routing to ConnectFacebook or MainPage. Each failure calls showDialog with a type that
 * picks which step its retry button restarts; every dialog also offers exit.
 */
package com.meldeto.dl.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.dl.R;
import com.meldeto.dl.nativeLibs.DmSakti;
import com.meldeto.dl.network.NetInterceptor;
import com.meldeto.dl.network.NetInterface;
import com.meldeto.dl.network.NetUtils;
import com.meldeto.dl.utils.JUtils;
import com.meldeto.dl.utils.Preference;
import com.meldeto.dl.utils.SmartUtils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SplashScreen extends ActivityHeader {
    private Preference preference;
    private Resources resources;
    private NetUtils netUtils;
    private DmSakti dmSakti;
    private JUtils jUtils;
    private SmartUtils smartUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        resources = getResources();

        smartUtils = new SmartUtils(this);
        netUtils = new NetUtils(this);
        dmSakti = new DmSakti(this);
        preference = new Preference(this);
        jUtils = new JUtils();

        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.startAnimation(smartUtils.rotate());

        TextView version = (TextView) findViewById(R.id.version);
        // The version label is the app name plus a fixed suffix, not read from the package info.
        version.setText(String.format("%s v1.2", resources.getString(R.string.app_name)));

        // Type 0 dialogs offer only exit, so a device that is offline or fails devSakti cannot get
        // past this screen.
        if(!netUtils.isOnline()){
            showDialog(resources.getString(R.string.noinet), 0);
        } else if(!dmSakti.devSakti()){
            showDialog(resources.getString(R.string.unautorized), 0);
        } else {
            requestPermission();
        }
    }

    private void requestPermission(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum equals GRANTED only
            // when both are granted; one denial gives -1 and two give -2, and either triggers the
            // request. Below Android M permissions are granted at install, so the request is
            // skipped.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                // 112 is the request code matched in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 112);
            } else {
                appConfig();
            }
        } else {
            appConfig();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // error turns true only when a result for code 112 contains a denial; any other code, or
        // an empty result array such as an interrupted request, still proceeds to appConfig.
        boolean error = false;
        switch (requestCode){
            case 112:
                if(grantResults.length > 0){
                    // The first denial shows the retry dialog and stops the scan, so at most one
                    // dialog appears per result.
                    for(int i: grantResults){
                        if(i == PackageManager.PERMISSION_DENIED){
                            showDialog(resources.getString(R.string.permission_rejected), 1);
                            error = true;
                            break;
                        }
                    }
                }
                break;
        }

        if(!error) appConfig();
    }

    private void appConfig(){
        // Whole seconds since the epoch: 1700000000123 ms becomes "1700000000". The same string is
        // both signed and sent alongside the signature.
        String unixTime = String.valueOf(System.currentTimeMillis() / 1000);
        String signature = dmSakti.sign(unixTime);

        // Uses the same header set as the promote request: the shared map plus user agent and
        // package name.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("X-Client-Name", getPackageName());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit(netUtils.configUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.appConfig(signature, unixTime);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response){
                boolean error = true;

                JSONObject json;
                try {
                    String config = netUtils.getBody(response);
                    // A null or empty body, or one that is no complete configuration, shows the
                    // retry dialog. Configuration is stored before getAuthenticate runs, because
                    // the later steps read values from Preference.
                    if(config != null && !config.isEmpty()){
                        json = new JSONObject(config);
                        preference.configuration(json);
                        error = false;
                        getAuthenticate();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(error) {
                    showDialog(resources.getString(R.string.config_failed), 2);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t){
                showDialog(resources.getString(R.string.config_failed), 2);
            }
        });
    }

    /**
     * Posts an empty body to the token endpoint with a bare Digest Authorization header and reads
     * only the WWW-Authenticate header of the reply. A header starting with Digest is passed
     * through netUtils.authorization, and that result becomes the Authorization header for
     * getAccessToken.
     */
    private void getAuthenticate(){
        String apiUrl = netUtils.dmApi() +"/oauth/token";

        TreeMap<String, String> params = netUtils.params();
        params.put("Authorization", "Digest");

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit(netUtils.dmApi(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.dmpost(apiUrl, "");
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response){
                // Retrofit calls onResponse for error statuses as well, so a challenge sent with a
                // 401 status still reaches this check.
                String authenticate = response.headers().get("WWW-Authenticate");
                if(authenticate != null && !authenticate.isEmpty() && StringUtils.startsWith(authenticate, "Digest")){
                    authenticate = netUtils.authorization(authenticate);
                    getAccessToken(authenticate);
                } else {
                    // The type 3 retry restarts at getAuthenticate, not appConfig, because the
                    // configuration is already stored by this point.
                    showDialog(resources.getString(R.string.get_token_failed), 3);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t){
                showDialog(resources.getString(R.string.get_token_failed), 3);
            }
        });
    }

    private void getAccessToken(final String authorization){
        String apiUrl = netUtils.dmApi() +"/oauth/token";
        // client_id is read from Preference at call time; scope is sent empty.
        String data = "grant_type=client_credentials&token_type=Bearer&scope=&client_id="+ preference.username();

        TreeMap<String, String> params = netUtils.params();
        params.put("Authorization", authorization);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit(netUtils.dmApi(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.dmpost(apiUrl, data);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response){
                boolean error = true;

                try {
                    String body = netUtils.getBody(response);
                    if(body != null){
                        JSONObject json = new JSONObject(body);
                        // Only a body that parses as a JSON object with an access_token key counts
                        // as success; the token is stored before the Facebook step starts.
                        if (jUtils.has(json, "access_token")) {
                            error = false;
                            preference.updateToken(json.getString("access_token"));
                            getFacebook();
                        }
                    }
                } catch (JSONException e){
                    e.printStackTrace();
                }

                if(error){
                    showDialog(resources.getString(R.string.get_token_failed), 3);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t){
                showDialog(resources.getString(R.string.get_token_failed), 3);
            }
        });
    }

    private void getFacebook(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A missing token, or one with no granted permissions, counts as not logged in: stored
        // Facebook data is cleared and goToFb picks the next screen.
        if(accessToken == null || accessToken.getPermissions().isEmpty()){
            preference.resetFb();
            goToFb();
        } else {
            // The me request runs asynchronously; its callback goes to MainPage only when the
            // returned user has a non-null id, and otherwise clears stored Facebook data as in the
            // no-token case.
            GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject user, GraphResponse graphResponse){
                    if(user == null || !user.has("id") || user.isNull("id")){
                        preference.resetFb();
                        goToFb();
                    } else {
                        preference.updatFb(user);
                        goToMainPage();
                    }
                }
            });

            // Any exception while setting parameters or starting the request takes the same
            // fallback as an invalid user.
            try {
                Bundle parameters = new Bundle();
                // Asks for a 200 by 200 picture among the fields; updatFb receives the whole user
                // object from the callback.
                parameters.putString("fields", "id,name,email,picture.width(200).height(200),cover");
                request.setParameters(parameters);
                request.executeAsync();
            } catch (Exception e) {
                preference.resetFb();
                goToFb();
            }
        }
    }

    private void goToFb(){
        boolean hasFb;
        // Either of two Facebook package names counts; with neither installed the connect screen
        // is skipped and the user goes straight to MainPage.
        hasFb = smartUtils.hasInstalled("com.facebook.katana");
        if(!hasFb){
            hasFb = smartUtils.hasInstalled("com.facebook.lite");
        }

        if(hasFb){
            Intent intent = new Intent(this, ConnectFacebook.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            // Calling finish after starting the next screen removes the splash from the back
            // stack; goToMainPage does the same.
            finish();
        } else {
            goToMainPage();
        }
    }

    private void goToMainPage(){
        Intent intent = new Intent(this, MainPage.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    /**
     * type chooses the retry action: 0 none, 1 requestPermission, 2 appConfig, 3 getAuthenticate.
     * Any other value also gets only the exit button.
     */
    private void showDialog(String msg, int type){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setMessage(msg);

        builder.setNeutralButton(resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id){
                dialog.dismiss();
                exit();
            }
        });

        switch (type){
            case 1:
                builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        requestPermission();
                    }
                });
                break;

            case 2:
                builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        appConfig();
                    }
                });
                break;

            case 3:
                builder.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        getAuthenticate();
                    }
                });
                break;
        }

        AlertDialog alert = builder.create();
        // Returning true consumes every key, so back cannot simply dismiss the dialog; back calls
        // exit instead.
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                if (keyCode == KeyEvent.KEYCODE_BACK){
                    exit();
                }
                return true;
            }
        });

        // Network callbacks may arrive after the activity is finishing or destroyed, and showing a
        // dialog on a dead window throws, so the dialog is skipped then.
        if(!isDestroyed() && !isFinishing()){
            alert.show();
        }
    }

    @Override
    public void onBackPressed(){
        // Back during startup calls exit instead of the default finish.
        exit();
    }
}
