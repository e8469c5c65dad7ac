package com.fenlavo.emoba.utils;

import android.graphics.Color;

/**
 * Colour arithmetic.
 */
public class EMColorUtils {

    /**
     * The colour darkened by factor, keeping alpha: 0.2 takes 20% off red, green and blue, so
     * red 200 becomes 160.
     */
    public static int darken(int color, double factor) {
        double keep = Math.max(0, 1 - factor);
        return Color.argb(Color.alpha(color),
                (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep),
                (int) (Color.blue(color) * keep));
    }
}
