package com.belrazo.binder.ui.common;

/**
 * Sizes the SDK screens load images at: {width, height} in pixels.
 */
public final class AppDefs {
    public static final int[] MAX_IMG_SIZE_USER_AVATAR = {256, 256};
    public static final int[] MAX_IMG_SIZE_BINDER_COVER = {512, 512};

    private AppDefs() {
    }
}
