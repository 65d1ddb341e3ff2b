/*
 * Opens the favourites screen with a title and an up arrow, then lets a connectivity check choose
 * between two states. Offline, the connection notice replaces the list, and no ads or adapter are
 * created. Online, a smart banner is placed in adView, an interstitial is preloaded, and the list
 * is filled by AdapterFavorite.
 */
package com.meldeto.dl.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;

import com.meldeto.dl.R;
import com.meldeto.dl.adapter.AdapterFavorite;
import com.meldeto.dl.database.FavoriteDB;
import com.meldeto.dl.network.NetUtils;

/**
 * The favourites list, read once from FavoriteDB. A row opens ViewVideo or deletes itself.
 */
public class Favorite extends ActivityHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.favorite_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, hence the check; with it, the up arrow is handled
        // by ActivityHeader's back logic.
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

            // The adapter gets this screen's adSakti, whose pause, resume and destroy
            // ActivityHeader already forwards.
            recyclerView.setAdapter(new AdapterFavorite(this, adSakti, new FavoriteDB(this)));
        }
    }
}
