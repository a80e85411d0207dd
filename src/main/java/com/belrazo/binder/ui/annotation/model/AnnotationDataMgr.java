package com.belrazo.binder.ui.annotation.model;

import android.content.res.Resources;

/**
 * State of the annotation and signing screen shared with the drawing helpers: the screen's
 * resources and whether the file being signed was declined.
 */
public class AnnotationDataMgr {
    private static final AnnotationDataMgr sInstance = new AnnotationDataMgr();

    private Resources mResources;
    private boolean mDeclined;

    public static AnnotationDataMgr getInstance() {
        return sInstance;
    }

    public Resources getResources() {
        return mResources;
    }

    public void setResources(Resources resources) {
        mResources = resources;
    }

    public boolean isDeclined() {
        return mDeclined;
    }

    public void setDeclined(boolean declined) {
        mDeclined = declined;
    }
}
