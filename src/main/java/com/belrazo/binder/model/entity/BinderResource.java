/*
 * Wraps a stored resource. Most getters read cached properties, while getFile and getCreator build
 * and cache child entities from id properties. The two download methods ask for a path property
 * asynchronously through DownloadAdapter. One downloadToken guards both methods, so only one
 * download of either kind is in flight at a time: the token is set before the request and cleared
 * once the response reports the request done.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.isdk.protocol.JsonResponse;

import lib.common.util.io.FileNameUtil;
import lib.common.util.text.TextUtil;

import java.util.UUID;

public class BinderResource extends EntityBase {
    /**
     * This field is non-empty while a download request is pending, and it is shared by download
     * and downloadWithAnnotation.
     */
    private String downloadToken;
    private BinderFile file;
    private UserObject creator;

    public void download(final OnDownloadListener downloadListener) {
        // While a token is set, this call returns without sending a request and without notifying
        // the listener.
        if (TextUtil.isEmpty(downloadToken)) {
            downloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("content_path", downloadToken, new DownloadAdapter("content_path", downloadListener) {
                @Override
                public void onResponse(JsonResponse response, String error) {
                    // DownloadAdapter handles the response first. The token is released only when
                    // the response reports the request done, so any earlier responses keep the
                    // guard in place.
                    super.onResponse(response, error);
                    if (response.isRequestDone()) {
                        downloadToken = null;
                    }
                }
            });
        }
    }

    public void downloadWithAnnotation(final EntityBase.OnDownloadListener dl) {
        if (TextUtil.isEmpty(downloadToken)) {
            downloadToken = UUID.randomUUID().toString();
            super.getPropertyValueAsync("resource_with_annotation_path", downloadToken, new DownloadAdapter("resource_with_annotation_path", dl) {
                @Override
                public void onResponse(JsonResponse response, String error) {
                    super.onResponse(response, error);
                    if (response.isRequestDone()) {
                        downloadToken = null;
                    }
                }
            });
        }
    }

    public long getContentLength() {
        return super.getPropertyLongValue("content_length");
    }

    public String getContentType() {
        return super.getProperty("content_type");
    }

    public UserObject getCreator() {
        String resourceId = super.getProperty("resource");
        if (!TextUtil.isEmpty(resourceId)) {
            // The cached UserObject is reused while the resource property id stays the same,
            // rebuilt when the id differs, and cleared when the id is empty.
            if (creator == null || !TextUtil.equals(creator.getId(), resourceId)) {
                creator = new UserObject(mObjectId, resourceId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public BinderFile getFile() {
        String fileId = super.getProperty("resource_file");
        if (!TextUtil.isEmpty(fileId)) {
            // The cached BinderFile is rebuilt only when resource_file names a different id, so
            // repeated calls return the same instance; an empty id sets it to null.
            if (file == null || !TextUtil.equals(file.getId(), fileId)) {
                file = new BinderFile();
                file.setId(fileId);
                file.setObjectId(mObjectId);
            }
        } else {
            file = null;
        }
        return file;
    }

    public String getName() {
        // The linked file's name is preferred, and only when there is no resource_file id does the
        // method fall back to this resource's own name property.
        if (getFile() != null)
        {
            return getFile().getName();
        } else {
            return super.getProperty("name");
        }
    }

    public String getNameWithExt() {
        String name = getName();
        // When the display name has no extension, the extension is borrowed from the original
        // name: a name of Report with an original of report.pdf gives Report.pdf. If neither name
        // has an extension, the name is returned unchanged.
        if (TextUtil.isEmpty(FileNameUtil.getExtension(name))) {
            String originalName = getOriginalName();
            String ext = FileNameUtil.getExtension(originalName);
            if (TextUtil.isNotEmpty(ext))
                name = String.format("%s.%s", name, ext);

        }
        return name;
    }

    public String getOriginalName() {
        return super.getProperty("name");
    }

    public String getPath() {
        return super.getProperty("content_path");
    }

    public long getSequence() {
        return super.getPropertyLongValue("sequence");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public int getType() {
        return super.getPropertyIntValue("type");
    }

    public String getUrl() {
        return super.getProperty("url");
    }

    public String getWithAnnotationPath() {
        return super.getProperty("resource_with_annotation_path");
    }

    public boolean isDeleted() {
        return super.getPropertyBoolValue("is_deleted");
    }

    public boolean isSyncToServer() {
        return super.getPropertyBoolValue("is_sync_to_server");
    }
}
