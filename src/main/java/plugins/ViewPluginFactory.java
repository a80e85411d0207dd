package plugins;

import android.content.Context;

import com.toumetis.plugin.ViewPlugin;

import org.json.JSONObject;

/**
 * Makes the view plug-in that the shell's video view shows, named by the page with
 * showNativeVideo, or built in by the shell.
 */
public interface ViewPluginFactory {

    /**
     * @param context the shell's Activity
     * @param windowWidth the window's width in pixels
     * @param host the video view that shows the plug-in
     * @param reuse the view plug-in shown before, which the factory may set up again, or null
     * @param config the page's settings
     * @return the view plug-in to show
     */
    ViewPlugin createView(Context context, int windowWidth, PluginHost host, ViewPlugin reuse, JSONObject config);
}
