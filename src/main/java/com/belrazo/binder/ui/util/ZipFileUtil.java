/*
 * Streams each given file into its own entry of a new zip at zipFile through one reused 8 KB
 * buffer; try-with-resources closes the streams even when a copy fails, and the IOException
 * reaches the caller.
 */
package com.belrazo.binder.ui.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips files, each under its own name.
 */
public final class ZipFileUtil {
    private ZipFileUtil() {
    }

    public static void compressFiles(File[] files, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            byte[] buffer = new byte[8192];
            for (File file : files) {
                // Entry names carry no folder, so two files with the same name give a duplicate
                // entry, which ZipOutputStream rejects with a ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        }
    }
}
