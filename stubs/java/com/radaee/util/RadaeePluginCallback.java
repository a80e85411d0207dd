/*
 * Stand-in for the Radaee PDF renderer's plug-in callback hub (com.radaee.util, a vendor
 * library, not to be had here). The real one forwards the reader's life cycle to a listener of
 * the host; no host sets one here, so each call only records the reader's state.
 */
package com.radaee.util;

public class RadaeePluginCallback {
    private static final RadaeePluginCallback INSTANCE = new RadaeePluginCallback();

    private boolean shown;

    public static RadaeePluginCallback getInstance() {
        return INSTANCE;
    }

    public void willShowReader() {
    }

    public void didShowReader() {
        shown = true;
    }

    public void willCloseReader() {
    }

    public void didCloseReader() {
        shown = false;
    }
}
