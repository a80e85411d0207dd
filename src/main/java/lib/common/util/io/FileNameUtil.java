package lib.common.util.io;

/**
 * File name helpers.
 */
public class FileNameUtil {
    /**
     * The text after the last dot of the name's last path segment, or "" when there is none;
     * null for a null name.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return null;
        }
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        return dot > slash ? name.substring(dot + 1) : "";
    }
}
