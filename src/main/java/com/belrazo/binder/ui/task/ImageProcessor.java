package com.belrazo.binder.ui.task;

import android.net.Uri;

import java.util.Map;

/**
 * The photos and videos a user picked, as they are handed on for upload.
 */
public class ImageProcessor {
    /** A processed image: its file, measured size (negative when not measured) and extras. */
    public static class BitmapInfo {
        public String path;
        public int outWidth = -1;
        public int outHeight = -1;
        public String thumbnailPath;
        /** The file the image was made from, sent instead when useOriginalSize is set. */
        public String originalPath;
        public boolean useOriginalSize;
        public Map<String, String> tags;
    }

    /** A picked video: its content URI or path, name and size in bytes. */
    public static class VideoInfo {
        public Uri uri;
        public String path;
        private final String name;
        private final long size;

        public VideoInfo(Uri uri, String path, String name, long size) {
            this.uri = uri;
            this.path = path;
            this.name = name;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }
    }
}
