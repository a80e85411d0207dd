package core.text.common.util;

/**
 * Emptiness check on strings.
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
