/*
 * Displays a growing list of video JSON records in a RecyclerView and inserts an ad row each time
 * the array length reaches a multiple of fifteen. Callers feed records one at a time through add,
 * which skips null, empty or already-seen ids, appends to the internal JSONArray and notifies the
 * insertion; onBindViewHolder later reads that array by position. Each bound row either shows a
 * banner in the ads container or fills in title, thumbnail, owner avatar and duration. Taps launch
 * ViewVideo or VideoList only when adSakti.showInterstitial() returns false. The nameid passed to
 * the most recent add call decides which field is read as the video id.
 */
package com.meldeto.dl.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.meldeto.dl.R;
import com.meldeto.dl.activity.VideoList;
import com.meldeto.dl.activity.ViewVideo;
import com.meldeto.dl.ads.AdSakti;
import com.meldeto.dl.utils.ColorGen;
import com.meldeto.dl.utils.JUtils;
import com.meldeto.dl.utils.SmartUtils;
import com.meldeto.dl.utils.TextDraw;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterVideoList extends RecyclerView.Adapter<AdapterVideoList.ViewHolder> {

    /**
     * Key used to read each row's id while binding; every add call overwrites it, so all rows are
     * read with the last value passed.
     */
    private String nameid;
    private final Context context;
    private final AdSakti adSakti;
    private final SmartUtils smartUtils;
    private final JUtils jUtils;
    private final Resources resources;
    /**
     * Ids already accepted by add, used to drop duplicates; ad marker rows are not recorded here.
     */
    private final ArrayList<String> listid;
    /**
     * Rows in display order, including the ad marker objects add inserts; getItemCount returns its
     * length.
     */
    private final JSONArray jarr;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity, and launches then skip the slide transition.
     */
    private Activity activity;

    public AdapterVideoList(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
        this.smartUtils = new SmartUtils(context);
        this.jUtils = new JUtils();
        this.resources = context.getResources();
        this.listid = new ArrayList<>();
        this.jarr = new JSONArray();
        this.colorGen = ColorGen.MATERIAL;
        // A non-Activity context raises ClassCastException here; it is caught so construction
        // still completes with activity left null.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_video_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // The position maps straight to the array index, ad rows included, because
            // getItemCount is the array length.
            JSONObject json = jarr.getJSONObject(position);
            final String videoID = json.getString(nameid);

            // Ad marker objects hold "ads" under the key "id", so this check matches them when
            // nameid names that key.
            if (StringUtils.equals(videoID, "ads")) {

                // Both visibilities are set on every bind because a recycled holder may have shown
                // the other kind of row before.
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);

                adSakti.fbBanner250(holder.ads);

            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);

                if (jUtils.has(json, "title")) {
                    holder.title.setText(json.getString("title"));
                } else if (jUtils.has(json, "video.title")) {
                    holder.title.setText(json.getString("video.title"));
                } else {
                    holder.title.setText("");
                }

                // Each later match overwrites the earlier one, so the last present key wins: a
                // record with thumbnail_240_url and video.thumbnail_360_url loads the
                // video.thumbnail_360_url value.
                String thumb_url = null;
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
                final int width = 432;
                final int height = 240;
                // A new random color is drawn on every bind, so a rebound row's placeholder can
                // change color; the TextDraw serves both as Glide placeholder and as the image
                // when no URL is usable.
                final int color = colorGen.getRandomColor();
                final TextDraw textDraw = TextDraw.builder().beginConfig().width(width).height(height).endConfig().buildRoundRect("", color, 10);

                if (thumb_url != null) {
                    if (!thumb_url.isEmpty()) {
                        try {
                            final RequestOptions requestOptions = new RequestOptions()
                                    .override(width, height)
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

                // Visibility is set in every branch, so a recycled row does not keep the avatar
                // state of the row it showed before.
                if (jUtils.has(json, "owner.avatar_240_url")) {
                    String avatar_240_url = json.getString("owner.avatar_240_url");
                    try {
                        holder.owner_img.setVisibility(View.VISIBLE);
                        final RequestOptions requestOptions = new RequestOptions()
                                .circleCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(context)
                                .load(avatar_240_url)
                                .thumbnail(0.5f)
                                .apply(requestOptions)
                                .into(holder.owner_img);


                        // The click listener is attached only when both owner keys exist;
                        // otherwise one that a recycled holder had from an earlier row is removed.
                        if (jUtils.has(json, "owner") && jUtils.has(json, "owner.screenname")) {
                            final String owner = json.getString("owner");
                            final String screenname = json.getString("owner.screenname");
                            holder.owner_img.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Navigation happens only when showInterstitial returns false;
                                    // otherwise this tap launches nothing.
                                    if (!adSakti.showInterstitial()) {

                                        Intent intent = new Intent(context, VideoList.class);
                                        // VideoList receives the owner value and screen name under
                                        // the extras "userid" and "username".
                                        intent.putExtra("userid", owner);
                                        intent.putExtra("username", screenname);
                                        context.startActivity(intent);
                                        if (activity != null) {
                                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                        }
                                    }
                                }
                            });
                        } else {
                            holder.owner_img.setOnClickListener(null);
                        }

                    } catch (IllegalArgumentException e) {
                        holder.owner_img.setVisibility(View.GONE);
                    }
                } else {
                    holder.owner_img.setVisibility(View.GONE);
                }

                // Defaults to 0, which hides the label; formatElapsedTime reads the value as
                // seconds, so 125 gives "02:05" and 3725 gives "1:02:05".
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

                // Replaced on every bind so the captured videoID belongs to the row currently
                // shown.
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

            }

        } catch (JSONException e) {
            // A missing key or a non-object entry ends the bind here, after whatever views were
            // already set.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Counts ad marker rows as well as video records.
        return jarr.length();
    }

    /**
     * Appends one record unless id is null, empty or already in listid; nameid is stored even when
     * the record is rejected.
     */
    public void add(JSONObject data, String id, String nameid) {
        this.nameid = nameid;
        if (id != null) {
            if (!id.isEmpty()) {
                try {
                    if (!listid.contains(id)) {
                        // Taken before put so notifyItemInserted receives the index of the new
                        // last row.
                        int posisi = jarr.length();
                        jarr.put(data);
                        notifyItemInserted(posisi);
                        listid.add(id);

                        // Ad rows count toward the length: the 15th record makes it 15, so an ad
                        // goes to index 15 and the length becomes 16; the next ad comes at length
                        // 30, after 14 more records.
                        if ((jarr.length() % 15) == 0) {
                            JSONObject json = new JSONObject();
                            json.put("id", "ads");
                            int adposisi = jarr.length();
                            jarr.put(json);
                            notifyItemInserted(adposisi);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Looks up each row's child views once when the row is inflated, so binds reuse them; ads and
     * content are alternative sections toggled per row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout ads;
        private final RelativeLayout content;
        private final ImageView thumb;
        private final TextView title;
        private final ImageView owner_img;
        private final TextView duration;

        private ViewHolder(View itemView) {
            super(itemView);
            ads = (LinearLayout) itemView.findViewById(R.id.ads);
            content = (RelativeLayout) itemView.findViewById(R.id.content);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
            owner_img = (ImageView) itemView.findViewById(R.id.owner_img);
            duration = (TextView) itemView.findViewById(R.id.duration);
        }
    }


}
