package com.belrazo.isdk.util;

public class TextUtils {
    /**
     * True for null and for a sequence of length 0.
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
