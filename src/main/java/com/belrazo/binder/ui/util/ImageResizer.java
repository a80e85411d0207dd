package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images no larger than needed.
 */
public final class ImageResizer {
    private ImageResizer() {
    }

    /**
     * The image at path, decoded with the largest power-of-two sample size that keeps it at
     * least reqWidth by reqHeight; null when it cannot be decoded.
     */
    public static Bitmap decodeFile(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /** 1000x800 for 320x520 gives 1: halving once would make it 500x400, under 520 high. */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
