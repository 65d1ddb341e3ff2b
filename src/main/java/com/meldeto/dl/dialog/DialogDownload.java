/*
 * Builds the action dialog for one download record, which arrives as a map of strings with the
 * keys dlid, videoID, filename, savePath, isUri, thumb, state and size. A finished record whose
 * file can be located gets play, upload and share; a finished record also gets delete; any other
 * state gets only cancel. The file location is worked out once in onCreate, and the play and share
 * handlers reuse it. Delete and cancel report back through the DeleteListener that onDelete
 * stores, and opening the player or info screen uses a slide transition when the context is an
 * Activity.
 */
package com.meldeto.dl.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.dl.R;
import com.meldeto.dl.activity.VideoPlayer;
import com.meldeto.dl.activity.ViewVideo;
import com.meldeto.dl.ads.AdSakti;
import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.services.DownloadServices;
import com.meldeto.dl.utils.FileUtils;
import com.meldeto.dl.utils.ShareUtils;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DialogDownload extends Dialog {

	/**
	 * Called after the delete tap has removed the file, or after the cancel tap has sent a stop
	 * request for an unfinished download.
	 */
	public interface DeleteListener {
		void onDelete();
	}

	private final Context context;
	private final HashMap<String, String> dlMap;
	private final ShareUtils shareUtils;
	private final AdSakti adSakti;
	private final FileUtils fileUtils;
	private final DownloadDB downloadDB;
	/**
	 * Stays null when the context is not an Activity; it is used only for the slide transition.
	 */
	private Activity activity;
	private DeleteListener deleteListener;

	public DialogDownload(@NonNull Context context, HashMap<String, String> dlMap, DownloadDB downloadDB, AdSakti adSakti, FileUtils fileUtils, ShareUtils shareUtils) {
		super(context);
		this.context = context;
		this.dlMap = dlMap;
		this.adSakti = adSakti;
		this.fileUtils = fileUtils;
		this.downloadDB = downloadDB;
		this.shareUtils = shareUtils;
		// A context that is not an Activity makes the cast fail, leaving activity null so the
		// transition calls are skipped.
		try {
			this.activity = (Activity) context;
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must be set before the user can tap delete or cancel, because those handlers call the
	 * listener directly.
	 */
	public void onDelete(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_download);

		final Resources res = context.getResources();

		final TextView title = (TextView) findViewById(R.id.title);
		final LinearLayout info = (LinearLayout) findViewById(R.id.info);
		final LinearLayout play = (LinearLayout) findViewById(R.id.play);
		final LinearLayout upFb = (LinearLayout) findViewById(R.id.upFb);
		final LinearLayout delete = (LinearLayout) findViewById(R.id.delete);
		final LinearLayout cancel = (LinearLayout) findViewById(R.id.cancel);
		final LinearLayout share = (LinearLayout) findViewById(R.id.share);

		final View linePlay = findViewById(R.id.linePlay);
		final View lineFb = findViewById(R.id.lineFb);
		final View lineDelete = findViewById(R.id.lineDelete);
		final View lineCancel = findViewById(R.id.lineCancel);

		final String dlid = dlMap.get("dlid");
		final String videoID = dlMap.get("videoID");
		final String filename = dlMap.get("filename");
		final String savePath = dlMap.get("savePath");
		// "1" means savePath is read through DocumentFile; any other value means savePath is a
		// plain filesystem directory.
		final boolean isUri = dlMap.get("isUri").equals("1");
		final String thumb = dlMap.get("thumb");
		final String state = dlMap.get("state");
		// Expected byte count from the record, compared against the stored file before play and
		// share are offered.
		final long size = Long.parseLong(dlMap.get("size"));

		title.setText(filename);

		// Only a finished download gets play, upload, share and delete; every other state falls to
		// the cancel branch.
		if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
			// Stays null when the file cannot be confirmed, which hides play, upload and share and
			// shows a toast instead.
			String fileuri = null;
			if (isUri) {
				final DocumentFile documentFile = fileUtils.getDocumentFile(savePath);
				if (fileUtils.exists(documentFile, filename)) {
					Long fsize = fileUtils.size(documentFile, filename);
					// A file of 4,000,000 bytes against a recorded size of 5,242,880 fails here,
					// so an incomplete file is not offered for playback.
					if (fsize == size) {
						Uri realUri = fileUtils.getRealUri(documentFile, filename);
						if (realUri != null) fileuri = realUri.toString();
					}
				}
			} else {
				fileuri = "file://" + savePath + "/" + filename;
			}
			if (fileuri != null) {
				final String finalFileuri = fileuri;
				play.setVisibility(View.VISIBLE);
				linePlay.setVisibility(View.VISIBLE);
				play.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// When showInterstitial() returns true the tap ends here and nothing
							// opens; upload, share and info use the same guard.
							if (adSakti.showInterstitial()) return;
							Intent intent = new Intent(context, VideoPlayer.class);
							intent.putExtra("videoUrl", finalFileuri);
							intent.putExtra("videoThumb", thumb);
							context.startActivity(intent);
							if(activity != null) activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
							dismiss();
						}
					});

				upFb.setVisibility(View.VISIBLE);
				lineFb.setVisibility(View.VISIBLE);
				upFb.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (adSakti.showInterstitial()) return;
							dismiss();
							shareUtils.uploadFacebook(dlid);
						}
					});

				share.setVisibility(View.VISIBLE);
				share.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (adSakti.showInterstitial()) return;

							Intent shareIntent = new Intent();
							shareIntent.setAction(Intent.ACTION_SEND);

							if (isUri) {
								shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								// The persistable grant flag exists only from KitKat on, so older
								// releases get just the read grant.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
									shareIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
								}
								// The DocumentFile location is resolved to a filesystem path
								// through getRealPath so it can be wrapped in a File.
								final String realPath = fileUtils.getRealPath(savePath, filename);
								Uri shareUri;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									shareUri = FileProvider.getUriForFile(context,
										context.getPackageName() + ".fileProvider",
										new File(realPath));
								} else {
									shareUri = Uri.fromFile(new File(realPath));
								}
								fileUtils.grantedPermission(shareIntent, shareUri);
								shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
							} else {
								Uri uri;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
									final String contentUri = savePath + "/" + filename;
									uri = FileProvider.getUriForFile(context,
										context.getPackageName() + ".fileProvider",
										new File(contentUri));
								} else {
									uri = Uri.parse(finalFileuri);
								}
								fileUtils.grantedPermission(shareIntent, uri);
								shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
							}
							shareIntent.setType("video/*");
							try {
								context.startActivity(
									Intent.createChooser(shareIntent, res.getString(R.string.download_share)));
								dismiss();
							} catch (Exception e) {
								Toast.makeText(context,
									res.getString(R.string.file_open_file_error, filename, "video/mp4"),
									Toast.LENGTH_LONG).show();
							}
						}
					});
			} else {
				// The missing-file toast does not stop delete from being offered below.
				Toast.makeText(context,
					res.getString(R.string.file_open_file_error, filename, savePath),
					Toast.LENGTH_LONG).show();
			}
			delete.setVisibility(View.VISIBLE);
			lineDelete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The file is removed only if it exists, but the listener is called and
						// the dialog closed in every case.
						if (isUri) {
							final DocumentFile savePathDoc = fileUtils.getDocumentFile(savePath);
							if (savePathDoc != null) {
								if (fileUtils.exists(savePathDoc, filename)) {
									fileUtils.delete(savePathDoc, filename);
								}
							}
						} else {
							final File document = fileUtils.file(savePath, filename);
							if (document != null) {
								if (fileUtils.exists(document)) {
									document.delete();
								}
							}
						}
						deleteListener.onDelete();
						dismiss();
					}
				});
		} else {
			cancel.setVisibility(View.VISIBLE);
			lineCancel.setVisibility(View.VISIBLE);
			cancel.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// State is read again from the database at tap time because the download
						// may have finished since the dialog opened; a finished one is left alone
						// and the dialog just closes.
						final String state = downloadDB.state(dlid);
						if (!StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
							final Intent intent = new Intent(context, DownloadServices.class);
							intent.setAction(DownloadServices.DOWNLOAD_STOP);
							intent.putExtra("dlid", dlid);
							context.startService(intent);
							deleteListener.onDelete();
						}
						dismiss();
					}
				});
		}

		// Info is wired for every state.
		info.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adSakti.showInterstitial()) return;

					Intent intent = new Intent(context, ViewVideo.class);
					intent.putExtra("videoID", videoID);
					context.startActivity(intent);
					if(activity != null) activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
					dismiss();
				}
			});
	}
}
