package com.belrazo.binder.ui.transfer;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Entry;
import com.belrazo.isdk.protocol.JsonRequest;

import java.util.UUID;

/**
 * Fetches the thumbnail of an entry a desktop agent offers; Glide loads such tasks as images
 * (EntryThumbModelLoader). Two tasks for the same entry are equal.
 */
public class TransferGetThumbnailTask {
    private final Entry entry;

    public TransferGetThumbnailTask(Entry entry) {
        this.entry = entry;
    }

    /** Downloads the thumbnail; the listener gets its local path. */
    public void execute(EntityBase.OnDownloadListener listener) {
        JsonRequest request = new JsonRequest("RETRIEVE_PROPERTY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(entry.getObjectId());
        request.setItemId(entry.getId());
        request.setReportProgress(true);
        request.addDataItem("property", "thumbnail_path");
        SdkFactory.getBinderSdk().sendRequest(request, new DownloadAdapter("thumbnail_path", listener));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TransferGetThumbnailTask && entry.equals(((TransferGetThumbnailTask) obj).entry);
    }

    @Override
    public int hashCode() {
        return entry.hashCode();
    }
}
