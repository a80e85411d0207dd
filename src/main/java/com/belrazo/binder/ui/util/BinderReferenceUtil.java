package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

/**
 * The file a to-do's reference points at.
 */
public final class BinderReferenceUtil {
    private BinderReferenceUtil() {
    }

    /** The name of the first file or page referred to; "" for none. */
    public static String getFileName(BinderReference reference) {
        List<EntityBase> files = reference == null ? null : reference.getFiles();
        return files == null || files.isEmpty() ? "" : BinderFileUtil.getFileName(files.get(0));
    }
}
