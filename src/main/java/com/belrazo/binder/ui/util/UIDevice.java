/*
 * Wraps Android calls for the SDK screens: keyboard, toasts, display sizes, permission and
 * download-manager checks, and launching media. The showAdaptiveUI family builds its intents
 * through screenIntent, which stores the fragment class name and its arguments under
 * MXStackActivity's keys. destroyAdaptiveUI finishes such an activity. pushFragment stays in the
 * current activity instead and hands off to MXActivity.push when it can.
 */
package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.MXStackActivity;

import java.util.Arrays;

/**
 * Screen helpers: the keyboard, toasts, sizes, and opening an SDK screen, which is a fragment
 * class hosted by an activity such as MXStackActivity.
 */
public final class UIDevice {
    private UIDevice() {
    }

    public static void hideSoftKeyboard(Context context, View view) {
        // Nothing happens when the service or the view is missing; the view supplies only the
        // window token.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int dip2px(Context context, float dip) {
        // Scales by the display density and truncates: 10 dip at density 2.75 is 27.5, returned as
        // 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    /** Whether the app's manifest asks for the permission. */
    public static boolean isPermissionDeclared(Context context, String permission) {
        try {
            // GET_PERMISSIONS fills requestedPermissions, which stays null when the manifest asks
            // for none.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether the system's download manager is there and not disabled. */
    public static boolean isDownloadManagerEnabled(Context context) {
        try {
            // This is the downloads provider's package. Any state other than the three disabled
            // ones counts as enabled, and a missing package throws IllegalArgumentException.
            int state = context.getPackageManager().getApplicationEnabledSetting("com.android.providers.downloads");
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            // not installed: the DownloadManager service itself still decides
            return context.getSystemService(Context.DOWNLOAD_SERVICE) != null;
        }
    }

    private static Intent screenIntent(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        Intent intent = new Intent(context, activityClass);
        intent.putExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_CLAZZ, fragmentClass);
        intent.putExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS, args);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not
        // an activity, such as the application.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /** Opens the screen of fragmentClass in a new activityClass. */
    public static void showAdaptiveUI(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        context.startActivity(screenIntent(context, activityClass, fragmentClass, args));
    }

    public static void showAdaptiveUI(Context context, Class<?> activityClass, Class<? extends Fragment> fragmentClass, Bundle args) {
        // Passes the fragment by class name, the form screenIntent stores.
        showAdaptiveUI(context, activityClass, fragmentClass.getName(), args);
    }

    /** As showAdaptiveUI; the screen's fragment is kept under tag. */
    public static void showAdaptiveUI(Activity activity, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        Intent intent = screenIntent(activity, activityClass, fragmentClass, args);
        intent.putExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_TAG, tag);
        activity.startActivity(intent);
    }

    /** Opens the screen for a result that comes back to fragment's onActivityResult. */
    public static void showAdaptiveUIForResult(Activity activity, Fragment fragment, int requestCode,
                                               Class<?> activityClass, String fragmentClass, Bundle args) {
        Intent intent = screenIntent(activity, activityClass, fragmentClass, args);
        // Started through the fragment, the result reaches the fragment's onActivityResult; with
        // no fragment it goes to the activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Pushes the fragment, with args when given, on the screen stack of activity (an MXActivity),
     * or over the activity's content otherwise, kept under tag.
     */
    public static void pushFragment(FragmentActivity activity, Fragment fragment, Bundle args, int enterAnim,
                                    int exitAnim, String tag) {
        if (activity == null || fragment == null) {
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        // MXActivity keeps its own screen stack, so the push is handed to it with the same
        // animations and tag.
        if (activity instanceof MXActivity) {
            ((MXActivity) activity).push(fragment, enterAnim, exitAnim, tag);
        } else {
            // enterAnim plays as the fragment is added and exitAnim as back pops it off; the zeros
            // leave the other two transitions unanimated. addToBackStack under the tag lets back
            // remove the fragment.
            activity.getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(enterAnim, 0, 0, exitAnim)
                    .add(android.R.id.content, fragment, tag)
                    .addToBackStack(tag)
                    .commit();
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        // Hiding needs a focused view for its window token; without one nothing happens.
        if (activity != null && activity.getCurrentFocus() != null) {
            hideSoftKeyboard(activity, activity.getCurrentFocus());
        }
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        // SHOW_IMPLICIT marks the request as not coming directly from the user, so the system may
        // decline to show the keyboard.
        InputMethodManager imm = activity == null ? null
                : (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Whether the soft keyboard takes part of the activity's window. */
    public static boolean isSoftShowing(Activity activity) {
        if (activity == null) {
            return false;
        }
        View root = activity.getWindow().getDecorView();
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        // The gap between the window's bottom and the visible frame's bottom counts as a keyboard
        // only when it is above a quarter of the height, so a navigation bar is not taken for one.
        // For example, a root 2000 high with a visible bottom of 1200 gives 800 > 500, so true.
        return root.getHeight() - visible.bottom > root.getHeight() / 4;
    }

    public static void showLongToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    /** Closes the screen opened by showAdaptiveUI. */
    public static void destroyAdaptiveUI(Activity activity) {
        if (activity != null) {
            activity.finish();
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        // Reads the platform's status_bar_height dimension. getIdentifier gives 0 when that
        // dimension is not there, as does a null activity, and both cases return 0.
        int id = activity == null ? 0 : activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }

    /** Plays the audio with an app of the device. */
    public static void playAudio(Context context, Uri uri) {
        play(context, uri, "audio/*");
    }

    public static void playVideo(Context context, Uri uri) {
        play(context, uri, "video/*");
    }

    private static void play(Context context, Uri uri, String type) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
        // Any app registered to view the MIME type may answer. From a non-activity context the
        // new-task flag is required, as in screenIntent.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
