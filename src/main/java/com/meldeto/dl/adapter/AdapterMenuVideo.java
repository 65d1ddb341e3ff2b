/*
 * Lists one choice per quality entry in jdata inside a dialog, each labeled with its resolution.
 * The type given at construction fixes what a tap does. Type 0 downloads. Types 1 and 2 upload or
 * share a finished file, or download it first. Type 3 plays the video, using the local file if its
 * path is known and the remote url otherwise. Any tap that is not taken by an interstitial
 * dismisses the dialog first. startDl then registers a new download in DownloadDB, starts
 * DownloadServices if the entry validates, and shows a DownloadProgress dialog that receives the
 * same type.
 */
package com.meldeto.dl.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeto.dl.R;
import com.meldeto.dl.activity.VideoPlayer;
import com.meldeto.dl.ads.AdSakti;
import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.dialog.DownloadProgress;
import com.meldeto.dl.services.DownloadServices;
import com.meldeto.dl.utils.DownloadUtils;
import com.meldeto.dl.utils.Preference;
import com.meldeto.dl.utils.ShareUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterMenuVideo extends RecyclerView.Adapter<AdapterMenuVideo.ViewHolder> {

    private final Context context;
    private final Dialog dialog;
    private final String videoID;
    private final String thumb;
    private final String title;
    /**
     * Each element must be an object with resolution, dlid, filename and url, read by position in
     * onBindViewHolder.
     */
    private final JSONArray jdata;
    /**
     * Selects the tap action in onBindViewHolder: 0 download, 1 upload, 2 share, 3 play. Any other
     * value only dismisses the dialog.
     */
    private final int type;
    private final AdSakti adSakti;
    private final Resources resources;
    private final DownloadUtils downloadUtils;
    private final DownloadDB downloadDB;
    private final Preference preference;
    private final ShareUtils shareUtils;
    /**
     * Null when the context is not an Activity, in which case the player opens without the slide
     * transition.
     */
    private Activity activity;

    public AdapterMenuVideo(Context context, AdSakti adSakti, ShareUtils shareUtils, Dialog dialog, String videoID, String thumb, String title, JSONArray jdata, int type) {
        this.context = context;
        this.adSakti = adSakti;
        this.dialog = dialog;
        this.videoID = videoID;
        this.thumb = thumb;
        this.title = title;
        this.jdata = jdata;
        this.type = type;
        this.shareUtils = shareUtils;
        resources = context.getResources();
        downloadUtils = new DownloadUtils(context);
        downloadDB = new DownloadDB(context);
        preference = new Preference(context);
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_menu_video, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            JSONObject json = jdata.getJSONObject(position);
            final String resolution = json.getString("resolution");
            final String dlid = json.getString("dlid");
            final String filename = json.getString("filename");
            final String url = json.getString("url");

            holder.title.setText(resources.getString(R.string.view_video_menu_title, resolution));
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!adSakti.showInterstitial()) {
                        // The dialog is dismissed before the chosen action runs, and only when no
                        // interstitial was shown.
                        dialog.dismiss();
                        switch (type) {
                            case 0:
                                startDl(dlid, resolution, filename, url, type);
                                break;
                            case 1:
                                // A finished file is uploaded directly. Otherwise the download
                                // starts, and the same type goes to DownloadProgress.
                                if (downloadUtils.hasFinish(dlid)) {
                                    shareUtils.uploadFacebook(dlid);
                                } else {
                                    startDl(dlid, resolution, filename, url, type);
                                }
                                break;
                            case 2:
                                if (downloadUtils.hasFinish(dlid)) {
                                    shareUtils.shareVideo(dlid);
                                } else {
                                    startDl(dlid, resolution, filename, url, type);
                                }
                                break;
                            case 3:
                                Intent intent = new Intent(context, VideoPlayer.class);
                                String path = downloadUtils.path(dlid);
                                // An empty or null local path falls back to the remote url, so the
                                // player can stream before a download exists.
                                if (path != null && !path.isEmpty()) {
                                    intent.putExtra("videoUrl", path);
                                } else {
                                    intent.putExtra("videoUrl", url);
                                }
                                intent.putExtra("videoThumb", thumb);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                                break;
                        }
                    }
                }
            });
        } catch (JSONException e) {
            // A missing key leaves this row without a label or click listener from this bind.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jdata.length();
    }

    /**
     * If the id already exists, no new database row or service start happens and only the progress
     * dialog opens. Otherwise the row is stored with size 0, the current save path, the tree uri
     * and the thumbnail. The service is started only if validator accepts the id, and the progress
     * dialog is shown either way.
     */
    private void startDl(String dlid, String resolution, String filename, String url, int actionType) {
        if (downloadUtils.exists(dlid)) {
            DownloadProgress downloadProgress = new DownloadProgress(context, dlid, shareUtils, actionType);
            downloadProgress.show();
        } else {
            downloadDB.add(dlid, videoID, resolution, filename, url, preference.getSavePath(), preference.getTreeUri(), 0L, thumb);
            if (downloadUtils.validator(dlid)) {
                Intent intent = new Intent(context, DownloadServices.class);
                // DownloadServices receives only the action and dlid, so the details it needs come
                // from the row just added to DownloadDB.
                intent.setAction(DownloadServices.DOWNLOAD_START);
                intent.putExtra("dlid", dlid);
                context.startService(intent);
            }
            DownloadProgress downloadProgress = new DownloadProgress(context, dlid, shareUtils, actionType);
            downloadProgress.show();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
