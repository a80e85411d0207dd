package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A page of a binder file. Types: 0 whiteboard, 1 without pagination, 10 photo, 20 note,
 * 30 video, 40 audio, 60 web link, 70 clip, 90 location.
 */
public class BinderPage extends EntityBase {
    public int getType() {
        return getPropertyIntValue("type");
    }

    public String getUrl() {
        return getProperty("url");
    }

    public String getBinderId() {
        return mObjectId;
    }

    /**
     * The address of a location page (type 90).
     */
    public String getGeoLocationAddress() {
        return getProperty("geo_address");
    }

    public long getCreatedTime() {
        return getPropertyLongValue("created_time");
    }

    public int getCommentCount() {
        return getPropertyIntValue("comment_count");
    }

    public boolean hasOriginalImage() {
        return getPropertyBoolValue("has_original_image");
    }

    /**
     * Changes whenever the page's thumbnail changes.
     */
    public long getThumbnailSequence() {
        return getPropertyLongValue("thumbnail_sequence");
    }

    /**
     * Downloads the page's thumbnail and hands over its local path.
     */
    public void downloadThumbnailPath(OnDownloadListener listener) {
        getPropertyValueAsync("thumbnail_path", UUID.randomUUID().toString(), new DownloadAdapter("thumbnail_path", listener));
    }

    /**
     * Downloads the page's image at its original size and hands over its local path.
     */
    public void downloadOriginalPath(OnDownloadListener listener) {
        getPropertyValueAsync("original_path", UUID.randomUUID().toString(), new DownloadAdapter("original_path", listener));
    }

    /**
     * The comments placed at positions of the page.
     */
    public List<BinderPositionComment> getPositionComments() {
        List<BinderPositionComment> comments = new ArrayList<>();
        List<String> ids = getPropertyStringArrayValue("position_comments");
        if (ids != null) {
            for (String id : ids) {
                BinderPositionComment comment = new BinderPositionComment();
                comment.setObjectId(mObjectId);
                comment.setId(id);
                comments.add(comment);
            }
        }
        return comments;
    }

    /** The elements drawn on the page, in drawing order. */
    public List<BinderPageElement> getElements() {
        List<BinderPageElement> elements = new ArrayList<>();
        List<String> ids = getPropertyStringArrayValue("elements");
        if (ids != null) {
            for (String id : ids) {
                BinderPageElement element = new BinderPageElement();
                element.setObjectId(mObjectId);
                element.setId(id);
                elements.add(element);
            }
        }
        return elements;
    }

    public BinderFile getFile() {
        String id = getProperty("file");
        if (id == null || id.isEmpty()) {
            return null;
        }
        BinderFile file = new BinderFile();
        file.setObjectId(mObjectId);
        file.setId(id);
        return file;
    }

    /**
     * The page's file when it is a file sent for signing, else null.
     */
    public SignatureFile getSignatureFile() {
        BinderFile file = getFile();
        if (file == null || !getPropertyBoolValue("is_signature_page")) {
            return null;
        }
        return file.toSignatureFile();
    }
}
