/*
 * Shows live progress for one download id, first from its DownloadDB record in onCreate and then
 * from broadcasts sent under DownloadServices actions that carry the same dlid. The state field
 * holds the latest known state and decides whether the lower button opens the player or sends a
 * stop request. A non-zero actionType shows a share hint, and when a finish broadcast arrives 1
 * runs the upload and 2 the share before the dialog closes. The receiver is registered in onCreate
 * and unregistered in onDismiss, so a dismissal is expected only after onCreate has run.
 */
package com.meldeto.dl.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.dl.R;
import com.meldeto.dl.activity.VideoPlayer;
import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.services.DownloadServices;
import com.meldeto.dl.utils.DownloadUtils;
import com.meldeto.dl.utils.ShareUtils;
import com.meldeto.dl.utils.SmartUtils;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadProgress extends Dialog implements DialogInterface.OnDismissListener {
	private final Context context;
	private final String dlid;
	private final SmartUtils smartUtils;
	private final DownloadUtils downloadUtils;
	private final DownloadDB downloadDB;
	/**
	 * 0 only tracks progress; 1 calls uploadFacebook and 2 calls shareVideo once the download
	 * finishes.
	 */
	private final int actionType;
	private final ShareUtils shareUtils;
	private ProgressBar progress;
	private TextView textFinished;
	private TextView textPercent;
	private TextView textSize;
	private TextView textProgress;
	private Button cancel;
	private Resources resources;
	private Activity activity;

	/**
	 * Overwritten from the database in onCreate and then by every matching broadcast.
	 */
	private String state = DownloadServices.DOWNLOAD_INITIALING;
	private String img_url = "";

	public DownloadProgress(@NonNull Context context, String dlid, ShareUtils shareUtils, int actionType) {
		super(context);
		this.context = context;
		this.dlid = dlid;
		this.shareUtils = shareUtils;
		this.actionType = actionType;
		this.downloadDB = new DownloadDB(context);
		this.smartUtils = new SmartUtils(context);
		this.downloadUtils = new DownloadUtils(context);
		// The dialog is its own dismiss listener, so hide, cancel, finish and back all reach
		// onDismiss and unregister the receiver.
		this.setOnDismissListener(this);
		try {
			this.activity = (Activity) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.getAction() == null) {
					return;
				}
				String fid = intent.getStringExtra("dlid");
				// Broadcasts for any other download id are ignored.
				if (!StringUtils.equals(fid, dlid)) return;

				state = intent.getStringExtra("state");
				String msg = intent.getStringExtra("msg");

				// Missing extras default to zero, so a broadcast carrying only a state shows 0
				// bytes and 0%.
				Long size = intent.getLongExtra("size", 0l);
				Long downloaded = intent.getLongExtra("downloaded", 0l);
				int percent = intent.getIntExtra("percent", 0);

				progress.setProgress(percent);
				textSize.setText(smartUtils.fileSize(size));
				textFinished.setText(smartUtils.fileSize(downloaded));
				textProgress.setText(state);
				textPercent.setText(percent + "%");

				if (msg != null) {
					if (!msg.isEmpty()) {
						Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
					}
				}

				// On finish the button reads "open"; actionType 1 or 2 then hands off and closes,
				// while 0 keeps the dialog showing.
				if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
					cancel.setText(resources.getString(R.string.open));
					switch (actionType) {
						case 1:
							shareUtils.uploadFacebook(dlid);
							dismiss();
							break;
						case 2:
							shareUtils.shareVideo(dlid);
							dismiss();
							break;
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.download_progress);

		// Receivers registered without a handler run on the main thread, so onReceive runs only
		// after onCreate has finished assigning the views.
		initBroadcastReceiver();

		resources = context.getResources();

		progress = (ProgressBar) findViewById(R.id.progress);
		textFinished = (TextView) findViewById(R.id.textFinished);
		textPercent = (TextView) findViewById(R.id.textPercent);
		textSize = (TextView) findViewById(R.id.textSize);
		textProgress = (TextView) findViewById(R.id.textProgress);
		TextView textShare = (TextView) findViewById(R.id.textShare);
		Button hide = (Button) findViewById(R.id.hide);
		cancel = (Button) findViewById(R.id.cancel);
		TextView tvtitle = (TextView) findViewById(R.id.title);

		if (actionType != 0) {
			textShare.setVisibility(View.VISIBLE);
		}

		// Initial values come from the stored record; size is a decimal string of bytes.
		HashMap<String, String> data = downloadDB.data(dlid);
		String fileName = data.get("filename");
		long size = Long.parseLong(data.get("size"));

		state = data.get("state");
		img_url = data.get("thumb");

		tvtitle.setText(fileName);

		if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
			String fsize = smartUtils.fileSize(size);
			progress.setProgress(100);
			textSize.setText(fsize);
			textFinished.setText(fsize);
			cancel.setText(resources.getString(R.string.open));
			textProgress.setText(DownloadServices.DOWNLOAD_FINISH);
		} else {
			textSize.setText(smartUtils.fileSize(size));
			textPercent.setText("0%");
			textFinished.setText(smartUtils.fileSize(0));
			progress.setProgress(0);
			textProgress.setText(DownloadServices.DOWNLOAD_INITIALING);
		}

		hide.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		cancel.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog closes first; openCancel then acts on the state as it stands at
					// tap time.
					dismiss();
					openCancel();
				}
			});
	}

	private void openCancel() {
		// Finished opens the player on the path from downloadUtils; any other state asks
		// DownloadServices to stop this dlid.
		if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
			String path = downloadUtils.path(dlid);
			Intent intent = new Intent(context, VideoPlayer.class);
			intent.putExtra("videoUrl", path);
			intent.putExtra("videoThumb", img_url);
			context.startActivity(intent);
			if(activity != null) activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
		} else {
			Intent intent = new Intent(context, DownloadServices.class);
			intent.setAction(DownloadServices.DOWNLOAD_STOP);
			intent.putExtra("dlid", dlid);
			context.startService(intent);
		}
	}

	private void initBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(DownloadServices.DOWNLOAD_UPDATE);
		intentFilter.addAction(DownloadServices.DOWNLOAD_STOP);
		intentFilter.addAction(DownloadServices.DOWNLOAD_START);
		intentFilter.addAction(DownloadServices.DOWNLOAD_FINISH);
		// Android 13 and later accept an export flag; RECEIVER_NOT_EXPORTED keeps broadcasts from
		// other apps out of this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		context.unregisterReceiver(broadcastReceiver);
	}
}
