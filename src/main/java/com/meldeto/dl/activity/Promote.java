/*
 * Shows a list fetched from the configuration server in a vertical RecyclerView, with a progress
 * bar while loading and an error layout on failure. onCreate builds the toolbar and views, then,
 * only when NetUtils reports the device online, starts the banner and interstitial ads and calls
 * getPromote; offline it just reveals the connection view. getPromote sends one asynchronous
 * Retrofit request whose callback hides the progress bar and either installs an AdapterPromote or
 * shows the error layout. Leaving through the toolbar home button or the back key first offers an
 * interstitial, and finishes only when none is shown.
 */
package com.meldeto.dl.activity;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.meldeto.dl.R;
import com.meldeto.dl.adapter.AdapterPromote;
import com.meldeto.dl.network.NetInterceptor;
import com.meldeto.dl.network.NetInterface;
import com.meldeto.dl.network.NetUtils;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Promote extends ActivityHeader {
    /**
     * Holds this activity so the anonymous Retrofit callback can build the adapter with it.
     */
    private Context context;
    private NetUtils netUtils;
    private RecyclerView recyclerView;
    private RelativeLayout layout_error;
    private CircularProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promote);

        context = this;
        Resources res = getResources();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(res.getString(R.string.promote_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        View connection = findViewById(R.id.connection);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linear = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);

        layout_error = (RelativeLayout) findViewById(R.id.layout_error);
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar);

        netUtils = new NetUtils(this);

        // Offline, no request is made and no ads load, so the list, progress bar and error layout
        // are left untouched.
        if(!netUtils.isOnline()){
            connection.setVisibility(View.VISIBLE);
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            getPromote();
        }
    }

    private void getPromote(){
        progressBar.setVisibility(View.VISIBLE);

        // Headers come from the shared NetUtils parameter map plus the user agent and this
        // package's name; the map is handed to a NetInterceptor on the OkHttp builder, so it goes
        // with this call.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("X-Client-Name", getPackageName());

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit(netUtils.configUrl(), httpClient);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.promote();
        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, which is why they can change views directly.
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response){
                progressBar.setVisibility(View.GONE);

                // error starts true and is cleared only after the body parses as a JSONArray, so a
                // parse failure falls through to the error layout below.
                boolean error = true;
                JSONArray jarr;
                try {
                    String promote = netUtils.getBody(response);
                    // A null body, or one that is no JSON array, shows the error layout. Otherwise
                    // the adapter is replaced wholesale with the parsed array.
                    if(promote != null){
                        jarr = new JSONArray(promote);
                        error = false;

                        AdapterPromote adapterPromote = new AdapterPromote(context, jarr);
                        recyclerView.setAdapter(adapterPromote);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(error){
                    layout_error.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t){
                // A transport failure with no response at all ends the same way as a bad body:
                // spinner hidden, error layout shown.
                progressBar.setVisibility(View.GONE);
                layout_error.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean feedback;

        switch (item.getItemId()){
            case android.R.id.home: //back button
                // showInterstitial returning true means an ad took over and the activity stays
                // open; false finishes with the slide-back animation. The item is reported as
                // handled either way.
                if(!adSakti.showInterstitial()){
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                feedback = true;
                break;
            default:
                feedback = super.onOptionsItemSelected(item);
                break;
        }
        return feedback;
    }

    @Override
    public void onBackPressed(){
        // Same rule as the toolbar home button: the activity closes only when no interstitial is
        // shown.
        if(!adSakti.showInterstitial()){
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
