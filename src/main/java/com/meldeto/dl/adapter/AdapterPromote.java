/*
 * Binds a JSON array of promoted apps to card rows. The item count is the array's length, and each
 * bind reads the object at its position again, with any missing key read as an empty string. The
 * icon is loaded by Glide over a generated letter tile, which also serves as the fallback. A tap
 * builds a store intent from the package name. A JSONException while binding is only logged, so
 * that card keeps whatever the recycled view last showed.
 */
package com.meldeto.dl.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.meldeto.dl.R;
import com.meldeto.dl.utils.ColorGen;
import com.meldeto.dl.utils.JUtils;
import com.meldeto.dl.utils.TextDraw;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per promoted app of the config server's list, each an object with "name", "package",
 * "icon" (an image URL) and "description". A tap opens the app's store page.
 */
public class AdapterPromote extends RecyclerView.Adapter<AdapterPromote.ViewHolder> {

    private final Context context;
    /**
     * Held as passed in; getItemCount reads its length on every call.
     */
    private final JSONArray jarr;
    private final JUtils jUtils;
    private final ColorGen colorGen;

    public AdapterPromote(Context context, JSONArray jarr) {
        this.context = context;
        this.jarr = jarr;
        this.jUtils = new JUtils();
        this.colorGen = ColorGen.MATERIAL;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_promote, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            JSONObject json = jarr.getJSONObject(position);
            // Each key is read only when jUtils.has accepts it, and otherwise becomes "".
            String name = jUtils.has(json, "name") ? json.getString("name") : "";
            final String packageName = jUtils.has(json, "package") ? json.getString("package") : "";
            String icon = jUtils.has(json, "icon") ? json.getString("icon") : "";
            String description = jUtils.has(json, "description") ? json.getString("description") : "";

            holder.name.setText(name);
            holder.description.setText(description);

            // The first letter of the name on a coloured square stands in until the icon loads,
            // or for good when there is no icon.
            int size = 96;
            // For the name "alpha" the tile shows "A"; an empty name gives a tile with no letter.
            String letter = name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
            // A colour is picked from colorGen on every bind, so a rebound card may get a
            // different tile colour.
            TextDraw textDraw = TextDraw.builder()
                    .beginConfig()
                    .width(size)
                    .height(size)
                    .endConfig()
                    .buildRoundRect(letter, colorGen.getRandomColor(), 10);

            if (!icon.isEmpty()) {
                try {
                    // The 96 set above is used for both the tile and Glide's override, so the
                    // placeholder and the icon are requested at the same size.
                    RequestOptions requestOptions = new RequestOptions()
                            .override(size, size)
                            .placeholder(textDraw)
                            .error(textDraw)
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    Glide.with(context)
                            .load(icon)
                            .apply(requestOptions)
                            .into(holder.icon);
                } catch (IllegalArgumentException e) {
                    // If Glide refuses the load outright, the tile is set directly.
                    holder.icon.setImageDrawable(textDraw);
                }
            } else {
                holder.icon.setImageDrawable(textDraw);
            }

            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a package name there is no store page to open, so the tap does
                    // nothing.
                    if (packageName.isEmpty()) return;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, context.getResources().getString(R.string.store_not_found), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jarr.length();
    }

    /**
     * Looks up the four views once per inflated row, so binding does no findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final CardView cardView;
        private final ImageView icon;
        private final TextView name;
        private final TextView description;

        private ViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.cardView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            name = (TextView) itemView.findViewById(R.id.name);
            description = (TextView) itemView.findViewById(R.id.description);
        }
    }
}
