/*
 * Shows a JSONArray of related-video records in a RecyclerView, one row per array entry and with
 * no ad rows. The array is held by reference, and nothing in this class changes it or calls notify
 * methods, so any change to it must be signalled by the caller. Each bind reads the entry's "id"
 * and fills in title, thumbnail and duration. It also sets a tap that opens ViewVideo with that
 * id, but only when adSakti.showInterstitial() returns false.
 */
package com.meldeto.dl.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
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
import com.meldeto.dl.utils.ColorGen;
import com.meldeto.dl.utils.JUtils;
import com.meldeto.dl.utils.TextDraw;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterVideoRelate extends RecyclerView.Adapter<AdapterVideoRelate.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    /**
     * Stored as passed in, not copied; getItemCount reads its current length on each call.
     */
    private final JSONArray jarr;
    private final JUtils jUtils;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity, and the slide transition is then skipped.
     */
    private Activity activity;

    public AdapterVideoRelate(Context context, JSONArray jarr, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
        this.jarr = jarr;
        this.jUtils = new JUtils();
        this.colorGen = ColorGen.MATERIAL;
        // A ClassCastException from a non-Activity context is caught, so construction still
        // completes.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_relate, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            JSONObject json = jarr.getJSONObject(position);
            // The "id" key is required: without it getString throws and the catch below ends the
            // bind before any view is set.
            final String videoID = json.getString("id");

                if (jUtils.has(json, "title")) {
                    holder.title.setText(json.getString("title"));
                } else if (jUtils.has(json, "video.title")) {
                    holder.title.setText(json.getString("video.title"));
                } else {
                    holder.title.setText("");
                }

                String thumb_url = null;
                // Later matches overwrite earlier ones, so the last present key in the order 240,
                // 360, 480, then the video.-prefixed 240, 360, 480, supplies the URL.
                if (jUtils.has(json, "thumbnail_240_url")) {
                    thumb_url = json.getString("thumbnail_240_url");
                }
                if (jUtils.has(json, "thumbnail_360_url")) {
                    thumb_url = json.getString("thumbnail_360_url");
                }
                if (jUtils.has(json, "thumbnail_480_url")) {
                    thumb_url = json.getString("thumbnail_480_url");
                }
                if (jUtils.has(json, "video.thumbnail_240_url")) {
                    thumb_url = json.getString("video.thumbnail_240_url");
                }
                if (jUtils.has(json, "video.thumbnail_360_url")) {
                    thumb_url = json.getString("video.thumbnail_360_url");
                }
                if (jUtils.has(json, "video.thumbnail_480_url")) {
                    thumb_url = json.getString("video.thumbnail_480_url");
                }
                // Glide decodes at this 240x135 box through override, and centerCrop fills the box
                // by trimming the overflow.
                final int width = 240;
                final int height = 135;
                // A new random color is drawn on each bind; the TextDraw is both the Glide
                // placeholder and the image used when no URL is usable.
                final int color = colorGen.getRandomColor();
                final TextDraw textDraw = TextDraw.builder().beginConfig().width(width).height(height).endConfig().buildRoundRect("", color, 10);

                if (thumb_url != null) {
                    if (!thumb_url.isEmpty()) {
                        try {
                            final RequestOptions requestOptions = new RequestOptions()
                                    .override(width, height)
                                    .centerCrop()
                                    .placeholder(textDraw)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL);
                            Glide.with(context)
                                    .load(thumb_url)
                                    .apply(requestOptions)
                                    .into(holder.thumb);
                        } catch (IllegalArgumentException e) {
                            // Reached when Glide rejects the load, as Glide.with does for a
                            // destroyed activity; the placeholder is shown instead.
                            holder.thumb.setImageDrawable(textDraw);
                        }
                    } else {
                        holder.thumb.setImageDrawable(textDraw);
                    }

                } else {
                    holder.thumb.setImageDrawable(textDraw);
                }

                // Zero or an absent key hides the label; formatElapsedTime reads seconds, so 59
                // shows "00:59".
                Long duration = 0L;
                if (jUtils.has(json, "duration")) {
                    duration = json.getLong("duration");
                } else if (jUtils.has(json, "video.duration")) {
                    duration = json.getLong("video.duration");
                }
                if (duration != 0) {
                    final String vidLength = DateUtils.formatElapsedTime(duration);
                    holder.duration.setText(vidLength);
                    holder.duration.setVisibility(View.VISIBLE);

                } else {
                    holder.duration.setVisibility(View.GONE);
                }

                // Set again on every bind so the captured videoID matches the row now shown.
                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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


        } catch (JSONException e) {
            // A missing "id" or a non-object entry ends the bind here, after whatever views were
            // already set.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // One row per array entry.
        return jarr.length();
    }

    /**
     * Looks up each row's child views once when the row is inflated, so binds reuse them.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final TextView duration;

        private ViewHolder(View itemView) {
            super(itemView);
            content = (RelativeLayout) itemView.findViewById(R.id.content);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
            duration = (TextView) itemView.findViewById(R.id.duration);
        }
    }


}
