package com.belrazo.binder.ui.util;

import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.app.ApplicationDelegate;

import java.io.File;
import java.util.List;

/**
 * Sizes of files picked for upload. A batch over LARGE_FILE_SIZE takes long enough to upload that
 * the screens warn about it.
 */
public final class MXFileUtil {
    public static final long LARGE_FILE_SIZE = 20L * 1024 * 1024;

    private MXFileUtil() {
    }

    public static boolean isFilesSizeLarger(List<String> paths) {
        long total = 0;
        for (String path : paths) {
            total += new File(path).length();
        }
        return total > LARGE_FILE_SIZE;
    }

    public static boolean isFileListSizeLarger(long[] sizes) {
        long total = 0;
        for (long size : sizes) {
            total += size;
        }
        return total > LARGE_FILE_SIZE;
    }

    public static boolean isFileListSizeLarger(List<FileInfo> files) {
        long total = 0;
        for (FileInfo file : files) {
            total += getSize(file);
        }
        return total > LARGE_FILE_SIZE;
    }

    /** A file can be uploaded when it has a content URI or names a readable local file. */
    public static boolean checkFileInfoValid(FileInfo file) {
        return file != null && (file.getUri() != null
                || (!TextUtils.isEmpty(file.getPath()) && new File(file.getPath()).canRead()));
    }

    /** The size in bytes of a local file or of a content URI's content; 0 when unknown. */
    public static long getSize(FileInfo file) {
        if (!TextUtils.isEmpty(file.getPath())) {
            return new File(file.getPath()).length();
        }
        Uri uri = file.getUri();
        if (uri == null) {
            return 0;
        }
        try (Cursor cursor = ApplicationDelegate.getContext().getContentResolver()
                .query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
