package com.belrazo.binder.ui.util;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * File types by name extension.
 */
public final class MimeUtil {
    private static final List<String> IMAGE_TYPES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");
    /** Types the server turns into pages of a binder file. */
    private static final List<String> PAGE_TYPES = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt",
            "pptx", "rtf", "txt", "odt", "ods", "odp", "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif",
            "tif", "tiff", "mp4", "mov", "m4v", "3gp", "mp3", "m4a", "wav", "aac");

    private MimeUtil() {
    }

    /** The text after the last dot ("a.b.PDF" gives "PDF"); "" without a dot. */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public static boolean isVCFFile(String extension) {
        return "vcf".equalsIgnoreCase(extension);
    }

    public static boolean isImageFile(String extension) {
        return extension != null && IMAGE_TYPES.contains(extension.toLowerCase(Locale.ROOT));
    }

    /** Whether the server makes pages of a file of that name. */
    public static boolean isSupportFiletypeInBelrazoPageResource(String name) {
        return PAGE_TYPES.contains(getExtension(name).toLowerCase(Locale.ROOT));
    }
}
