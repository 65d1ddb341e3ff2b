/*
 * Plays one video in a VideoView that has a MediaController anchored to it. Offline, the
 * connection notice replaces the player. Online, a banner and an interstitial are set up and the
 * thumbnail is loaded with Glide. The prepared and error listeners are attached before the URI is
 * set, so they are in place before the player can call them. The spinner shows while the video
 * prepares and either callback hides it, while only onPrepared hides the thumbnail.
 */
package com.meldeto.dl.activity;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.meldeto.dl.R;
import com.meldeto.dl.network.NetUtils;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

/**
 * Plays extra videoUrl, a local file:// or content:// path or a stream URL, with the system media
 * controls. The thumbnail in extra videoThumb covers the video until the player is prepared.
 */
public class VideoPlayer extends ActivityHeader {
    /**
     * Kept as fields because the player listeners hide them later.
     */
    private ImageView imageThumb;
    private CircularProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.video_player_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        View connection = findViewById(R.id.connection);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        RelativeLayout layoutPlayer = (RelativeLayout) findViewById(R.id.layoutPlayer);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        imageThumb = (ImageView) findViewById(R.id.imageThumb);
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar);

        if(!netUtils.isOnline()){
            connection.setVisibility(View.VISIBLE);
            layoutPlayer.setVisibility(View.GONE);
        } else {
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            String videoUrl = getIntent().getStringExtra("videoUrl");
            String videoThumb = getIntent().getStringExtra("videoThumb");

            // A missing or empty thumbnail leaves the image view as the layout defines it.
            if(videoThumb != null && !videoThumb.isEmpty()){
                try {
                    RequestOptions requestOptions = new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    Glide.with(this).load(videoThumb).apply(requestOptions).into(imageThumb);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);

            // The thumbnail and the spinner stay until the player is ready to show frames.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp){
                    progressBar.setVisibility(View.GONE);
                    imageThumb.setVisibility(View.GONE);
                }
            });

            // Returning true keeps the system's own error dialog away; the toast says it instead.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra){
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(VideoPlayer.this, getResources().getString(R.string.video_player_failed), Toast.LENGTH_LONG).show();
                    return true;
                }
            });

            if(videoUrl != null && !videoUrl.isEmpty()){
                progressBar.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.parse(videoUrl));
                // start() may come before preparation; VideoView holds the request and begins
                // playing once the player is prepared.
                videoView.start();
            } else {
                // Without a URL the spinner is never shown and the thumbnail stays in place.
                Toast.makeText(this, getResources().getString(R.string.video_player_failed), Toast.LENGTH_LONG).show();
            }
        }
    }
}
