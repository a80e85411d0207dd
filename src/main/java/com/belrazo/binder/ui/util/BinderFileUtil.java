package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.util.CoreFileUtil;
import com.belrazo.binder.ui.files.PageElementsDataProvider;

import org.apache.commons.io.FilenameUtils;

import java.util.List;

public class BinderFileUtil {
    /**
     * Matching ignores case because the extension is lowercased first. A null or empty name gives
     * false.
     */
    private static boolean isVCFFileName(String fileName) {
        boolean result = false;
        String fileExtension = null;
        if (fileName != null) {
            if (!TextUtils.isEmpty(fileName)) {
                fileExtension = MimeUtil.getExtension(fileName).toLowerCase();
            }
            result = fileExtension != null && MimeUtil.isVCFFile(fileExtension);
        }
        return result;
    }

    /**
     * Never returns null. A missing or empty name gives "", and any other name is returned as
     * passed through d_2.c.
     */
    public static String getFileBaseName(EntityBase obj) {
        String name = getFileName(obj);
        if (!TextUtils.isEmpty(name)) {
            name = FilenameUtils.getBaseName(name);
        } else {
            name = "";
        }
        return name;
    }

    /**
     * Lookup order is the page name for pages, then the folder name, then the file's own name,
     * then its first page's name. A null or unhandled entity gives "".
     */
    public static String getFileName(EntityBase obj) {
        if (obj == null)
            return "";
        if (obj instanceof BinderPage)
            return BinderPageUtil.getPageName((BinderPage) obj);
        if (obj instanceof BinderFolder) {
            return ((BinderFolder)obj).getName();
        }
        if (obj instanceof BinderFile){
            BinderFile binderFile = (BinderFile) obj;
            String fileName = binderFile.getName();
            if (!TextUtils.isEmpty(fileName)){
                return fileName;
            }
            BinderPage page = binderFile.getFirstPage();
            if (page != null){
                return BinderPageUtil.getPageName(page);
            }
        }
        return "";
    }

    /**
     * Used only when CoreFileUtil finds no extension. Signature files try their sign-file
     * extension first, and the first page's default name is the last resort. A null file returns
     * CoreFileUtil's result unchanged.
     */
    public static String getFileType(BinderFile file) {
        String extension = CoreFileUtil.getFileExtension(file);
        if (TextUtils.isEmpty(extension) && file != null) {
            if (file instanceof SignatureFile) {
                extension = CoreFileUtil.getSignFileExtension((SignatureFile) file);
            }
            if (TextUtils.isEmpty(extension)) {
                BinderPage firstPage = file.getFirstPage();
                extension = BinderPageUtil.getDefaultFileName(firstPage);
            }
        }
        return extension;
    }

    /**
     * Unlike getFileType there is no signature-file step, so an empty extension goes straight to
     * the first page's sort type.
     */
    public static String getSortFileType(BinderFile file) {
        String extension = CoreFileUtil.getFileExtension(file);
        if (TextUtils.isEmpty(extension) && file != null) {
            BinderPage firstPage = file.getFirstPage();
            extension = BinderPageUtil.getSortFileType(firstPage);
        }
        return extension;
    }

    /**
     * check if a file has annotations.
     *
     * @return true : if at least one page in this file has elements
     * false : if no page has elements
     */
    public static boolean hasAnnotations(PageElementsDataProvider provider, BinderFile file) {
        // Returns false for a null provider, file or page list. It stops at the first page that
        // has any elements.
        if (provider != null && file != null) {
            List<BinderPage> pages = file.getPages();
            if (pages != null) {
                for (BinderPage page : pages) {
                    if (provider.getPageElements(page).size() > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Check if the file is vCard:
     * 1. file name is a card file.
     *
     * @return true: if is vCard; false: not vCard
     */
    public static boolean isVCFFile(BinderFile file) {
        return isVCFFile(file.getOriginalResource());
    }

    /**
     * Check if the original name of the resource is a vCard file.
     */
    public static boolean isVCFFile(BinderResource resource) {
        // A null resource gives false. Only the resource's original name is checked, not the
        // file's current name.
        boolean result = false;
        if (resource != null) {
            result = isVCFFileName(resource.getOriginalName());
        }
        return result;
    }
}
