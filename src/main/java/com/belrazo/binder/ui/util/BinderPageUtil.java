package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;

/**
 * Names and types of binder pages.
 */
public final class BinderPageUtil {
    private BinderPageUtil() {
    }

    /** The name of the page's file; "" when it has none. */
    public static String getPageName(BinderPage page) {
        BinderFile file = page == null ? null : page.getFile();
        String name = file == null ? null : file.getName();
        return TextUtils.isEmpty(name) ? "" : name;
    }

    /**
     * The name a page of that type gets when nothing names it: "Whiteboard.png", "Photo.jpg",
     * "Note.html", "Video.mp4", "Audio.m4a", "Web Link.url", "Clip.mp4", "Location.png"; else "".
     */
    public static String getDefaultFileName(BinderPage page) {
        if (page == null) {
            return "";
        }
        switch (page.getType()) {
            case 0:
                return "Whiteboard.png";
            case 10:
                return "Photo.jpg";
            case 20:
                return "Note.html";
            case 30:
                return "Video.mp4";
            case 40:
                return "Audio.m4a";
            case 60:
                return "Web Link.url";
            case 70:
                return "Clip.mp4";
            case 90:
                return "Location.png";
            default:
                return "";
        }
    }

    /** The extension of the page's default name, for sorting files by type. */
    public static String getSortFileType(BinderPage page) {
        return MimeUtil.getExtension(getDefaultFileName(page));
    }
}
