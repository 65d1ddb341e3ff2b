package com.meldeto.dl.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.content.res.AppCompatResources;

/**
 * Loads the app's drawables, vector or bitmap, on every API level, and renders one into a Bitmap
 * where a Bitmap is needed (the notification's large icon).
 */
public class Vector {

    public Drawable getDrawable(Context context, Resources resources, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the framework reads vector drawables itself.
            return ResourcesCompat.getDrawable(resources, id, context.getTheme());
        }
        // Below API 21 AppCompat inflates vector drawables for the framework.
        return AppCompatResources.getDrawable(context, id);
    }

    /**
     * Draws the drawable at its own size; one without a size (a plain colour, say) becomes a
     * 1x1 bitmap.
     */
    public Bitmap getBitmap(Context context, Resources resources, int id) {
        Drawable drawable = getDrawable(context, resources, id);
        // getIntrinsicWidth is -1 for a drawable without a size, and createBitmap refuses 0 or
        // less, so 1 is the floor.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        // ARGB_8888 keeps the drawable's transparency in the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds start empty, so without setBounds nothing would be painted into the bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
