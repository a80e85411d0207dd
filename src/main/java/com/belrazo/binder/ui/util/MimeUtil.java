package com.belrazo.binder.ui.util;

import org.apache.commons.io.FilenameUtils;

/**
 * File types by the extension of a file name.
 */
public final class MimeUtil {
    private MimeUtil() {
    }

    /** The extension without the dot, "" when there is none. */
    public static String getExtension(String name) {
        String extension = FilenameUtils.getExtension(name);
        return extension == null ? "" : extension;
    }

    public static boolean isVCFFile(String extension) {
        return "vcf".equalsIgnoreCase(extension) || "vcard".equalsIgnoreCase(extension);
    }
}
