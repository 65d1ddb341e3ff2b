/*
 * Shows each saved download as a card and keeps its state and percentage current while downloads
 * run. The row list is read once from DownloadDB at construction. A broadcast receiver, registered
 * in the constructor, records the latest state and percent per download id in mapUpdate and asks
 * for that row to be redrawn. The redraw is onBindViewHolder, which lays that stored update over
 * the row's saved values. Tapping a card may show an interstitial; otherwise it opens
 * DialogDownload, whose delete callback removes the row from the database, the list and the
 * screen.
 */
package com.meldeto.dl.adapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.meldeto.dl.R;
import com.meldeto.dl.activity.Download;
import com.meldeto.dl.ads.AdSakti;
import com.meldeto.dl.database.DownloadDB;
import com.meldeto.dl.dialog.DialogDownload;
import com.meldeto.dl.services.DownloadServices;
import com.meldeto.dl.utils.ColorGen;
import com.meldeto.dl.utils.FileUtils;
import com.meldeto.dl.utils.ShareUtils;
import com.meldeto.dl.utils.SmartUtils;
import com.meldeto.dl.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class AdapterDownload extends RecyclerView.Adapter<AdapterDownload.ViewHolder> {

    private final Context context;
    private final DownloadDB downloadDB;
    private final AdSakti adSakti;
    private final FileUtils fileUtils;
    private final ShareUtils shareUtils;
    private final SmartUtils smartUtils;
    /**
     * Rows loaded once from the database. Each map carries dlid, filename, resolution, size, thumb
     * and state. List order is the adapter order, and only remove changes it.
     */
    private final ArrayList<HashMap<String, String>> dlList;
    /**
     * Latest broadcast per download id, kept as the text "state-percent". Every bind reads it, and
     * this class never removes an entry.
     */
    private final HashMap<String, String> mapUpdate;
    private final ColorGen colorGen;
    /**
     * Created by the field initializer, which runs before the constructor body, so it is already
     * set when initBroadcastReceiver registers it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                String dlid = intent.getStringExtra("dlid");
                String state = intent.getStringExtra("state");
                // A broadcast without a percent extra counts as 0.
                int percent = intent.getIntExtra("percent", 0);
                // For example, a state S with percent 42 is stored as "S-42", which
                // onBindViewHolder splits back apart at the dash.
                mapUpdate.put(dlid, state + "-" + percent);
                updateProgress(dlid);
            }
        }
    };

    public AdapterDownload(Context context, DownloadDB downloadDB, AdSakti adSakti, Download download, ShareUtils shareUtils) {
        this.context = context;
        this.downloadDB = downloadDB;
        this.adSakti = adSakti;
        this.shareUtils = shareUtils;
        smartUtils = new SmartUtils(context);
        fileUtils = new FileUtils(context);
        dlList = downloadDB.downloadList();
        mapUpdate = new HashMap<>();
        initBroadcastReceiver();
        colorGen = ColorGen.MATERIAL;
        if (broadcastReceiver != null) {
            // The same receiver object is passed to the Download instance as well as registered on
            // the context.
            download.setBroadcastReceiver(broadcastReceiver);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        // Bound by layout position rather than the index argument. The delete handler below looks
        // the row up again, since rows removed above it since this bind move it up.
        final int position = holder.getLayoutPosition();
        final HashMap<String, String> dlMap = dlList.get(position);
        final String dlid = dlMap.get("dlid");
        String filename = dlMap.get("filename");
        String resolution = dlMap.get("resolution");
        // The size value must be a decimal number string, because parseLong throws on null or any
        // other text.
        long size = Long.parseLong(dlMap.get("size"));
        String fsize = smartUtils.fileSize(size);
        String thumb = dlMap.get("thumb");
        String state = dlMap.get("state");

        holder.title.setText(filename);
        holder.state.setText(state);
        holder.resolution.setText(resolution);
        holder.size.setText(fsize);

        int width = 86;
        int height = 86;
        // A new color is picked on each bind, so a row's placeholder may change color each time it
        // is redrawn.
        int color = colorGen.getRandomColor();

        TextDraw textDraw = TextDraw.builder()
                .beginConfig()
                .width(width)
                .height(height)
                .fontSize(18)
                .endConfig()
                .buildRoundRect("", color, 10);
        // Uses the state saved in the database. A finished download shows 100% and its thumbnail,
        // and anything else shows 0% with the plain placeholder until a broadcast arrives.
        if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
            holder.percent.setText("100%");
            if (thumb != null && !thumb.isEmpty()) {
                RequestOptions requestOptions = new RequestOptions()
                        .override(width, height)
                        .centerCrop()
                        .placeholder(textDraw)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context)
                        .load(thumb)
                        .apply(requestOptions)
                        .into(holder.thumb);
            } else {
                holder.thumb.setImageDrawable(textDraw);
            }
        } else {
            holder.percent.setText("0%");
            holder.thumb.setImageDrawable(textDraw);
        }

        // A broadcast update, if any, overrides the saved values. Its state is also written back
        // into dlMap, so the dialog opened from this row sees the current state. For example,
        // "S-42" gives state S and shows "42%".
        if (mapUpdate.containsKey(dlid)) {
            String[] split = mapUpdate.get(dlid).split("-");
            state = split[0];
            String mapPercent = split[1];
            dlMap.put("state", state);
            holder.state.setText(state);
            holder.percent.setText(mapPercent + "%");

            if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {
                if (thumb != null && !thumb.isEmpty()) {
                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .override(width, height)
                                .centerCrop()
                                .placeholder(textDraw)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(context)
                                .load(thumb)
                                .apply(requestOptions)
                                .into(holder.thumb);
                    } catch (IllegalArgumentException e) {
                        holder.thumb.setImageDrawable(textDraw);
                    }
                } else {
                    holder.thumb.setImageDrawable(textDraw);
                }
            }
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens only when showInterstitial returns false.
                if (!adSakti.showInterstitial()) {
                    DialogDownload dialogDownload = new DialogDownload(context, dlMap, downloadDB, adSakti, fileUtils, shareUtils);
                    dialogDownload.onDelete(new DialogDownload.DeleteListener() {
                        @Override
                        public void onDelete() {
                            // The row is looked up again by map equality at delete time, so the
                            // index matches the list as it is after earlier removals.
                            remove(dlid, dlList.indexOf(dlMap));
                        }
                    });
                    dialogDownload.show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dlList.size();
    }

    /**
     * All four download actions go to the same receiver, which treats them alike and reads only
     * the extras.
     */
    private void initBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadServices.DOWNLOAD_UPDATE);
        intentFilter.addAction(DownloadServices.DOWNLOAD_STOP);
        intentFilter.addAction(DownloadServices.DOWNLOAD_START);
        intentFilter.addAction(DownloadServices.DOWNLOAD_FINISH);
        context.registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Linear scan that returns the index of the first row having the value anywhere among its
     * values, not only under dlid, or -1 if none does. For example, with the id in the second of
     * three rows, it returns 1.
     */
    private int getIndexOFValue(String value) {
        int listindex = 0;
        int index = -1;
        for (HashMap<String, String> map : dlList) {
            if (map.containsValue(value)) {
                index = listindex;
                break;
            }
            listindex = listindex + 1;
        }
        return index;
    }

    /**
     * An id with no matching row is ignored. Otherwise the row is redrawn, and the redraw picks up
     * the new mapUpdate entry.
     */
    private void updateProgress(String dlid) {
        int index = getIndexOFValue(dlid);
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    /**
     * The database row is deleted before the list is touched. An empty list or a removal at
     * position 0 refreshes everything, and any other position animates a single removal.
     */
    private void remove(String dlid, int position) {
        downloadDB.delete(dlid);
        try {
            dlList.remove(position);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        if (getItemCount() == 0 || position == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(position);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView percent;
        private final TextView state;
        private final TextView resolution;
        private final TextView size;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
            percent = (TextView) itemView.findViewById(R.id.percent);
            state = (TextView) itemView.findViewById(R.id.state);
            resolution = (TextView) itemView.findViewById(R.id.resolution);
            size = (TextView) itemView.findViewById(R.id.size);
        }
    }
}
