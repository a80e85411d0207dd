/*
 * Null counts as empty, so isNotEmpty(null) is false.
 */
package shared.base.text.util;

/**
 * Emptiness checks on strings.
 */
public class StringChecks {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
