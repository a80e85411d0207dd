package com.belrazo.binder.ui.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.belrazo.binder.model.vo.FileInfo;

import java.io.File;

/**
 * What a picked URI names: a file URI its local path and name, a content URI itself and its
 * display name.
 */
public final class FileUriParser {
    private FileUriParser() {
    }

    /** Null for a URI of another scheme. */
    public static FileInfo parseFileInfo(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return new FileInfo(file.getName(), null, file.getPath());
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        String name = null;
        try (Cursor cursor = context.getContentResolver()
                .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            name = null;
        }
        return new FileInfo(name, uri, null);
    }
}
