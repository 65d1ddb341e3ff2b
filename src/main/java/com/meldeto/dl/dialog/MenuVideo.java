/*
 * Shows a titled list of menu entries for one video, with the title text chosen by type and the
 * entries themselves produced by AdapterMenuVideo. The dialog only lays out a vertical
 * RecyclerView and passes its video data, jdata and itself to the adapter.
 */
package com.meldeto.dl.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Window;
import android.widget.TextView;

import com.meldeto.dl.R;
import com.meldeto.dl.adapter.AdapterMenuVideo;
import com.meldeto.dl.ads.AdSakti;
import com.meldeto.dl.utils.ShareUtils;

import org.json.JSONArray;

public class MenuVideo extends Dialog {

	private final Context context;
	private final Resources resources;
	private final AdSakti adSakti;
	private final ShareUtils shareUtils;
	private final JSONArray jdata;
	private final String videoID, thumb, title;
	/**
	 * 0 to 3 select the download, upload, share and play titles; any other value leaves the title
	 * as the layout sets it.
	 */
	private final int type;

	public MenuVideo(@NonNull Context context, AdSakti adSakti, ShareUtils shareUtils, String videoID, String thumb, String title, JSONArray jdata, int type) {
		// Uses the AlertDialog style from the app resources rather than the default dialog theme.
		super(context, R.style.AlertDialog);
		this.context = context;
		this.adSakti = adSakti;
		this.shareUtils = shareUtils;
		this.videoID = videoID;
		this.title = title;
		this.thumb = thumb;
		this.jdata = jdata;
		this.type = type;
		this.resources = context.getResources();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_video);

		final TextView tvtitle = (TextView) findViewById(R.id.title);
		final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

		// Each title string is formatted with the video title as its argument.
		switch (type) {
			case 0:
				tvtitle.setText(resources.getString(R.string.view_video_menu_download, title));
			break;
			case 1:
				tvtitle.setText(resources.getString(R.string.view_video_menu_upfb, title));
			break;
			case 2:
				tvtitle.setText(resources.getString(R.string.view_video_menu_share, title));
			break;
			case 3:
				tvtitle.setText(resources.getString(R.string.view_video_menu_play, title));
				break;
		}

		final LinearLayoutManager linear = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(linear);

		// This dialog is passed along with type, so the adapter's entries can act on the menu that
		// holds them.
		AdapterMenuVideo adapter = new AdapterMenuVideo(context, adSakti, shareUtils, this, videoID, thumb, title, jdata, type);
		recyclerView.setAdapter(adapter);
	}
}
