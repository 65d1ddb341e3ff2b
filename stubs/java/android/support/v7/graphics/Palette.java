// Stand-in for the support library's Palette: works out a muted colour from a bitmap's pixels.
package android.support.v7.graphics;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Samples a bitmap on a grid, keeps the pixels of low saturation and middle lightness (HSL), and
 * takes the average of the most frequent such colour group as the muted colour.
 */
public class Palette {
    // Pixels sampled along each side of the bitmap at most.
    private static final int SAMPLES = 64;
    private static final float MAX_SATURATION = 0.4f;
    private static final float MIN_LIGHTNESS = 0.3f, MAX_LIGHTNESS = 0.7f;

    private final boolean hasMuted;
    private final int mutedColor;

    private Palette(boolean hasMuted, int mutedColor) {
        this.hasMuted = hasMuted;
        this.mutedColor = mutedColor;
    }

    /**
     * The library's Builder rejects a recycled bitmap; this one does not check, and a null bitmap
     * fails only in compute.
     */
    public static Builder from(Bitmap bitmap) {
        return new Builder(bitmap);
    }

    /** The muted colour of the bitmap, or defaultColor when no pixel fits. */
    public int getMutedColor(int defaultColor) {
        return hasMuted ? mutedColor : defaultColor;
    }

    public interface PaletteAsyncListener {
        void onGenerated(Palette palette);
    }

    public static class Builder {
        private final Bitmap bitmap;

        private Builder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * The sampling is short, so it runs here; the result reaches the listener through the
         * main looper, as the library's asynchronous call does.
         */
        public void generate(final PaletteAsyncListener listener) {
            final Palette palette = compute(bitmap);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onGenerated(palette);
                }
            });
        }
    }

    private static Palette compute(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= 0 || height <= 0) {
            return new Palette(false, 0);
        }
        int stepX = Math.max(1, width / SAMPLES);
        int stepY = Math.max(1, height / SAMPLES);

        // Colour group (4 bits a channel) -> {count, red sum, green sum, blue sum}
        HashMap<Integer, long[]> groups = new HashMap<>();
        long[] best = null;
        for (int y = 0; y < height; y += stepY) {
            for (int x = 0; x < width; x += stepX) {
                int pixel = bitmap.getPixel(x, y);
                if (Color.alpha(pixel) < 128 || !isMuted(pixel)) {
                    continue;
                }
                int r = Color.red(pixel), g = Color.green(pixel), b = Color.blue(pixel);
                // The library quantizes colours; this 4-bit grouping can give another muted
                // colour. Example: (200,120,90) falls in group 0xC75.
                int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
                long[] group = groups.get(key);
                if (group == null) {
                    group = new long[4];
                    groups.put(key, group);
                }
                group[0]++;
                group[1] += r;
                group[2] += g;
                group[3] += b;
                if (best == null || group[0] > best[0]) {
                    best = group;
                }
            }
        }
        if (best == null) {
            return new Palette(false, 0);
        }
        int color = Color.rgb((int) (best[1] / best[0]), (int) (best[2] / best[0]), (int) (best[3] / best[0]));
        return new Palette(true, color);
    }

    private static boolean isMuted(int pixel) {
        float r = Color.red(pixel) / 255f, g = Color.green(pixel) / 255f, b = Color.blue(pixel) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float lightness = (max + min) / 2f;
        float saturation;
        if (max == min) {
            saturation = 0f;
        } else {
            saturation = (max - min) / (1f - Math.abs(2f * lightness - 1f));
        }
        return saturation < MAX_SATURATION && lightness >= MIN_LIGHTNESS && lightness <= MAX_LIGHTNESS;
    }
}
