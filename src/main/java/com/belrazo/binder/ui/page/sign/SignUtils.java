package com.belrazo.binder.ui.page.sign;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.SignatureFile;

/**
 * Helpers of the signing screens.
 */
public final class SignUtils {
    private SignUtils() {
    }

    /** The name of the file a signing feed is about; "" without one. */
    public static String getSignatureFileName(BinderFeed feed) {
        SignatureFile file = feed == null ? null : feed.getSignatureFile();
        String name = file == null ? null : file.getName();
        return name == null ? "" : name;
    }

    /** Sign fields: 60 signature, 70 initials, 80 date, 90 text, 100 checkbox. */
    public static boolean isSignElement(int elementType) {
        return elementType == 60 || elementType == 70 || elementType == 80 || elementType == 90
                || elementType == 100;
    }

    /**
     * The resource name a local image is stored under with the page: its file name, each
     * character other than letters, digits, '.', '_' and '-' made '_'.
     */
    public static String getNameForServer(String fileName) {
        return fileName == null ? null : fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
