package com.belrazo.isdk.core;

/**
 * Host hook through which the core opens a resource it was given by id, such as a content Uri.
 */
public interface FileDescriptorParser {
    String parse(String resourceId);
}
