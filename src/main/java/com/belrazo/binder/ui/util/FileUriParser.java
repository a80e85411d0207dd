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
 * What a picked file's URI stands for: a local file (file: URIs) or a content provider's
 * document (content: URIs).
 */
public final class FileUriParser {
    private FileUriParser() {
    }

    /**
     * A file: URI gives its path and name; a content: URI gives the URI and the provider's
     * display name (null when the provider has none); null for no URI.
     */
    public static FileInfo parseFileInfo(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            return new FileInfo(file.getName(), null, file.getPath());
        }
        return new FileInfo(displayName(context, uri), uri, null);
    }

    /**
     * The path of a local copy of the URI's content in the app's cache folder (the path itself
     * for a file: URI); null when it cannot be read.
     */
    public static String uriToCacheFilepath(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = displayName(context, uri);
        File target = new File(new File(context.getCacheDir(), UUID.randomUUID().toString()),
                TextUtils.isEmpty(name) ? "file" : new File(name).getName());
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

    private static String displayName(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
