package com.belrazo.binder.ui.drawable;

/**
 * Crops a picture to a circle with one ring of the given width (px) and colour.
 */
public class CircleCrop extends SignerCircleCrop {
    public CircleCrop(int borderWidth, int borderColor) {
        super(borderWidth, borderColor, 0, borderColor);
    }
}
