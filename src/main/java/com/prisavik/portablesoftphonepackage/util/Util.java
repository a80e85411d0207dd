package com.prisavik.portablesoftphonepackage.util;

import java.util.Map;

/**
 * Static helpers shared by the softphone SDK.
 */
public final class Util {

    private Util() {
    }

    /**
     * @return true if the string holds at least one character
     */
    public static boolean notNullOrEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * @return true if the string parses as an int
     */
    public static boolean isIntValue(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return the map as "{key=value, ...}" for the logs
     */
    public static String mapToString(Map<String, Object> m) {
        return String.valueOf(m);
    }
}
