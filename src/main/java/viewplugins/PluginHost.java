package viewplugins;

/**
 * The shell as the plug-ins see it: it runs script in the main page.
 */
public interface PluginHost {

    /** Runs the script in the main WebView, on the UI thread. */
    void postScript(String script);

    /** The plug-ins' name for {@link #postScript}. */
    default void evaluate(String js) {
        postScript(js);
    }
}
