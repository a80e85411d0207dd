package com.belrazo.sdk.chat.controller;

import android.view.View;

import java.util.List;

/**
 * What a binder's screens offer: sharing and downloading files, and extra "add file" entries
 * of the host.
 */
public class ChatConfig {
    /** An entry of the host in the "add file" list: its label, icon and click handler. */
    public static class AddFileEntry {
        private final int labelStringRes;
        private final int iconDrawableRes;
        private final View.OnClickListener onClickListener;

        public AddFileEntry(int labelStringRes, int iconDrawableRes, View.OnClickListener onClickListener) {
            this.labelStringRes = labelStringRes;
            this.iconDrawableRes = iconDrawableRes;
            this.onClickListener = onClickListener;
        }

        public int getLabelStringRes() {
            return labelStringRes;
        }

        public int getIconDrawableRes() {
            return iconDrawableRes;
        }

        public View.OnClickListener getOnClickListener() {
            return onClickListener;
        }
    }

    private boolean shareFileEnabled = true;
    private boolean downloadEnabled = true;
    private List<AddFileEntry> extraAddFileEntries;

    public boolean isShareFileEnabled() {
        return shareFileEnabled;
    }

    public void setShareFileEnabled(boolean enabled) {
        shareFileEnabled = enabled;
    }

    public boolean isDownloadEnabled() {
        return downloadEnabled;
    }

    public void setDownloadEnabled(boolean enabled) {
        downloadEnabled = enabled;
    }

    public List<AddFileEntry> getExtraAddFileEntries() {
        return extraAddFileEntries;
    }

    public void setExtraAddFileEntries(List<AddFileEntry> entries) {
        extraAddFileEntries = entries;
    }

    private int annotationToolsConfig;
    private boolean annotationEnabled = true;
    private boolean eSignEnabled = true;
    private boolean positionCommentEnabled = true;
    private int fileDeleteExpireTime = -1;

    /** The annotation tools offered: bits of PageDetailActionPanel.TOOL_*, 0 for all. */
    public int getAnnotationToolsConfig() {
        return annotationToolsConfig;
    }

    public void setAnnotationToolsConfig(int config) {
        annotationToolsConfig = config;
    }

    public boolean isAnnotationEnabled() {
        return annotationEnabled;
    }

    public void setAnnotationEnabled(boolean enabled) {
        annotationEnabled = enabled;
    }

    public boolean isESignEnabled() {
        return eSignEnabled;
    }

    public void setESignEnabled(boolean enabled) {
        eSignEnabled = enabled;
    }

    public boolean isPositionCommentEnabled() {
        return positionCommentEnabled;
    }

    public void setPositionCommentEnabled(boolean enabled) {
        positionCommentEnabled = enabled;
    }

    /** How long (ms) after it was added a file may still be deleted; -1 or less: always. */
    public int getFileDeleteExpireTime() {
        return fileDeleteExpireTime;
    }

    public void setFileDeleteExpireTime(int millis) {
        fileDeleteExpireTime = millis;
    }
}
