package com.prisavik.portablesoftphonepackage.media.video;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;

/**
 * This class is a utility class that provides numerous methods for simplifying graphic-related tasks involving
 * display-specific features.</br> Use of this class is recommended to manipulate anything display related.
 * <p>
 * Typical usage of this class would be to call the {@link #updateParametersUsingActivity(Activity)} method in the
 * {@link Activity#onStart() onStart} or {@link Activity#onResume() onResume} method of an activity. This method obtains
 * all information relevant to the display and stores it in private variables. To access these variables use the getter
 * methods provided below.
 * </p>
 * <i>All units are measured in pixels unless specified.</i>
 */
public class DisplayUtil {
    public static final String EXTRA_SET_BACKGROUND = "extraSetBackground";

    /* ***************** */
    /* Private Variables */
    private static int sDisplayRotation = 0;

    /**
     * All of these stay 0 or false until updateParametersUsingActivity() runs. Width and height
     * follow the current orientation.
     */
    private static int sWidth = 0;                 // width of the screen
    private static int sHeight = 0;                // height of the screen
    private static int sWidthDp = 0;               // width of the screen in dp
    private static int sHeightDp = 0;              // height of the screen in dp
    private static boolean sIsLandscape = false;   // flag noting the orientation of the device
    private static boolean sIsTablet = false;      // flag indicating if the application is running on a tablet
    private static boolean sIsLargeScreen = false; // flag indicating if the application is running on a large screen
    private static DisplayMetrics sDisplaymetrics;

    /**
     * Converts dp to pixels.
     * <p>
     * @param dpIn         the number of dp to convert
     * @param isHorizontal if <code>true</code>, the X dpi number is taken into account
     * <p>
     * @return a number of pixels converted from dp or <code>0</code> if {@link DisplayMetrics} is not available
     */
    public static int convertDpToPx(int dpIn, boolean isHorizontal) {
        if (sDisplaymetrics == null) {
            return 0;
        }

        // 160 dpi is the dp baseline, and physical xdpi/ydpi are used rather than the density
        // bucket. For example, 330 dp at 320 xdpi gives 660 px.
        return Math.round(dpIn * (isHorizontal ? sDisplaymetrics.xdpi : sDisplaymetrics.ydpi) / 160.0F);
    }

    /**
     * Converts pixels to dp.
     * <p>
     * @param pxIn         the number of pixels to convert
     * @param isHorizontal if <code>true</code>, the X dpi number is taken into account
     * <p>
     * @return a number of dp converted from pixels or <code>0</code> if {@link DisplayMetrics} is not available
     *
     * @see DisplayMetrics
     */
    public static int convertPxToDp(int pxIn, boolean isHorizontal) {
        if (sDisplaymetrics == null) {
            return 0;
        }
        // Inverse of convertDpToPx(). It is rounded, while sWidthDp/sHeightDp are truncated, so
        // the two can differ by 1.
        return Math.round(pxIn * (160.0F / (isHorizontal ? sDisplaymetrics.xdpi : sDisplaymetrics.ydpi)));
    }

    /**
     * Getter method for the display rotation information.
     * <p>
     * @return {@link DisplayUtil#sDisplayRotation}
     *
     * @see Display#getRotation()
     */
    public static int getDisplayRotation() {
        return sDisplayRotation;
    }

    /**
     * Getter method for the display height information.
     * <p>
     * @return {@link DisplayUtil#sHeight}
     */
    public static int getHeight() {
        return sHeight;
    }

    /**
     * Getter method for the display height in dp.
     * <p>
     * @return {@link DisplayUtil#sHeightDp}
     */
    public static int getHeightDp() {
        return sHeightDp;
    }

    /**
     * Calculate the section width based on the display width and the desired aspect ratio.
     * <p>
     * If the aspect ratio is not higher than 1, the full display width is returned.
     * <p>
     * @param desiredAspectRatio aspect ratio of the desired section
     * <p>
     * @return desired section width based on the screen width
     */
    public static int getSectionWidth(float desiredAspectRatio) {
        // A ratio of 1 or less returns the full width, which also avoids dividing by zero or a
        // negative ratio.
        if (desiredAspectRatio <= 1) {
            return sWidth;
        }
        // For example, a 1080 px width at ratio 1.5 gives 720.
        return Math.round((float) sWidth / desiredAspectRatio);
    }

    /**
     * Getter method for the display width information.
     * <p>
     * @return {@link DisplayUtil#sWidth}
     */
    public static int getWidth() {
        return sWidth;
    }

    /**
     * Getter method for the display width in dp.
     * <p>
     * @return {@link DisplayUtil#sWidthDp}
     */
    public static int getWidthDp() {
        return sWidthDp;
    }

    /**
     * Initiates screen orientation setting of the app based on screen size.
     * <p>
     * If a device is detected to be a tablet, the user's preferred orientation is used. Otherwise, the screen is kept
     * in portrait orientation.
     * <p>
     * @param activity The activity that is being initialized for screen orientation
     */
    public static void initActivityScreen(Activity activity) {
        // Depends on sIsTablet from an earlier updateParametersUsingActivity() call. Before that
        // call the screen is locked to portrait.
        if (sIsTablet) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Fetch the state of {@link DisplayUtil#sIsLandscape}.
     * <p>
     * @return {@link DisplayUtil#sIsLandscape}
     */
    public static boolean isLandscape() {
        return sIsLandscape;
    }

    /**
     * Fetch the state of {@link DisplayUtil#sIsLargeScreen}.
     * <p>
     * @return {@link DisplayUtil#sIsLargeScreen}
     */
    public static boolean isLargeScreen() {
        return sIsLargeScreen;
    }

    /**
     * Fetch the state of {@link DisplayUtil#sIsTablet}.
     * <p>
     * @return {@link DisplayUtil#sIsTablet}
     */
    public static boolean isTablet() {
        return sIsTablet;
    }

    /**
     * Resizes the dialpad by setting its initial size in the specified dp units, which is later converted to pixel
     * values inside of the method. This method also takes care of orientation by resizing accordingly.
     * <p>
     * @param dialpadLayout the layout or view containing the dialpad items to be resized
     *
     * @see #convertDpToPx(int, boolean)
     */
    public static void setDialpadSize(View dialpadLayout) {
        if (dialpadLayout == null) {
            return;
        }

        // Sizes come from convertDpToPx(), so they are 0 until display metrics have been loaded.
        if (sIsLandscape) {
            if (sIsLargeScreen) {
                ViewGroup.LayoutParams params = dialpadLayout.getLayoutParams();
                params.width = convertDpToPx(370, true);
                params.height = convertDpToPx(520, false);
                dialpadLayout.setLayoutParams(params);
                dialpadLayout.setPadding(0, convertDpToPx(2, false), 0, 0);
            }
            else {
                ViewGroup.LayoutParams params = dialpadLayout.getLayoutParams();
                params.width = convertDpToPx(330, true);
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                dialpadLayout.setLayoutParams(params);
            }
        }
        else {
            // Large screens in portrait keep the layout's own size.
            if (sIsLargeScreen) {
                // Do not change the size
            }
            else {
                ViewGroup.LayoutParams params = dialpadLayout.getLayoutParams();
                params.width = convertDpToPx(330, true);
                params.height = convertDpToPx(480, false);
                dialpadLayout.setLayoutParams(params);
            }
        }
    }

    /**
     * Updates display parameters based on the screen size and orientation of the specified activity's default
     * display.
     * <p>
     * Call this method during the {@link Activity#onResume() Activity.onResume} method of every <i>Activity</i> using
     * code similar to:<br>
     *
     * <pre>
     * &#064;Override
     * protected void onResume() {
     * 	DisplayUtil.updateParametersUsingActivity(this);
     * 	super.onResume();
     * }
     * </pre>
     *
     * </p>
     * @param activity the {@link Activity} whose window manager provides the display
     */
    public static void updateParametersUsingActivity(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();

        // Fetch holder variable for display rotation
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_90://1
                sDisplayRotation = 90;
                break;
            case Surface.ROTATION_180://2
                sDisplayRotation = 180;
                break;
            case Surface.ROTATION_270://3
                sDisplayRotation = 270;
                break;
            case Surface.ROTATION_0://0
            default:
                sDisplayRotation = 0;
                break;
        }

        // Fetch holder variables for display metrics
        sDisplaymetrics = new DisplayMetrics();
        display.getMetrics(sDisplaymetrics);

        // Extract the information from the holder variables
        sWidth = sDisplaymetrics.widthPixels;
        sHeight = sDisplaymetrics.heightPixels;
        // Truncated rather than rounded. For example, 1080 px at 420 xdpi gives 411 dp (from
        // 411.43).
        sWidthDp = (int) (sWidth * (160f / sDisplaymetrics.xdpi));
        sHeightDp = (int) (sHeight * (160f / sDisplaymetrics.ydpi));

        // Tablet detection (the tablet flag is only ever set, never cleared)
        if (sWidthDp > 550 || sHeightDp > 550) {
            if (sWidthDp > 1120 || sHeightDp > 1120) {
                sIsLargeScreen = true;
            }
            else {
                sIsLargeScreen = false;
            }

            sIsTablet = true;
        }
        else {
            // Unlike the tablet flag, the large-screen flag is recomputed on every call.
            sIsLargeScreen = false;
        }

        // Set the landscape or portrait flag
        sIsLandscape = sWidthDp > sHeightDp;
    }
}
