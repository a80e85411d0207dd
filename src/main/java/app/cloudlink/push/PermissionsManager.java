/*
 * Checks and requests Android runtime permissions, with two special cases by API level: background
 * location counts as granted below API 29, and from API 34 full-screen-intent access is read from
 * NotificationManager and, when missing, a dialog leads the user to the system settings page.
 * Methods needing an Activity use the given context if it is one, else the one from
 * wrapper.getInstance(), and give a negative answer when neither exists.
 */
package app.cloudlink.push;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prisavik.ucang.R;
import com.prisavik.ucang.wrapper;

public abstract class PermissionsManager {
    /**
     * Returns true only when everything is already granted; otherwise it starts the asynchronous
     * system request and returns false, so the result arrives through the activity's callback for
     * requestCode. With no activity it returns false without asking.
     */
    public static boolean requestPermissions(Context context, String permissions[], int requestCode)
    {
        if(hasAllPermissions(context, permissions) == false) {


            final Activity readyActivity;
            if (context instanceof Activity) {
                readyActivity = (Activity) context;
            } else {
                readyActivity = wrapper.getInstance();
            }
            if (readyActivity != null) {

                ActivityCompat.requestPermissions(readyActivity, permissions, requestCode);

                // Check full screen intent access when running on API 34 or higher.
                //
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    for (String permission1 : permissions) {
                        if (Manifest.permission.USE_FULL_SCREEN_INTENT.equalsIgnoreCase(permission1)) {
                            if (hasPermission(context, Manifest.permission.USE_FULL_SCREEN_INTENT) == false) {

                                try {
                                    // If USE_FULL_SCREEN_INTENT is not granted on API 34 the user needs to specifically allow it.
                                    AlertDialog.Builder dialogBox = new AlertDialog.Builder(readyActivity);
                                    dialogBox
                                            .setTitle(R.string.fullscreen_notification_permission_rationale_title)
                                            .setMessage(R.string.fullscreen_notification_permission_rationale_desc)
                                            .setPositiveButton(R.string.ok, (dialog, which) -> openFullScreenSettings(readyActivity, dialog, which));

                                    // Shown through runOnUiThread because dialogs must be shown on
                                    // the main thread and this method may be called from another
                                    // one.
                                    readyActivity.runOnUiThread(() -> dialogBox.show());

                                } catch (Exception e) {
                                    // Log exception and return current lack of permissions.
                                    FileLogger.logError("PermissionsManager", "checkAndRequestPermissions - error when trying to open settings ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT: ", e);
                                }
                            }
                        }
                    }
                }

                return false;
            }
        } else {
            return true;
        }

        return false;
    }

    public static boolean hasPermission(Context context, String feature) {
       // Below API 29 background location is not a separate runtime permission, so it is reported
       // as granted.
       if (Manifest.permission.ACCESS_BACKGROUND_LOCATION.equalsIgnoreCase(feature) && Build.VERSION.SDK_INT < 29) {
           return true;
       }
        // From API 34 full-screen intents are checked with canUseFullScreenIntent; with no
        // NotificationManager, or on older APIs, the normal self-permission check decides.
        if(Manifest.permission.USE_FULL_SCREEN_INTENT.equalsIgnoreCase(feature) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null) {
                return notificationManager.canUseFullScreenIntent();
            }
        }

        return ContextCompat.checkSelfPermission(context, feature) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasAllPermissions(Context context, String permissions[]) {
        final int allPermissionsLength = permissions.length;

        // Stops at the first permission not granted; an empty array gives true, so
        // requestPermissions then returns true without asking.
        for(int i = 0; i < allPermissionsLength; i++) {
            if(hasPermission(context, permissions[i]) == false)
                return false;
        }
        return true;
    }

    /**
     * Opens this app's own full-screen-intent settings page, using package: plus the package name;
     * the dialog and which are not used.
     */
    private static void openFullScreenSettings(Activity context, DialogInterface unused, int which) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + context.getPackageName()));
        ContextCompat.startActivity(context, intent, null);
    }

    public static boolean shouldShowRationale(Context context, String permission)
    {
        Activity readyActivity = null;
        if(context instanceof Activity) {
            readyActivity = (Activity)context;
        } else {
            readyActivity = wrapper.getInstance();
        }

        // With no activity it reports that no rationale is needed rather than failing.
        if (readyActivity == null) {
            return false;
        }

        return ActivityCompat.shouldShowRequestPermissionRationale(readyActivity, permission);
    }
}
