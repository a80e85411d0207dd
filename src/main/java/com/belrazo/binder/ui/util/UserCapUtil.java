package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.R;

import java.io.File;
import java.util.List;

/**
 * The limits of the signed-in user's plan.
 */
public final class UserCapUtil {
    private UserCapUtil() {
    }

    /** The largest file the user may upload, in bytes; 0 when the caps are not known. */
    public static long getClientFileSizeMax() {
        Object max = UserCapInteractorImpl.getInstance().getUserCap().get("client_max_upload_file_size");
        return max instanceof Number ? ((Number) max).longValue() : 0;
    }

    /**
     * Whether a file of that size is over the limit; the host then hears of it. An unknown limit
     * (0) lets every file through.
     */
    public static boolean checkFileSize(long size) {
        long max = getClientFileSizeMax();
        if (max > 0 && size > max) {
            MXUICustomizer.UserActionExceededCallback callback = MXUICustomizer.getUserActionExceededCallback();
            if (callback != null) {
                callback.onSizeOfFileExceeded(ApplicationDelegate.getString(R.string.We_dont_accept_files_larger_than,
                        AndroidUtils.getFormatSize(max)), max);
            }
            return true;
        }
        return false;
    }

    public static boolean checkFileSize(String path) {
        return checkFileSize(new File(path).length());
    }

    /** True when any of the files is over the limit. */
    public static boolean checkFileSize(List<String> paths) {
        for (String path : paths) {
            if (checkFileSize(path)) {
                return true;
            }
        }
        return false;
    }

    public static boolean checkFilesSize(List<FileInfo> files) {
        for (FileInfo file : files) {
            if (checkFileSize(MXFileUtil.getSize(file))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Error 170 of an invite or upload means the account's storage is full; the host hears of
     * it. Whether the code was that one.
     */
    public static boolean checkBinderLimitationErrorCode(int errorCode) {
        if (errorCode == 170 && MXUICustomizer.getUserActionExceededCallback() != null) {
            MXUICustomizer.getUserActionExceededCallback().onStorageExceeded();
        }
        return errorCode == 170;
    }
}
