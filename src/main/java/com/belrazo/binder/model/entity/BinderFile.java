package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A file of a binder (object id: the binder) with its pages.
 */
public class BinderFile extends EntityBase {
    public String getName() {
        return getProperty("name");
    }

    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    /**
     * 10 while the file uploads or converts, 30 when done, 40 on failure.
     */
    public int getConvertStatus() {
        return getPropertyIntValue("convert_status");
    }

    public boolean isResourceConverting() {
        return getConvertStatus() == 10;
    }

    /**
     * Percent of the upload and conversion done.
     */
    public long getTotalProgress() {
        return getPropertyLongValue("total_progress");
    }

    /**
     * Whether the server holds the file (not only a local upload in progress).
     */
    public boolean isServerFile() {
        return getPropertyBoolValue("is_sync_to_server");
    }

    /**
     * Whether the file is a PDF that opens only with its password.
     */
    public boolean isPasswordProtected() {
        return getPropertyBoolValue("is_password_protected");
    }

    public List<BinderPage> getPages() {
        List<BinderPage> pages = new ArrayList<>();
        List<String> ids = getPropertyStringArrayValue("pages");
        if (ids != null) {
            for (String id : ids) {
                BinderPage page = new BinderPage();
                page.setObjectId(mObjectId);
                page.setId(id);
                pages.add(page);
            }
        }
        return pages;
    }

    public BinderPage getFirstPage() {
        List<BinderPage> pages = getPages();
        return pages.isEmpty() ? null : pages.get(0);
    }

    public int getPageCount() {
        List<String> ids = getPropertyStringArrayValue("pages");
        return ids == null ? 0 : ids.size();
    }

    /**
     * The file as it was uploaded; the file's pages are rendered from it.
     */
    public BinderResource getOriginalResource() {
        String id = getProperty("original_resource");
        if (id == null || id.isEmpty()) {
            return null;
        }
        BinderResource resource = new BinderResource();
        resource.setObjectId(mObjectId);
        resource.setId(id);
        return resource;
    }

    /**
     * The same file, seen as a file to sign.
     */
    public SignatureFile toSignatureFile() {
        SignatureFile file = new SignatureFile();
        file.setObjectId(mObjectId);
        file.setId(mId);
        return file;
    }
}
