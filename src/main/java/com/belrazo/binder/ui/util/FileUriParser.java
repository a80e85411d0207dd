package com.belrazo.binder.ui.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.belrazo.binder.model.vo.FileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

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

    /**
     * The path of a local copy of the URI's content in the app's cache folder (the path itself
     * for a file URI); null when it cannot be read.
     */
    public static String uriToCacheFilepath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        FileInfo info = parseFileInfo(context, uri);
        String name = info == null || TextUtils.isEmpty(info.getName()) ? "file" : new File(info.getName()).getName();
        File target = new File(new File(context.getCacheDir(), UUID.randomUUID().toString()), name);
        target.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return target.getPath();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
