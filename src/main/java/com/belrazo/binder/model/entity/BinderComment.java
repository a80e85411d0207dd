package com.belrazo.binder.model.entity;

/**
 * A message in a binder (text, rich text, or a voice message with its media). A comment built
 * locally before the server has it (offline) keeps its media, times and path here.
 */
public class BinderComment extends EntityBase {
    private boolean offline;
    private boolean hasMedia;
    private long createdTime;
    private long updatedTime;
    private String resourcePath;

    public BinderComment() {
    }

    public BinderComment(boolean offline) {
        this.offline = offline;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setIsOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean hasMedia() {
        return offline ? hasMedia : getPropertyBoolValue("has_media");
    }

    public void setHasMedia(boolean hasMedia) {
        this.hasMedia = hasMedia;
    }

    public long getCreatedTime() {
        return offline ? createdTime : getPropertyLongValue("created_time");
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public long getUpdatedTime() {
        return offline ? updatedTime : getPropertyLongValue("updated_time");
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    /**
     * The local path of a voice message's recording.
     */
    public String getResourcePath() {
        return offline ? resourcePath : getProperty("resource_path");
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    /**
     * The length of a voice message, in milliseconds.
     */
    public long getMediaDuration() {
        return getPropertyLongValue("duration");
    }

    public String getText() {
        return getProperty("text");
    }

    public String getRichText() {
        return getProperty("rich_text");
    }

    public String getCustomInfo() {
        return getProperty("custom_info");
    }

    public boolean isDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    public BinderMember getCreator() {
        String creator = getProperty("creator");
        return creator == null || creator.isEmpty() ? null : new BinderMember(mObjectId, creator);
    }
}
