package com.meldeto.dl.utils;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Picks placeholder colours at random from a fixed palette.
 */
public class ColorGen {

    /**
     * The 500 shades of the material design colours, each dark enough for white text.
     */
    public static final ColorGen MATERIAL = new ColorGen(Arrays.asList(
            0xFFF44336, // red
            0xFFE91E63, // pink
            0xFF9C27B0, // purple
            0xFF673AB7, // deep purple
            0xFF3F51B5, // indigo
            0xFF2196F3, // blue
            0xFF03A9F4, // light blue
            0xFF00BCD4, // cyan
            0xFF009688, // teal
            0xFF4CAF50, // green
            0xFF8BC34A, // light green
            0xFFFF9800, // orange
            0xFFFF5722, // deep orange
            0xFF795548, // brown
            0xFF607D8B  // blue grey
    ));

    /**
     * A fixed-size list from Arrays.asList; MATERIAL holds 15 colours.
     */
    private final List<Integer> colors;
    private final Random random;

    /**
     * Private, so MATERIAL is the only palette.
     */
    private ColorGen(List<Integer> colors) {
        this.colors = colors;
        this.random = new Random();
    }

    /**
     * nextInt(size) gives 0 to size - 1, so every colour is equally likely and the index is always
     * in range. For MATERIAL it is nextInt(15).
     */
    public int getRandomColor() {
        return colors.get(random.nextInt(colors.size()));
    }
}
