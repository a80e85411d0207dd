package lib.common.text.util;

import java.util.List;

/**
 * Null-safe string checks and joining.
 */
public final class StringHelper {
    private StringHelper() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Two nulls are equal; null and "" are not. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The items in order with sep between them; an empty or null list gives "". */
    public static String join(List<String> items, String sep) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            boolean first = true;
            for (String item : items) {
                if (!first) {
                    sb.append(sep);
                }
                first = false;
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
