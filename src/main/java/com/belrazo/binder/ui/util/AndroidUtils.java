package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belrazo.sdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

    public static void hideSoftKeyboard(Activity activity, View view) {
        if (activity != null) {
            UIDevice.hideSoftKeyboard(activity, view);
        }
    }

    /** Android 6 (API 23) or later. */
    public static boolean isAndroidM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** A tablet is a screen of 600 dp or more at its smallest side. */
    public static boolean isTablet(Context context) {
        return !isPhone(context);
    }

    /** Keeps the activity in the orientation it has now (lock), or lets it turn again. */
    public static void lockScreenRotation(boolean lock, Activity activity) {
        if (activity == null) {
            return;
        }
        if (!lock) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /** Writes the bitmap as a PNG file; a null bitmap or a failed write leaves no file. */
    public static boolean saveBitmapToPng(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return false;
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return true;
            }
        } catch (IOException e) {
            file.delete();
            return false;
        }
        file.delete();
        return false;
    }

    /**
     * What an anonymous signer can do when leaving a file to sign: sign later, decline, or stay
     * (cancel). The buttons' clicks go to the listener; the caller shows the popup.
     */
    public static PopupWindow getAnonymousSignCancelPopupWindows(Activity activity, View.OnClickListener listener) {
        if (activity == null) {
            return null;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        int[][] buttons = {{R.id.btn_close_and_sign_later, R.string.Close_and_sign_later},
                {R.id.btn_close_and_decline_to_sign, R.string.Decline_to_sign}, {R.id.btn_cancel, R.string.Cancel}};
        for (int[] button : buttons) {
            Button view = new Button(activity);
            view.setId(button[0]);
            view.setText(button[1]);
            view.setOnClickListener(listener);
            layout.addView(view);
        }
        PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        return popup;
    }
}
