package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Device and view helpers of the SDK screens.
 */
public final class AndroidUtils {
    private AndroidUtils() {
    }

    /** Drops the drawables and listeners of a view tree, so a destroyed screen frees them early. */
    public static void unbindDrawables(View view) {
        if (view == null) {
            return;
        }
        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
        }
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                unbindDrawables(group.getChildAt(i));
            }
            group.removeAllViews();
        }
    }

    /**
     * Moves the folder of that name in the app's external files folder, where earlier versions
     * kept it, into targetPath; files already in targetPath stay.
     */
    public static void migrateToInternalStorage(Context context, String targetPath, String folderName) {
        File external = context.getExternalFilesDir(null);
        File source = external == null ? null : new File(external, folderName);
        if (source == null || !source.isDirectory()) {
            return;
        }
        move(source, new File(targetPath));
    }

    private static void move(File source, File target) {
        target.mkdirs();
        File[] files = source.listFiles();
        if (files != null) {
            for (File file : files) {
                File dest = new File(target, file.getName());
                if (file.isDirectory()) {
                    move(file, dest);
                } else if (!dest.exists()) {
                    file.renameTo(dest);
                }
            }
        }
        source.delete();
    }

    /** A phone is a screen under 600 dp at its smallest side. */
    public static boolean isPhone(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isDarkMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /** 1536 gives "1.5 KB": B, KB, MB, GB, at most two decimals. */
    public static String getFormatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return new DecimalFormat("#.##").format(value) + " " + units[unit];
    }
}
