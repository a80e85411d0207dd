/*
 * Glide data fetcher that produces a page thumbnail as a file stream. loadData asks the page to
 * download its thumbnail, then opens the local file the listener reports and hands the stream to
 * Glide's callback. Glide calls cleanup after decoding, and it closes that same stream through the
 * shared field.
 */
package com.belrazo.binder.ui.app;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.engine.GlideException;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PageThumbFetcher implements DataFetcher<InputStream> {

    private final BinderPage page;

    /**
     * Set in the download listener and closed in cleanup; stays null when no file was opened.
     */
    private InputStream stream;

    public PageThumbFetcher(BinderPage page) {
        this.page = page;
    }

    @Override
    public void cleanup() {
        try {
            // The stream is null when loading failed or never completed, so there is nothing to
            // close.
            if (stream != null)
                stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull final DataCallback<? super InputStream> callback) {
            download(new EntityBase.OnDownloadListener() {
                @Override
                public void onComplete(String objectId, String localPath) {
                    if (!TextUtils.isEmpty(localPath)) {
                        try {
                            // If the file is missing, stream stays null and the load is
                            // reported as failed.
                            stream = new FileInputStream(localPath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onLoadFailed(e);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.onDataReady(stream);
                        }
                    }
                }

                @Override
                public void onProgressUpdate(String objectId, long bytesWritten, long totalSize) {

                }

                @Override
                public void onError(String s, int i, String s1) {
                    // Only the third argument is used, as the message of the failure Glide
                    // reports.
                    if (callback != null) {
                        callback.onLoadFailed(new GlideException(s1));
                    }
                }
            });
    }

    /** Starts the download that the listener hears. With a null page, neither callback is ever invoked. */
    protected void download(EntityBase.OnDownloadListener listener) {
        // Protected, so a subclass can load the thumbnail some other way while keeping loadData's
        // stream handling.
        if (page != null) {
            page.downloadThumbnailPath(listener);
        }
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // Reported as LOCAL because the stream is read from a file on the device once the download
        // completes.
        return DataSource.LOCAL;
    }
}
