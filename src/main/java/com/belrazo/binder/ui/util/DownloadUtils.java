package com.belrazo.binder.ui.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.files.PageElementsDataProvider;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

/**
 * Saving a file or pages of a binder to the device's downloads. First the caller learns what to
 * fetch and where it goes (OnDownloadCallback); once it has the content's URL, download saves it.
 */
public final class DownloadUtils {
    private static final String TAG = "DownloadUtils";

    /** What to fetch for a download, and the path it is saved under. */
    public interface OnDownloadCallback {
        void onDownloadPages(String savePath, List<BinderPage> pages, boolean isShare);

        void onDownloadResource(String savePath, BinderResource resource);
    }

    private DownloadUtils() {
    }

    public static void downloadByFile(FragmentActivity activity, PageElementsDataProvider provider, BinderFile file,
                                      OnDownloadCallback callback) {
        downloadByFile(activity, provider, file, false, callback);
    }

    /**
     * A signed file with its converted PDF is fetched as that PDF; a file with its original
     * resource and no annotations as that resource; otherwise its pages are.
     */
    public static void downloadByFile(FragmentActivity activity, PageElementsDataProvider provider, BinderFile file,
                                      boolean isShare, OnDownloadCallback callback) {
        BinderResource converted = file instanceof SignatureFile ? ((SignatureFile) file).getConvertedPdf() : null;
        BinderResource resource = converted != null ? converted : file.getOriginalResource();
        String savePath = savePath(activity, BinderFileUtil.getFileName(file));
        if (converted != null || (resource != null && !BinderFileUtil.hasAnnotations(provider, file))) {
            callback.onDownloadResource(savePath, resource);
        } else {
            callback.onDownloadPages(savePath, file.getPages(), isShare);
        }
    }

    public static void downloadByPage(FragmentActivity activity, PageElementsDataProvider provider, BinderPage page,
                                      OnDownloadCallback callback) {
        downloadByPage(activity, provider, page, false, callback);
    }

    public static void downloadByPage(FragmentActivity activity, PageElementsDataProvider provider, BinderPage page,
                                      boolean isShare, OnDownloadCallback callback) {
        String name = BinderPageUtil.getPageName(page);
        callback.onDownloadPages(savePath(activity, TextUtils.isEmpty(name) ? BinderPageUtil.getDefaultFileName(page) : name),
                Collections.singletonList(page), isShare);
    }

    private static String savePath(Context context, String name) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name).getPath();
    }

    /**
     * Saves the content at uri as name in the downloads: a local file is copied there, anything
     * else goes to the system's download manager. False when it could not be started.
     */
    public static boolean download(Context context, Uri uri, String name) {
        if (context == null || uri == null) {
            return false;
        }
        File target = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name);
        if ("file".equals(uri.getScheme())) {
            try {
                target.getParentFile().mkdirs();
                Files.copy(new File(uri.getPath()).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                Log.w(TAG, "download: copy of {} failed: {}", uri, e.toString());
                return false;
            }
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (manager == null) {
            return false;
        }
        DownloadManager.Request request = new DownloadManager.Request(uri)
                .setTitle(name)
                .setDestinationUri(Uri.fromFile(target))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        manager.enqueue(request);
        return true;
    }

    /** Downloads the URL's content (a page's own download) as fileName; false when it cannot start. */
    public static boolean download(Context context, String url, String fileName) {
        return !TextUtils.isEmpty(url) && download(context, Uri.parse(url), fileName);
    }
}
