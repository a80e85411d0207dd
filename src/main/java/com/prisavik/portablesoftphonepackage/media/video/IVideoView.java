package com.prisavik.portablesoftphonepackage.media.video;

/**
 * Interface for basic video view methods that are used. Needed so we can have different types of views
 * for the video UI.
 *
 */
public interface IVideoView {
    /**
     * Basic function to set the View's size.
     * @param width new width
     * @param height new height
     */
    void setViewSize(int width, int height);
}
