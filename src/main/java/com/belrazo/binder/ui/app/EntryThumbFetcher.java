package com.belrazo.binder.ui.app;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.transfer.TransferGetThumbnailTask;

/**
 * Fetches the thumbnail of a desktop agent's entry as PageThumbFetcher does for pages: the
 * transfer task downloads it to a local path, which is then opened as the stream.
 */
public class EntryThumbFetcher extends PageThumbFetcher {
    private final TransferGetThumbnailTask task;

    public EntryThumbFetcher(TransferGetThumbnailTask task) {
        super(null);
        this.task = task;
    }

    /** With a null task, neither callback is ever invoked. */
    @Override
    protected void download(EntityBase.OnDownloadListener listener) {
        if (task != null) {
            task.execute(listener);
        }
    }
}
