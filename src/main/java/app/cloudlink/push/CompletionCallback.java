package app.cloudlink.push;

/**
 * Callback to indicate completion
 */
interface CompletionCallback {
    public void onComplete();
}
