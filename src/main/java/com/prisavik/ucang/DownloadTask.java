/*
 * Downloads each image on a new thread and registers the task in a static map keyed by the page's
 * id, so starting another download under the same id cancels the older one. run() reads the whole
 * body, removes the task from the map, then delivers the result either to the listener or as a
 * callback script posted to the owning wrapper. Once cancel() has set its flag, a run() that has
 * not yet passed the flag check delivers nothing, and getCallbackScript() returns null.
 */
package com.prisavik.ucang;

import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches one image on its own thread, known by the page's id until it ends. With a listener the
 * whole body goes to the listener; without one the shell evaluates getCallbackScript, which hands
 * the page tmts.onImageData(id, ok, dataUrl).
 */
public class DownloadTask implements Runnable {

    /** Gets the body of a finished download. */
    public interface Listener {
        void onDataReceived(DownloadTask download, byte[] buffer, int offset, int count);
    }

    private static final Map<Integer, DownloadTask> running = new HashMap<>();

    private final wrapper owner;
    private final int id;
    private final String url;
    private final String auth;
    private final Listener listener;
    private volatile boolean cancelled;
    private volatile URLConnection connection;
    private String callbackScript;

    /**
     * Starts the download; one started earlier under the same id is cancelled.
     *
     * @param auth the Authorization header, or empty for none
     */
    DownloadTask(wrapper owner, int id, String url, String auth, Listener listener) {
        this.owner = owner;
        this.id = id;
        this.url = url;
        this.auth = auth;
        this.listener = listener;
        DownloadTask previous;
        // The map entry is replaced before the old task is cancelled, so the old task's finish()
        // sees a different entry and leaves the new one in place.
        synchronized (running) {
            previous = running.put(id, this);
        }
        if (previous != null) {
            previous.cancel();
        }
        new Thread(this, "DownloadTask-" + id).start();
    }

    public static void cancelDownload(int id) {
        DownloadTask task;
        synchronized (running) {
            task = running.get(id);
        }
        if (task != null) {
            task.cancel();
        }
    }

    public static void clearDownloads() {
        // Copies the tasks under the lock and cancels them outside it, because each cancel()
        // removes its entry through finish(), which would change the map during iteration.
        ArrayList<DownloadTask> tasks;
        synchronized (running) {
            tasks = new ArrayList<>(running.values());
        }
        for (DownloadTask task : tasks) {
            task.cancel();
        }
    }

    public static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.DEFAULT);
    }

    /** Stops the transfer; nothing is reported afterwards. */
    public void cancel() {
        // The flag is set before disconnecting, so when the disconnect breaks a blocked read and
        // run() ends up in its catch, run() still returns at its cancelled check without reporting
        // a failure.
        cancelled = true;
        URLConnection c = connection;
        if (c instanceof HttpURLConnection) {
            ((HttpURLConnection) c).disconnect();
        }
        finish();
    }

    /** @return the script that hands the page the result, or null once cancelled */
    public String getCallbackScript() {
        // Also null until run() has built the script.
        return cancelled ? null : callbackScript;
    }

    @Override
    public void run() {
        byte[] body = null;
        String type = null;
        try {
            URLConnection c = connection = new URL(url).openConnection();
            if (auth != null && auth.length() > 0) {
                c.setRequestProperty("Authorization", auth);
            }
            // getResponseCode() sends the request. Any status outside 200–299 (e.g. 404, where 404
            // / 100 = 4) becomes an exception, leaving body and type null.
            if (c instanceof HttpURLConnection && ((HttpURLConnection) c).getResponseCode() / 100 != 2) {
                throw new java.io.IOException("HTTP " + ((HttpURLConnection) c).getResponseCode());
            }
            type = c.getContentType();
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !cancelled; ) {
                    out.write(buffer, 0, n);
                }
                // After a cancel mid-read this holds partial data, which the cancelled check below
                // discards.
                body = out.toByteArray();
            }
        } catch (Exception e) {
            // Every failure leaves body null. A listener then hears nothing, and the page gets
            // ok=false with an empty data URL.
            Log.w("prisavik", "DownloadTask " + id + " failed: " + e);
        }
        if (cancelled) {
            return;
        }
        // Removed before delivering, so from here cancelDownload with this id no longer reaches
        // this task.
        finish();
        if (listener != null) {
            if (body != null) {
                listener.onDataReceived(this, body, 0, body.length);
            }
        } else {
            // Example: type "image/png" gives "data:image/png;base64,…"; a missing content type
            // falls back to application/octet-stream.
            String dataUrl = body == null ? "" : "data:" + (type == null ? "application/octet-stream" : type)
                    + ";base64," + Base64.encodeToString(body, Base64.NO_WRAP);
            // JSONObject.quote makes the data URL a quoted, escaped script string. A failed
            // download with id 7 yields tmts.onImageData(7,false,""), and a page without that
            // function runs nothing.
            callbackScript = "if (window.tmts && tmts.onImageData) tmts.onImageData(" + id + "," + (body != null)
                    + "," + JSONObject.quote(dataUrl) + ");";
            // The script is set before the task is posted, so it is ready whenever the owner reads
            // it.
            owner.postDownloadTask(this);
        }
    }

    /**
     * The identity check keeps a replaced task from removing the entry of the task that replaced
     * it.
     */
    private void finish() {
        synchronized (running) {
            if (running.get(id) == this) {
                running.remove(id);
            }
        }
    }
}
