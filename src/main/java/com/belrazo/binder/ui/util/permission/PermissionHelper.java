/*
 * Wraps Android runtime permission requests for an activity or fragment host and reports back
 * through a listener once everything asked for is held. Callers use checkAndRequestPermissions,
 * with explicit permissions or with a request code looked up in a static table. If the permissions
 * are already held, the listener is called at once. Otherwise the listener is parked under its
 * request code and the subclass issues the request. The host must pass the system result to
 * onRequestPermissionsResult, which takes the parked listener back and calls it, or shows a
 * message built from the permission group label when a denied permission gets no rationale.
 */
package com.belrazo.binder.ui.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

import java.util.Map;

/**
 * T is the host type. Subclasses supply the activity, how to issue the request, whether a
 * rationale would still be shown, and how to show the message.
 */
public abstract class PermissionHelper<T> {

    private static final String LOG_TAG = PermissionHelper.class.getSimpleName();
    public final static String DIALOG_TAG = "permission_rationale_dialog";
    public static final int REQUEST_CODE_READ_CONTACTS = 20130;
    public static final int REQUEST_CODE_READ_EXTERNAL_STORAGE = 20150;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 20160;
    public static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 20180;
    public static final int REQUEST_CODE_RECORD_AUDIO = 20190;
    public static final int REQUEST_CODE_READ_PHONE_STATE = 20200;
    public static final int REQUEST_CODE_CAMERA = 20210;
    public static final int REQUEST_CODE_CALL_PHONE = 20230;

    public static final int REQUEST_CODE_CALENDAR = 20260;

    public static final int REQUEST_CODE_WRITE_CALENDAR = 20250;

    public static final int REQUEST_CODE_TAKE_PHOTO    = 20170;
    public static final int REQUEST_CODE_TAKE_VIDEO    = 20171;
    public static final int REQUEST_CODE_PICK_PHOTO = 20151;
    public static final int REQUEST_CODE_PICK_VIDEO = 20152;
    public static final int REQUEST_CODE_GET_ACCOUNTS = 20280;
    public static final int REQUEST_CODE_CLIP = 20140;
    public static final int REQUEST_CODE_READ_CALENDAR = 20240;
    public static final int REQUEST_CODE_EXTERNAL_STORAGE = 20220;
    public static final int REQUEST_CODE_SCAN_DOC = 20290;
    public static final int REQUEST_CODE_MAIN_ALL = 20270;

    /**
     * Maps each request code to the permissions it asks for, and several codes share a list. For
     * example, REQUEST_CODE_PICK_PHOTO, REQUEST_CODE_PICK_VIDEO and
     * REQUEST_CODE_READ_EXTERNAL_STORAGE all ask for READ_EXTERNAL_STORAGE alone.
     */
    private static final SparseArray<String[]> permissionsByRequestCode = new SparseArray<>(16);
    private final T host;
    /**
     * Holds the listeners waiting for a system result, one per request code. A second request with
     * the same code before the first result replaces the earlier listener.
     */
    private final SparseArray<ResultListener> pendingListeners;

    /**
     * Maps a permission to its group. It is filled only on API 23 and later and read only by
     * buildRationaleMessage on API 29 and later.
     */
    private static final Map<String, String> permissionGroups = new ArrayMap<>();

    static {
        permissionsByRequestCode.put(REQUEST_CODE_READ_CONTACTS, new String[]{Manifest.permission.READ_CONTACTS});
        permissionsByRequestCode.put(REQUEST_CODE_READ_EXTERNAL_STORAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(REQUEST_CODE_WRITE_EXTERNAL_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(REQUEST_CODE_ACCESS_FINE_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        permissionsByRequestCode.put(REQUEST_CODE_RECORD_AUDIO, new String[]{Manifest.permission.RECORD_AUDIO});
        permissionsByRequestCode.put(REQUEST_CODE_READ_PHONE_STATE, new String[]{Manifest.permission.READ_PHONE_STATE});
        permissionsByRequestCode.put(REQUEST_CODE_CAMERA, new String[]{Manifest.permission.CAMERA});
        permissionsByRequestCode.put(REQUEST_CODE_CALL_PHONE, new String[]{Manifest.permission.CALL_PHONE});

        permissionsByRequestCode.put(REQUEST_CODE_READ_CALENDAR, new String[]{Manifest.permission.READ_CALENDAR});
        permissionsByRequestCode.put(REQUEST_CODE_WRITE_CALENDAR, new String[]{Manifest.permission.WRITE_CALENDAR});

        permissionsByRequestCode.put(REQUEST_CODE_GET_ACCOUNTS, new String[]{Manifest.permission.GET_ACCOUNTS});

        permissionsByRequestCode.put(REQUEST_CODE_PICK_PHOTO, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(REQUEST_CODE_PICK_VIDEO, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(REQUEST_CODE_CLIP, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA});

        permissionsByRequestCode.put(REQUEST_CODE_TAKE_PHOTO, new String[]{Manifest.permission.CAMERA});
        permissionsByRequestCode.put(REQUEST_CODE_TAKE_VIDEO, new String[]{Manifest.permission.CAMERA});

        permissionsByRequestCode.put(REQUEST_CODE_EXTERNAL_STORAGE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        permissionsByRequestCode.put(REQUEST_CODE_CALENDAR, new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR});

        permissionsByRequestCode.put(REQUEST_CODE_MAIN_ALL, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA});

        permissionsByRequestCode.put(REQUEST_CODE_SCAN_DOC, new String[]{Manifest.permission.CAMERA });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGroups.put(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION);
            permissionGroups.put(Manifest.permission.CALL_PHONE, Manifest.permission_group.PHONE);
            permissionGroups.put(Manifest.permission.CAMERA, Manifest.permission_group.CAMERA);
            permissionGroups.put(Manifest.permission.GET_ACCOUNTS, Manifest.permission_group.CONTACTS);
            permissionGroups.put(Manifest.permission.READ_CONTACTS, Manifest.permission_group.CONTACTS);
            permissionGroups.put(Manifest.permission.READ_CALENDAR, Manifest.permission_group.CALENDAR);
            permissionGroups.put(Manifest.permission.WRITE_CALENDAR, Manifest.permission_group.CALENDAR);
            permissionGroups.put(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
            permissionGroups.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);
            permissionGroups.put(Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE);
            permissionGroups.put(Manifest.permission.RECORD_AUDIO, Manifest.permission_group.MICROPHONE);
        }
    }

    /**
     * Called only when every requested permission is held or granted, or at once below API 23. A
     * denial never reaches it.
     */
    public interface ResultListener {
        public void onAllPermissionsGranted(int requestCode);
    }

    public PermissionHelper(T host) {
        this.host = host;
        this.pendingListeners = new SparseArray<>();
    }

    /**
     * Below API 23 a non-null listener is told at once that everything is granted. With a null
     * listener the code falls through, stores the null and still asks the subclass to request.
     */
    private void requestPermissionsWithCallback(String[] permissions, int requestCode, PermissionHelper.ResultListener rl) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && null != rl) {
            rl.onAllPermissionsGranted(requestCode);
            return;
        }
        this.pendingListeners.put(requestCode, rl);
        this.requestPermissions(requestCode, permissions);
    }

    /**
     * Builds the dialog text from the localized label of the permission's group. On API 29 and
     * later, a permission found in permissionGroups takes its group from that table; otherwise the
     * group comes from the system PermissionInfo. With no activity, or when a lookup throws
     * NameNotFoundException, groupLabel stays null and is still passed to Permission_rationale.
     */
    private String buildRationaleMessage(String permission) {
        String groupLabel = null;
        Activity activity = this.getActivity();
        if (null != activity) {
            PackageManager packageManager = activity.getPackageManager();
            try {
                PermissionInfo pi = packageManager.getPermissionInfo(permission, 0);
                String permissionGroup;
                if (android.os.Build.VERSION.SDK_INT>= android.os.Build.VERSION_CODES.Q && permissionGroups.containsKey(permission)) {
                    permissionGroup = permissionGroups.get(permission);
                } else {
                    permissionGroup = pi.group;
                }
                PermissionGroupInfo permissionGroupInfo = packageManager.getPermissionGroupInfo(permissionGroup, 0);
                groupLabel = permissionGroupInfo.loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(LOG_TAG, e.getMessage(), e);
            }
        }
        return ApplicationDelegate.getString(R.string.Permission_rationale, groupLabel);
    }

    /**
     * Negation of the host's shouldShowRationale. It is called only after a denial, so false from
     * the host counts as a permanent refusal.
     */
    private boolean isPermanentlyDenied(String permission) {
        return !this.shouldShowRationale(permission);
    }

    T getHost() {
        return this.host;
    }

    public static PermissionHelper<MXActivity> newInstance(MXActivity activity) {
        return new ActivityPermissionHelper(activity);
    }

    public static PermissionHelper<MXFragment> newInstance(MXFragment fragment) {
        return new FragmentPermissionHelper(fragment);
    }

    public static PermissionHelper<MXListFragment> newInstance(MXListFragment fragment) {
        return new ListFragmentPermissionHelper(fragment);
    }

    /**
     * Compares checkSelfPermission with 0 (PERMISSION_GRANTED) and returns false at the first
     * permission that is missing, while an empty list returns true. Below API 23 it returns true
     * without checking, even for a null context. From API 23 a null context throws
     * IllegalArgumentException.
     */
    public static boolean hasPermissions(Context context, String... perms) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Log.w(LOG_TAG, "hasPermissions: API version < M, returning true by default");
            return true;
        } else {
            if (null == context) {
                throw new IllegalArgumentException("Can't check permissions for null context");
            }
            for (String perm : perms) {
                if (ContextCompat.checkSelfPermission(context, perm) != 0) {
                    return false;
                }
            }

            return true;
        }
    }

    public void checkAndRequestPermissions(Context context, String[] permissions, int requestCode, ResultListener rl) {
        if (hasPermissions(context, permissions)) {
            if (null != rl) {
                rl.onAllPermissionsGranted(requestCode);
            }
        } else {
            requestPermissionsWithCallback(permissions, requestCode, rl);
        }
    }

    /**
     * Looks up the list for the code; for example, REQUEST_CODE_CLIP gives RECORD_AUDIO and
     * CAMERA. An unknown code does nothing, and the listener is never called.
     */
    public void checkAndRequestPermissions(Context context, int requestCode, ResultListener rl) {
        String[] permissions = permissionsByRequestCode.get(requestCode);
        if (null != permissions) {
            checkAndRequestPermissions(context, permissions, requestCode, rl);
        }
    }

    abstract FragmentActivity getActivity();

    /**
     * The system result has to reach onRequestPermissionsResult under this same code, or the
     * parked listener is never called.
     */
    abstract void requestPermissions(int requestCode, String[] requestedPermissions);

    abstract boolean shouldShowRationale(String perm);

    abstract void showRationale(String message);

    /**
     * A code with no parked listener is ignored, including a repeat result for a code already
     * handled. The listener is removed before the grants are checked, so it fires at most once.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int ix = pendingListeners.indexOfKey(requestCode);
        if (pendingListeners.indexOfKey(requestCode) < 0) {
            return;
        }
        PermissionHelper.ResultListener rl = pendingListeners.valueAt(ix);
        pendingListeners.removeAt(ix);

        // Check if all permissions were granted
        String firstDenied = null;
        // Reads permissions and grantResults as parallel arrays. For example, {RECORD_AUDIO,
        // CAMERA} with {GRANTED, DENIED} gives firstDenied = CAMERA.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                firstDenied = permissions[i];
                break;
            }
        }
        // On a denial the listener is dropped without being called, and the message appears only
        // when no rationale would be shown. An empty grantResults also drops the listener without
        // a call.
        if (!TextUtils.isEmpty(firstDenied)) {
            if (isPermanentlyDenied(firstDenied)) {
                showRationale(buildRationaleMessage(firstDenied));
            }
        } else if (null != rl && grantResults.length > 0) {
            rl.onAllPermissionsGranted(requestCode);
        }
    }

    /**
     * Opens the system app-details settings screen for this package. Without an activity it does
     * nothing.
     */
    public void onPositiveButtonClicked() {
        FragmentActivity activity = this.getActivity();
        if (null != activity) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, 2012);
        }
    }


}
