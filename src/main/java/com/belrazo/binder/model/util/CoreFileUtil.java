package com.belrazo.binder.model.util;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.SignatureFile;

import lib.common.util.io.FileNameUtil;

/**
 * File name helpers of the model.
 */
public class CoreFileUtil {
    /**
     * The name without its extension ("a.b.pdf" gives "a.b"); a name without one is returned as
     * it is.
     */
    public static String getFileNameNoExtend(String name) {
        if (name == null) {
            return null;
        }
        String ext = FileNameUtil.getExtension(name);
        return ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
    }

    /**
     * The extension of the file's name, lower case; "" when it has none.
     */
    public static String getFileExtension(BinderFile file) {
        String ext = file == null ? null : FileNameUtil.getExtension(file.getName());
        return ext == null ? "" : ext.toLowerCase();
    }

    /**
     * A file sent for signing is a PDF, whatever its name says.
     */
    public static String getSignFileExtension(SignatureFile file) {
        return "pdf";
    }
}
