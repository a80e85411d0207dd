package com.prisavik.portablesoftphonepackage.media.video;

/**
 * Base abstract class for video related classes.
 */
public abstract class VideoBase {
}
