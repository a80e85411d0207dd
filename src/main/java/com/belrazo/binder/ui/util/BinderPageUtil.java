package com.belrazo.binder.ui.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.R;

import java.util.List;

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

    /** A light grey placeholder of a thumbnail's size (300 by 400: the page gives none). */
    public static Drawable createWhiteboardHolder(BinderPage page) {
        return createWhiteboardHolder(300, 400);
    }

    public static Drawable createWhiteboardHolder(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable(new RectShape());
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        drawable.getPaint().setColor(Color.LTGRAY);
        return drawable;
    }

    /** The name of the page's file, or of the file itself; "" for anything else. */
    public static String getPageName(EntityBase entity) {
        if (entity instanceof BinderPage) {
            return getPageName((BinderPage) entity);
        }
        String name = entity instanceof BinderFile ? ((BinderFile) entity).getName() : null;
        return name == null ? "" : name;
    }

    /** A single page can be saved to the album when it is a photo. */
    public static boolean canSaveToAlbum(BinderPage page) {
        return page != null && page.getType() == 10;
    }

    /** Annotations go on pages shown as an image: whiteboards, documents, photos, locations. */
    public static boolean isAnnotationAvailable(BinderPage page) {
        if (page == null) {
            return false;
        }
        int type = page.getType();
        return type == 0 || type == 1 || type == 10 || type == 90;
    }

    /** The laser pointer shows over any page that is not media or a link. */
    public static boolean isLaserAvailable(BinderPage page) {
        if (page == null) {
            return false;
        }
        int type = page.getType();
        return type != 30 && type != 40 && type != 60 && type != 70;
    }

    /** Photos and whiteboards can be cropped. */
    public static boolean isCropAvailable(BinderPage page) {
        return page != null && (page.getType() == 0 || page.getType() == 10);
    }

    /** Puts the address of a location page on the clipboard and says so. */
    public static void onCopyAddress(BinderPage page) {
        String address = getGeoLocationAddress(page);
        if (TextUtils.isEmpty(address)) {
            return;
        }
        Context context = ApplicationDelegate.getContext();
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText(null, address));
        UIDevice.showShortToast(context, R.string.Copied_Successfully);
    }
}
