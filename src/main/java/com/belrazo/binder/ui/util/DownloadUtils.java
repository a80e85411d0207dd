package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.files.PageElementsDataProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Downloads of files and pages to the device's Downloads folder. First the callback says what
 * to ask a download URL for (one resource, or pages to be rendered into one file), under a new
 * request token; with the URL, download hands it to the system's DownloadManager.
 */
public final class DownloadUtils {
    public interface OnDownloadCallback {
        void onDownloadResource(String requestToken, BinderResource resource);

        void onDownloadPages(String requestToken, List<BinderPage> pages, boolean converted);
    }

    private DownloadUtils() {
    }

    public static void downloadByFile(Activity activity, PageElementsDataProvider provider, BinderFile file,
                                      OnDownloadCallback callback) {
        downloadByFile(activity, provider, file, false, callback);
    }

    /**
     * A signed file with its converted PDF downloads that PDF; a file with its original and no
     * annotations downloads the original; anything else downloads its pages.
     */
    public static void downloadByFile(Activity activity, PageElementsDataProvider provider, BinderFile file,
                                      boolean converted, OnDownloadCallback callback) {
        if (file == null || callback == null) {
            return;
        }
        String token = UUID.randomUUID().toString();
        BinderResource resource = file instanceof SignatureFile ? ((SignatureFile) file).getConvertedPdf() : null;
        if (resource == null && !BinderFileUtil.hasAnnotations(provider, file)) {
            resource = file.getOriginalResource();
        }
        if (resource != null) {
            callback.onDownloadResource(token, resource);
        } else {
            callback.onDownloadPages(token, file.getPages(), converted);
        }
    }

    public static void downloadByPage(Activity activity, PageElementsDataProvider provider, BinderPage page,
                                      boolean converted, OnDownloadCallback callback) {
        if (page == null || callback == null) {
            return;
        }
        List<BinderPage> pages = new ArrayList<>();
        pages.add(page);
        callback.onDownloadPages(UUID.randomUUID().toString(), pages, converted);
    }

    /** Hands the URL to the DownloadManager, to be saved as Downloads/name. */
    public static long download(Activity activity, Uri uri, String name) {
        if (activity == null || uri == null) {
            return -1;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setTitle(name);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager == null ? -1 : manager.enqueue(request);
    }
}
