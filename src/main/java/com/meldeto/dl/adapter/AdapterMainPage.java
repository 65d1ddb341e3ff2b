/*
 * Fills a grid of categories from three parallel resource arrays: names, ids and icons, all read
 * at the same position. Tapping a card shows an interstitial, or if none is shown, opens VideoList
 * with that category's id and name and plays a slide transition when the context is an Activity.
 */
package com.meldeto.dl.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldeto.dl.R;
import com.meldeto.dl.activity.VideoList;
import com.meldeto.dl.ads.AdSakti;
import com.meldeto.dl.utils.Vector;

public class AdapterMainPage extends RecyclerView.Adapter<AdapterMainPage.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final Resources resources;
    /**
     * The item count comes from this array, so categoryid and categoryicon need at least as many
     * entries, or binding a position past their end fails.
     */
    private final String[] categoryName;
    private final String[] categoryId;
    private final TypedArray categoryicon;
    /**
     * Null when the context is not an Activity, and the transition is then skipped.
     */
    private Activity activity;

    public AdapterMainPage(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
        resources = context.getResources();
        categoryName = resources.getStringArray(R.array.categoryname);
        categoryId = resources.getStringArray(R.array.categoryid);
        categoryicon = resources.obtainTypedArray(R.array.categoryicon);
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_page, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final String catname = categoryName[position];
        final String catid = categoryId[position];
        // A missing or non-resource entry gives 0, which is passed on to Vector as the icon id.
        int caticon = categoryicon.getResourceId(position, 0);

        Drawable icon = new Vector().getDrawable(context, resources, caticon);
        holder.thumb.setImageDrawable(icon);
        holder.title.setText(catname);
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // VideoList opens only when showInterstitial returns false.
                if (!adSakti.showInterstitial()) {
                    Intent intent = new Intent(context, VideoList.class);
                    intent.putExtra("catid", catid);
                    intent.putExtra("catname", catname);
                    context.startActivity(intent);
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return categoryName.length;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            thumb = (ImageView) itemView.findViewById(R.id.thumb);
            title = (TextView) itemView.findViewById(R.id.title);
        }
    }
}
