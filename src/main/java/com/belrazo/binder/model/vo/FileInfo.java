package com.belrazo.binder.model.vo;

import android.net.Uri;

/**
 * A file picked for upload: its display name, its Uri and, when it has one, its local path.
 */
public class FileInfo {
    private String name;
    private final Uri uri;
    private final String path;

    public FileInfo(String name, Uri uri, String path) {
        this.name = name;
        this.uri = uri;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public String getPath() {
        return path;
    }
}
