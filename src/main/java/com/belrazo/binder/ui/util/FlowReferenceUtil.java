package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.FlowReference;

/**
 * The file a flow's reference points at.
 */
public final class FlowReferenceUtil {
    private FlowReferenceUtil() {
    }

    /** The name of what the reference names, as BinderFileUtil gives it. */
    public static String getFileName(FlowReference reference) {
        return BinderFileUtil.getFileName(reference);
    }
}
