package com.belrazo.binder.ui.util;

import android.graphics.Bitmap;

/**
 * Frees bitmaps that are no longer shown.
 */
public final class ImageRecycler {
    private ImageRecycler() {
    }

    /** Recycles the bitmap unless it is null or recycled already. */
    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
