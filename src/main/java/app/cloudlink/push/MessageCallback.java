package app.cloudlink.push;

/**
 * Callback delivering a message
 */
interface MessageCallback {
    public void onMessage(String message);
}
