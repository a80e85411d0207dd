package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.interactor.UserCapInteractorImpl;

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
}
