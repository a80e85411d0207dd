/*
 * Fixes the target file and the download route in the constructor; start then either queues an
 * http(s) request with the system download service or decodes a data URL into the file straight
 * away. For queued downloads the caller has to register completionReceiver before the broadcast
 * arrives. The receiver matches the download id, unregisters itself and reads the final status and
 * path. Both routes end in report.
 */
package helpers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.prisavik.ucang.wrapper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves a file that the page names into the public Downloads folder, or Pictures when it goes to
 * the gallery, under base/name. http(s) URLs go through the system DownloadManager, whose
 * completion broadcast completionReceiver takes (receiverNeeded); data URLs are written at once.
 * The page then gets tmts.onDownloadComplete(id, ok, path).
 */
public class FileDownload {

    /**
     * True only for URLs starting with exactly "http:" or "https:"; the check is case-sensitive,
     * so "HTTP:" takes the data-URL route and fails there.
     */
    public final boolean receiverNeeded;
    public final BroadcastReceiver completionReceiver;

    private final wrapper activity;
    private final int id;
    private final String url;
    private final File file;
    private final boolean overWrite;
    private final boolean saveToGallery;
    private final String appName;
    private final boolean notify;
    /**
     * Stays -1 until enqueue returns; the receiver reads extras with default -2, so a broadcast
     * without an id never matches an unset download.
     */
    private long downloadId = -1;

    /**
     * @param base folder under Downloads or Pictures, may be empty
     * @param appName shown as the download's description
     * @param notify whether the system shows the download's notification when it is done
     */
    public FileDownload(wrapper activity, int id, String url, String base, String name, boolean overWrite,
                        boolean saveToGallery, String appName, boolean notify) {
        this.activity = activity;
        this.id = id;
        this.url = url;
        this.overWrite = overWrite;
        this.saveToGallery = saveToGallery;
        this.appName = appName;
        this.notify = notify;
        File dir = Environment.getExternalStoragePublicDirectory(
                saveToGallery ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS);
        // Example: base "docs" and name "a.pdf" give Downloads/docs/a.pdf; a null or empty base
        // puts the file directly in Downloads or Pictures.
        this.file = new File(base == null || base.isEmpty() ? dir : new File(dir, base), name);
        this.receiverNeeded = url.startsWith("http:") || url.startsWith("https:");
        this.completionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Completions of other downloads are ignored and leave the receiver registered.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2) == downloadId) {
                    // Unregistering first means each download is reported at most once.
                    activity.unregisterReceiver(this);
                    onDownloadComplete();
                }
            }
        };
    }

    public void start() {
        // With overWrite false an existing file is kept; a data URL then is not written and the
        // page is told false.
        if (overWrite && file.exists()) {
            file.delete();
        }
        // The file is always built under a parent folder, so getParentFile is not null here.
        file.getParentFile().mkdirs();
        if (receiverNeeded) {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url))
                    .setTitle(file.getName())
                    .setDescription(appName)
                    .setNotificationVisibility(notify ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                            : DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(file));
            // enqueue returns at once; the outcome arrives later through completionReceiver.
            downloadId = activity.downloadManager.enqueue(request);
        } else {
            boolean ok = false;
            int comma = url.indexOf(',');
            // Needs the "data:" prefix and a comma after it; for "data:,hi" the comma is at 5.
            if (url.startsWith("data:") && comma > 0 && (overWrite || !file.exists())) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    String data = url.substring(comma + 1);
                    // A header ending ";base64" means Base64 bytes; otherwise the text is
                    // percent-decoded, so "data:,a%20b" writes "a b" in the default charset.
                    out.write(url.substring(0, comma).endsWith(";base64") ? Base64.decode(data, Base64.DEFAULT)
                            : Uri.decode(data).getBytes());
                    ok = true;
                } catch (Exception e) {
                    Log.w("prisavik", "FileDownload " + id + " failed: " + e);
                }
            }
            // The page gets its callback before start returns.
            report(ok, file.getPath());
        }
    }

    private void onDownloadComplete() {
        boolean ok = false;
        String path = file.getPath();
        // A null cursor is allowed, since try-with-resources skips closing null resources.
        try (Cursor cursor = activity.downloadManager.query(new DownloadManager.Query().setFilterById(downloadId))) {
            // With no row for the id, the result is false with the planned path.
            if (cursor != null && cursor.moveToFirst()) {
                ok = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                        == DownloadManager.STATUS_SUCCESSFUL;
                String local = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                if (local != null) {
                    // The download service's local URI wins over the planned path when present.
                    path = Uri.parse(local).getPath();
                }
            }
        }
        report(ok, path);
    }

    private void report(boolean ok, String path) {
        // Only successful gallery saves are scanned.
        if (ok && saveToGallery) {
            MediaScannerConnection.scanFile(activity, new String[]{path}, null, null);
        }
        // quote turns the path into a JS string literal; id 3, ok true and path /p give
        // tmts.onDownloadComplete(3,true,"/p").
        activity.postScript("if (window.tmts && tmts.onDownloadComplete) tmts.onDownloadComplete(" + id + "," + ok
                + "," + JSONObject.quote(path) + ");");
    }
}
