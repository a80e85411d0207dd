package com.belrazo.binder.ui.util;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;

import java.util.List;

/**
 * Helpers about pages. Page types: 0 whiteboard, 1 without pagination, 10 photo, 20 note,
 * 30 video, 40 audio, 60 web link, 70 clip, 90 location.
 */
public final class BinderPageUtil {
    /** The size of a page thumbnail placeholder when the page gives none. */
    static final int HOLDER_WIDTH = 300;
    static final int HOLDER_HEIGHT = 400;

    private BinderPageUtil() {
    }

    /** The address of a location page; null for other pages. */
    public static String getGeoLocationAddress(BinderPage page) {
        return page != null && page.getType() == 90 ? page.getGeoLocationAddress() : null;
    }

    /** Whiteboards and photos can be rotated. */
    public static boolean canRotate(BinderPage page) {
        return page != null && (page.getType() == 0 || page.getType() == 10);
    }

    /** Pages can be saved to the album when there are some and all are photos. */
    public static boolean canSaveToAlbum(List<BinderPage> pages) {
        if (pages == null || pages.isEmpty()) {
            return false;
        }
        for (BinderPage page : pages) {
            if (page == null || page.getType() != 10) {
                return false;
            }
        }
        return true;
    }

    /** The name of the page's file, else the default name of its type. */
    public static String getPageName(BinderPage page) {
        if (page == null) {
            return "";
        }
        BinderFile file = page.getFile();
        String name = file == null ? null : file.getName();
        return TextUtils.isEmpty(name) ? getDefaultFileName(page) : name;
    }

    /** A name by the page's type, such as "Photo.jpg"; "" for no page. */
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
            case 70:
                return "Video.mp4";
            case 40:
                return "Audio.m4a";
            case 60:
                return "Link.url";
            case 90:
                return "Location.png";
            default:
                return "Page.pdf";
        }
    }

    /** The extension of the page's default name: what files without an extension sort by. */
    public static String getSortFileType(BinderPage page) {
        return MimeUtil.getExtension(getDefaultFileName(page));
    }

    /** A light grey placeholder of the thumbnail size (the page gives none). */
    public static Drawable createWhiteboardHolder(BinderPage page) {
        return createWhiteboardHolder(HOLDER_WIDTH, HOLDER_HEIGHT);
    }

    public static Drawable createWhiteboardHolder(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        drawable.getPaint().setColor(Color.LTGRAY);
        return drawable;
    }
}
