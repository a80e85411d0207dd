package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.SparseIntArray;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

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

    /** Whether the device is connected to a network. */
    public static boolean checkNetwork(Context context) {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * A list of the options' labels (the values, string resources) whose item ids are the
     * options' keys, in key order.
     */
    public static ArrayAdapter<String> createArrayAdapter(Context context, final SparseIntArray options) {
        return new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
            {
                for (int i = 0; i < options.size(); i++) {
                    add(context.getString(options.valueAt(i)));
                }
            }

            @Override
            public long getItemId(int position) {
                return options.keyAt(position);
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }
        };
    }

    /** Whether the file at path is a GIF image, by its name. */
    public static boolean isGif(String path) {
        return path != null && path.toLowerCase(java.util.Locale.ROOT).endsWith(".gif");
    }

    /** A due date in milliseconds as the date alone, in the device's locale. */
    public static String formatDueDate(long time) {
        return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(new java.util.Date(time));
    }
}
