package com.belrazo.binder.ui.importer;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.R;

import java.util.Map;

/**
 * The entries of the "add file" list and the checks that decide which are offered. Ids:
 * 0 recent photos, 10 files, 20 photo library (then 300 photo, 310 video), 30 camera (then
 * 320 take photo, 330 take video), 40 whiteboard, 50 location, 60 note, 100-130 cloud storages,
 * 500 more.
 */
public final class AddFileManager {
    public static final int RECENT = 0;
    public static final int FILES = 10;
    public static final int GALLERY = 20;
    public static final int CAMERA = 30;
    public static final int WHITEBOARD = 40;
    public static final int LOCATION = 50;
    public static final int NOTE = 60;
    public static final int DROPBOX = 100;
    public static final int GOOGLE_DRIVE = 110;
    public static final int BOX = 120;
    public static final int ONE_DRIVE = 130;
    public static final int MORE = 500;

    private AddFileManager() {
    }

    public static boolean isCloudStorageEntry(int id) {
        return id >= DROPBOX && id < MORE;
    }

    /**
     * Where the list is shown: a meet ("MEET") offers files, the photo library, the camera and
     * cloud storages; the files tab ("FILES") all but the recent photos; anywhere else all.
     */
    public static class AddFileRequestFilter {
        private final String requestFrom;

        public AddFileRequestFilter(String requestFrom) {
            this.requestFrom = requestFrom;
        }

        public boolean isAllowed(int id) {
            if (TextUtils.equals(requestFrom, "MEET")) {
                return id == FILES || id == GALLERY || id == CAMERA || isCloudStorageEntry(id);
            }
            return !TextUtils.equals(requestFrom, "FILES") || id != RECENT;
        }
    }

    /**
     * The org's tags: "Show_Add_File" "0" takes every entry away, "Show_Cloud_Storage" "0" the
     * cloud storages. No tags allow everything.
     */
    public static class OrgConfig {
        private final Map<String, Object> tags;

        public OrgConfig(Map<String, Object> tags) {
            this.tags = tags;
        }

        private boolean off(String tag) {
            return tags != null && "0".equals(String.valueOf(tags.get(tag)));
        }

        public boolean isAllowed(int id) {
            return !off("Show_Add_File") && !(isCloudStorageEntry(id) && off("Show_Cloud_Storage"));
        }
    }

    /**
     * The entries the user switched on or off, kept in the preferences under "ids-v2" as
     * "id:1,id:0,..." (RepositoriesFragment.entries2String). Entries not listed are on, except
     * the cloud storages, which are off until switched on.
     */
    public static class UserConfig {
        /** The entries of the list after "recent", in their order, by the name they are saved under. */
        public static final SparseArray<String> SAVE_ID_MAP = new SparseArray<>();

        static {
            SAVE_ID_MAP.put(FILES, "files");
            SAVE_ID_MAP.put(GALLERY, "gallery");
            SAVE_ID_MAP.put(CAMERA, "camera");
            SAVE_ID_MAP.put(WHITEBOARD, "whiteboard");
            SAVE_ID_MAP.put(LOCATION, "location");
            SAVE_ID_MAP.put(NOTE, "note");
            SAVE_ID_MAP.put(DROPBOX, "dropbox");
            SAVE_ID_MAP.put(GOOGLE_DRIVE, "google_drive");
            SAVE_ID_MAP.put(BOX, "box");
            SAVE_ID_MAP.put(ONE_DRIVE, "one_drive");
        }

        /** Malformed items are skipped. */
        public static SparseBooleanArray read(SharedPreferences preferences) {
            SparseBooleanArray config = new SparseBooleanArray();
            String saved = preferences.getString("ids-v2", "");
            for (String item : saved.split(",")) {
                String[] parts = item.trim().split(":");
                if (parts.length == 2) {
                    try {
                        config.put(Integer.parseInt(parts[0]), "1".equals(parts[1]));
                    } catch (NumberFormatException e) {
                        // skipped
                    }
                }
            }
            return config;
        }

        public static boolean isUserEnabled(int id, SparseBooleanArray config) {
            return config.get(id, !isCloudStorageEntry(id));
        }
    }

    /** The camera needs a camera on the device, the location a location provider. */
    public static class AddFileCapabilityChecker {
        public static boolean isAllowed(int id) {
            PackageManager pm = ApplicationDelegate.getContext().getPackageManager();
            if (id == CAMERA) {
                return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            }
            if (id == LOCATION) {
                return pm.hasSystemFeature(PackageManager.FEATURE_LOCATION);
            }
            return true;
        }
    }

    /** Only the known entries. */
    public static class AddFileTypeChecker {
        public static boolean isAllowed(int id) {
            return id == RECENT || id == MORE || isSaved(id);
        }

        private static boolean isSaved(int id) {
            return UserConfig.SAVE_ID_MAP.indexOfKey(id) >= 0;
        }
    }

    /** Nothing can be added to a binder the user may only read. */
    public static class AddFileBinderChecker {
        public static boolean isAllowed(BinderObject binder, int id) {
            return binder == null || binder.canWrite();
        }
    }

    /** The icon and label of each entry. */
    public static class UIConfig {
        public static int getIconResId(int id) {
            switch (id) {
                case RECENT:
                case GALLERY:
                    return R.drawable.ic_add_file_photo;
                case CAMERA:
                    return R.drawable.ic_add_file_camera;
                case WHITEBOARD:
                case NOTE:
                    return R.drawable.ic_add_file_note;
                case LOCATION:
                    return R.drawable.ic_add_file_location;
                case MORE:
                    return R.drawable.ic_add_file_more;
                default:
                    return isCloudStorageEntry(id) ? R.drawable.ic_add_file_cloud : R.drawable.ic_add_file_files;
            }
        }

        public static int getLabelResId(int id) {
            switch (id) {
                case RECENT:
                    return R.string.Recent_Photos;
                case FILES:
                    return R.string.Files;
                case GALLERY:
                    return R.string.Photo_Library;
                case CAMERA:
                    return R.string.Camera;
                case WHITEBOARD:
                    return R.string.Whiteboard;
                case LOCATION:
                    return R.string.Location;
                case NOTE:
                    return R.string.Note;
                case DROPBOX:
                    return R.string.Dropbox;
                case GOOGLE_DRIVE:
                    return R.string.Google_Drive;
                case BOX:
                    return R.string.Box;
                case ONE_DRIVE:
                    return R.string.OneDrive;
                default:
                    return R.string.More;
            }
        }
    }
}
