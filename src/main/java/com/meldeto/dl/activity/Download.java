package com.meldeto.dl.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.CallbackManager;
import com.meldeto.dl.R;
import com.meldeto.dl.adapter.AdapterDownload;
import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.network.NetUtils;
import com.meldeto.dl.utils.ShareUtils;

/**
 * The downloads list. AdapterDownload registers a receiver for the download service's broadcasts
 * and hands it over through setBroadcastReceiver, so it is unregistered when this screen goes.
 */
public class Download extends ActivityHeader {
    /**
     * This is handed to ShareUtils, and the share results come back to it through
     * onActivityResult.
     */
    private CallbackManager callbackManager;
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);

        // Made before the adapter is built, because ShareUtils needs it at construction.
        callbackManager = CallbackManager.Factory.create();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.download_list_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        View connection = findViewById(R.id.connection);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        if(!netUtils.isOnline()){
            connection.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            ShareUtils shareUtils = new ShareUtils(this, callbackManager);
            // The activity is passed twice: once as the context, and once as the Download that
            // receives the adapter's receiver through setBroadcastReceiver.
            recyclerView.setAdapter(new AdapterDownload(this, new DownloadDB(this), adSakti, this, shareUtils));
        }
    }

    /**
     * Keeps the adapter's receiver, which is registered on this activity, for onDestroy.
     */
    public void setBroadcastReceiver(BroadcastReceiver broadcastReceiver){
        this.broadcastReceiver = broadcastReceiver;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Results of the Facebook share started from a row's dialog.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy(){
        // Offline no adapter is made, so there is no receiver to unregister.
        if(broadcastReceiver != null){
            // The receiver is unregistered before super.onDestroy, which also destroys the ads in
            // ActivityHeader.
            unregisterReceiver(broadcastReceiver);
        }
        super.onDestroy();
    }
}
