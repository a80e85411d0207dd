package com.belrazo.binder.ui.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.ui.app.ApplicationDelegate;

import java.io.File;
import java.util.List;

/**
 * Sizes of files about to be uploaded. An upload larger than LARGE_FILE_SIZE in all gets the
 * large-file alert while it runs.
 */
public final class MXFileUtil {
    public static final long LARGE_FILE_SIZE = 20L * 1024 * 1024;

    private MXFileUtil() {
    }

    public static boolean isFilesSizeLarger(List<String> paths) {
        long total = 0;
        if (paths != null) {
            for (String path : paths) {
                total += path == null ? 0 : new File(path).length();
            }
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
        long[] sizes = new long[files == null ? 0 : files.size()];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = getFileSize(files.get(i));
        }
        return isFileListSizeLarger(sizes);
    }

    /** A file with a name and a content URI or an existing local path. */
    public static boolean checkFileInfoValid(FileInfo file) {
        if (file == null || TextUtils.isEmpty(file.getName())) {
            return false;
        }
        return file.getUri() != null || (!TextUtils.isEmpty(file.getPath()) && new File(file.getPath()).isFile());
    }

    /** The size of a local path, else the size its content provider reports, else 0. */
    static long getFileSize(FileInfo file) {
        if (file == null) {
            return 0;
        }
        if (!TextUtils.isEmpty(file.getPath())) {
            return new File(file.getPath()).length();
        }
        if (file.getUri() == null) {
            return 0;
        }
        Context context = ApplicationDelegate.getContext();
        try (Cursor cursor = context.getContentResolver().query(file.getUri(), new String[]{OpenableColumns.SIZE}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
