/*
 * Turns "{}" messages into Android log calls. Each level method builds the text with format() and
 * separately uses throwable() to decide whether the last argument is also passed to the platform
 * as the stack trace.
 */
package com.belrazo.util;

/**
 * Logger with "{}" placeholders: each "{}" of the format takes the next argument, in order. A
 * Throwable given as the last argument is logged with its stack trace.
 */
public class Log {
    private Log() {
    }

    /**
     * A null throwable from throwable() makes the platform call log the message alone, with no
     * stack trace.
     */
    public static void v(String tag, String format, Object... args) {
        android.util.Log.v(tag, format(format, args), throwable(format, args));
    }

    public static void d(String tag, String format, Object... args) {
        android.util.Log.d(tag, format(format, args), throwable(format, args));
    }

    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args), throwable(format, args));
    }

    public static void w(String tag, String format, Object... args) {
        android.util.Log.w(tag, format(format, args), throwable(format, args));
    }

    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, format(format, args), throwable(format, args));
    }

    /**
     * A call with exactly a message and a Throwable resolves to this overload rather than the
     * varargs one, so its message is not formatted and any "{}" stays as written.
     */
    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int arg = 0;
        int at;
        // Substitution stops when placeholders or arguments run out, so with "a {} b {}" and one
        // argument the second "{}" stays literal, and extra arguments never reach the text.
        while ((at = format.indexOf("{}", from)) >= 0 && args != null && arg < args.length) {
            sb.append(format, from, at).append(args[arg++]);
            from = at + 2;
        }
        return sb.append(format.substring(from)).toString();
    }

    private static Throwable throwable(String format, Object... args) {
        if (args == null || args.length == 0 || !(args[args.length - 1] instanceof Throwable)) {
            return null;
        }
        int placeholders = 0;
        // A null format counts as zero placeholders, so any trailing Throwable counts as extra.
        for (int at = format == null ? -1 : format.indexOf("{}"); at >= 0; at = format.indexOf("{}", at + 2)) {
            placeholders++;
        }
        // Example: "failed {}" with (e) has one placeholder for one argument, so e appears only as
        // text, while "failed" with (e) has 0 < 1 and logs e's stack trace.
        return placeholders < args.length ? (Throwable) args[args.length - 1] : null;
    }
}
