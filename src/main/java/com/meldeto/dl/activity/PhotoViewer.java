/*
 * Shows a single image after setting up the toolbar and up arrow. Offline, the connection notice
 * replaces the image and no ads are requested. Online, a banner is placed, an interstitial is
 * preloaded, and Glide loads the URL from the intent into the ImageView.
 */
package com.meldeto.dl.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.meldeto.dl.R;
import com.meldeto.dl.network.NetUtils;

/**
 * Shows one image, the video's filmstrip that ViewVideo passes as extra imageUrl.
 */
public class PhotoViewer extends ActivityHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_viewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.photo_viewer_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        View connection = findViewById(R.id.connection);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        ImageView imageView = (ImageView) findViewById(R.id.imageView);

        if(!netUtils.isOnline()){
            connection.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            // Only read when online, since the offline branch never loads an image.
            String imageUrl = getIntent().getStringExtra("imageUrl");
            try {
                // DiskCacheStrategy.ALL keeps the downloaded image on disk, so opening the same
                // image again needn't fetch it anew.
                RequestOptions requestOptions = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(this).load(imageUrl).apply(requestOptions).into(imageView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }
}
