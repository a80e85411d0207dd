package app.cloudlink.push;

/**
 * Callback delivering a result
 */
interface ResultCallback {
    public void onResult(String result);
}
