package com.belrazo.binder.ui.annotation.pageview.layer;

import android.graphics.Matrix;

/**
 * A layer drawn over a page.
 */
public interface ILayer {
    /** Hears the page's display matrix (zoom and scroll) whenever it changes. */
    interface MatrixListener {
        void onDisplayMatrixChanged(Matrix matrix);
    }
}
