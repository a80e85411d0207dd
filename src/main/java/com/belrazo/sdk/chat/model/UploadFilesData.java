package com.belrazo.sdk.chat.model;

import android.net.Uri;

import java.util.List;

/**
 * Files the user picked to upload into a binder, handed to the host: local paths or content
 * URIs, with the binder's used storage in bytes.
 */
public class UploadFilesData {
    private final long binderSize;
    private final List<String> paths;
    private final List<Uri> uris;

    public UploadFilesData(long binderSize, List<String> paths) {
        this(binderSize, paths, null);
    }

    public UploadFilesData(long binderSize, List<String> paths, List<Uri> uris) {
        this.binderSize = binderSize;
        this.paths = paths;
        this.uris = uris;
    }

    public long getBinderSize() {
        return binderSize;
    }

    public List<String> getPaths() {
        return paths;
    }

    public List<Uri> getUris() {
        return uris;
    }
}
