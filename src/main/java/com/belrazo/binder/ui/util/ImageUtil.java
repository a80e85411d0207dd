package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Drawing on images.
 */
public final class ImageUtil {
    private ImageUtil() {
    }

    /**
     * A copy of source with the watermark drawn in its bottom right corner; the source itself
     * when there is no watermark.
     */
    public static Bitmap createWatermark(Bitmap source, Bitmap watermark) {
        if (source == null || watermark == null) {
            return source;
        }
        Bitmap result = source.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(watermark, result.getWidth() - watermark.getWidth(),
                result.getHeight() - watermark.getHeight(), null);
        return result;
    }
}
