package com.belrazo.binder.ui.branding.utils;

import android.graphics.Color;

/**
 * Shades of a colour, alpha kept.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** Each channel moved toward black by factor: 0 keeps the colour, 1 gives black. */
    public static int darker(int color, float factor) {
        float keep = 1 - factor;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep),
                (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }

    /** Each channel moved toward white by factor: 0 keeps the colour, 1 gives white. */
    public static int lighter(int color, float factor) {
        return Color.argb(Color.alpha(color), (int) (Color.red(color) + (255 - Color.red(color)) * factor),
                (int) (Color.green(color) + (255 - Color.green(color)) * factor),
                (int) (Color.blue(color) + (255 - Color.blue(color)) * factor));
    }
}
