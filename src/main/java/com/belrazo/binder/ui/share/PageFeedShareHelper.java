package com.belrazo.binder.ui.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.files.PageElementsDataProvider;

/**
 * Shares a public link to a file, a folder or files through the apps of the device (a chooser
 * of ACTION_SEND), from the activity it is attached to. One helper serves the screen shown;
 * cleanup lets go of it.
 */
public class PageFeedShareHelper {
    private static PageFeedShareHelper sInstance;

    private Activity activity;
    private PageElementsDataProvider dataProvider;
    private Object source;

    public static synchronized PageFeedShareHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PageFeedShareHelper();
        }
        return sInstance;
    }

    public void cleanup() {
        activity = null;
        dataProvider = null;
        source = null;
    }

    public void setAttachedActivity(Activity activity) {
        this.activity = activity;
    }

    public void setDataProvider(PageElementsDataProvider provider) {
        dataProvider = provider;
    }

    /** What is shared: a folder, a file, a resource or a list of files. */
    public void setSource(Object source) {
        this.source = source;
    }

    public void showPublicLinkOptions(String url, int type) {
        share(url);
    }

    public void showShareOptions(boolean publicLink, boolean hasAnnotations, String url, int type) {
        share(url);
    }

    private void share(String url) {
        if (activity == null || source == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(Intent.createChooser(send, null));
    }

    /** Saves the source's photos to the device's pictures, through the apps that take them. */
    public void saveToAlbumWithOptions() {
        if (activity == null || !(source instanceof BinderPage)) {
            return;
        }
        String url = ((BinderPage) source).getUrl();
        Intent save = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url == null ? "" : url), "image/*");
        activity.startActivity(Intent.createChooser(save, null));
    }
}
