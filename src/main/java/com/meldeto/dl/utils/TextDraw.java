package com.meldeto.dl.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

import java.util.Arrays;

/**
 * A rounded rectangle of one colour with a line of white text centred on it, used as the
 * placeholder of thumbnails. Built with
 * TextDraw.builder().beginConfig().width(w).height(h).fontSize(px).endConfig().buildRoundRect(text, color, radius);
 * sizes are in pixels, and without fontSize the text is half the smaller side.
 */
public class TextDraw extends ShapeDrawable {
    private final String text;
    private final int width;
    private final int height;
    private final int fontSize;
    private final Paint textPaint;

    private TextDraw(String text, int color, int radius, int width, int height, int fontSize) {
        // The two nulls mean no inner hole, so the rectangle is filled solid.
        super(new RoundRectShape(radii(radius), null, null));
        this.text = text;
        this.width = width;
        this.height = height;
        this.fontSize = fontSize;

        getPaint().setColor(color);
        getPaint().setAntiAlias(true);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private static float[] radii(int radius) {
        // Eight values, an x and a y radius for each of the four corners, all set to the same
        // radius.
        float[] radii = new float[8];
        Arrays.fill(radii, radius);
        return radii;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        // The rectangle is drawn first, so the text lies on top of it.
        super.draw(canvas);
        if (text == null || text.isEmpty()) return;

        Rect bounds = getBounds();
        // Without a set fontSize, the size is taken from the bounds at each draw, so the text
        // scales with the view. For 120x80 bounds the text is 40 px.
        int size = fontSize > 0 ? fontSize : Math.min(bounds.width(), bounds.height()) / 2;
        textPaint.setTextSize(size);
        // The baseline sits below the centre by half of the text's height, so the glyphs are
        // centred vertically.
        float x = bounds.exactCenterX();
        // ascent is negative. For an ascent of -30 and a descent of 8, the baseline is 11 px below
        // the centre.
        float y = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, x, y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 when width() was never set, which views read as "no intrinsic size"; the same goes
        // for the height.
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /**
     * Collects the sizes between beginConfig() and endConfig(); -1 leaves a size unset.
     */
    public static class Builder {
        private int width = -1;
        private int height = -1;
        private int fontSize = -1;

        private Builder() {
        }

        /**
         * beginConfig and endConfig set nothing; they only return the same builder.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder fontSize(int fontSize) {
            this.fontSize = fontSize;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public TextDraw buildRoundRect(String text, int color, int radius) {
            // The text may be null or empty; then only the rectangle is drawn.
            return new TextDraw(text, color, radius, width, height, fontSize);
        }
    }
}
