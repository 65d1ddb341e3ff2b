/*
 * Lists the saved favorite videos, read once from FavoriteDB at construction, with title,
 * elapsed-time duration and thumbnail. When a row has a video id, tapping it either shows an
 * interstitial or opens ViewVideo with that id, and its delete icon removes the favorite from both
 * the database and the list. Each bind draws a colored rounded placeholder that stands in until
 * Glide loads the thumbnail, or stays if there is none.
 */
package com.meldeto.dl.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.meldeto.dl.R;
import com.meldeto.dl.activity.ViewVideo;
import com.meldeto.dl.ads.AdSakti;
import com.meldeto.dl.database.FavoriteDB;
import com.meldeto.dl.utils.ColorGen;
import com.meldeto.dl.utils.TextDraw;

import java.util.ArrayList;
import java.util.HashMap;

public class AdapterFavorite extends RecyclerView.Adapter<AdapterFavorite.ViewHolder> {

    private final Context context;
    private final FavoriteDB favoriteDB;
    private final AdSakti adSakti;
    /**
     * Rows from FavoriteDB in adapter order. Each map has videoID, title, duration and thumb, and
     * only remove changes the list.
     */
    private final ArrayList<HashMap<String, String>> list;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity, and then the slide transition is skipped.
     */
    private Activity activity;

    public AdapterFavorite(Context context, AdSakti adSakti, FavoriteDB favoriteDB) {
        this.context = context;
        this.adSakti = adSakti;
        this.favoriteDB = favoriteDB;
        list = favoriteDB.list();
        colorGen = ColorGen.MATERIAL;
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_favorite, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int i) {
        // The delete handler looks the row up again, since rows removed above it since this bind
        // move it up.
        final int position = holder.getLayoutPosition();
        final HashMap<String, String> map = list.get(position);
        final String videoID = map.get("videoID");
        String title = map.get("title");
        // The duration must be a numeric string, since Long.valueOf throws on null or other text.
        Long duration = Long.valueOf(map.get("duration"));
        String thumb = map.get("thumb");

        if (title != null && !title.isEmpty()) {
            holder.title.setText(title);
        } else {
            holder.title.setText("");
        }

        // The value is read as seconds. For example, 125 is shown as two minutes and five seconds,
        // and zero leaves the field empty.
        if (duration != null && !duration.equals(0L)) {
            holder.duration.setText(DateUtils.formatElapsedTime(duration));
        } else {
            holder.duration.setText("");
        }

        int width = 432;
        int height = 240;

        int color = colorGen.getRandomColor();

        TextDraw textDraw = TextDraw.builder()
                .beginConfig()
                .width(width)
                .height(height)
                .endConfig()
                .buildRoundRect("", color, 10);

        // Unlike the download list, this request has no centerCrop, so Glide fits the image to the
        // 432 by 240 override without cropping.
        if (thumb != null && !thumb.isEmpty()) {
            try {
                RequestOptions requestOptions = new RequestOptions()
                        .override(width, height)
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

        // A row with no video id gets no click or delete listeners from this bind.
        if (videoID != null  && !videoID.isEmpty()) {
            holder.content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The video opens only when showInterstitial returns false.
                    if (!adSakti.showInterstitial()) {
                        Intent intent = new Intent(context, ViewVideo.class);
                        intent.putExtra("videoID", videoID);
                        context.startActivity(intent);
                        if (activity != null) {
                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                }
            });
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The map's index is found again at click time, so earlier deletions that
                    // shifted this row are taken into account.
                    remove(videoID, list.indexOf(map));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Deletes the database entry first, even if the list removal then fails. An empty list or a
     * removal at position 0 redraws everything, and otherwise only the removed row is animated.
     */
    private void remove(String id, int position) {
        favoriteDB.delete(id);
        try {
            list.remove(position);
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

        private final RelativeLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final ImageView delete;
        private final TextView duration;

        private ViewHolder(View itemView) {
            super(itemView);
            content = (RelativeLayout) itemView.findViewById(R.id.content);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
            delete = (ImageView) itemView.findViewById(R.id.delete);
            duration = (TextView) itemView.findViewById(R.id.duration);
        }
    }
}
