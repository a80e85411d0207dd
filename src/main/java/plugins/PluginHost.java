package plugins;

/**
 * The host of one view plug-in: the shell's video view, which tells the page what the plug-in
 * reports.
 */
public interface PluginHost {

    /** @return the page's id of the view that the plug-in fills */
    int getId();

    /**
     * Passes an event of the plug-in to the page.
     *
     * @param flag passed on to the page as it is
     * @param code 0 completion, 1 error or missing url, 2 bad parameters
     * @param args the event's details
     */
    void report(boolean flag, int code, Object... args);
}
