/*
 * Drives the `TmToolbar`, `TmProgress` and `TmSendFiles` bridges the way the page would, through
 * `Page.call`, and checks both the native views and the scripts sent back. Toolbar items are built
 * between `beginUpdate` and `endUpdate`, and progress runs through show, update and dismiss.
 * Uploads are set up with `start`, then headers and parts, then `send` or `sendRaw`. They go to a
 * `LocalServer` whose recorded requests let the tests check the exact multipart body, headers and
 * length.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** TmToolbar, TmProgress and TmSendFiles. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class ToolbarProgressUploadTest {

    @Test
    public void tabBar() {
        Page page = Page.start();
        page.call("TmToolbar", "beginUpdate");
        page.call("TmToolbar", "addItem", "Home", "", 0);
        page.call("TmToolbar", "addItem", "Chat", "", 0);
        page.call("TmToolbar", "endUpdate", "", 2);
        page.call("TmToolbar", "setMenu", false);
        page.call("TouMetis", "showBars", "l");
        TabBar bar = page.activity.tabBar;
        assertEquals(View.VISIBLE, bar.getVisibility());
        ViewGroup tabs = (ViewGroup) bar.bar;
        assertEquals(3, tabs.getChildCount());
        // Discards earlier output so the assertion after the click sees only the tab callback.
        page.sent();
        // Clicking the view with id 1001 reports index 1 to the page and marks that tab selected.
        page.activity.findViewById(1001).performClick();
        assertEquals("if (window.tmts && tmts.toolBar.func) tmts.toolBar.func(1);\n", page.sent());
        assertEquals(1, bar.selectedIndex);
        // Selection can also be moved from the page side; here it returns to index 0.
        page.call("TmToolbar", "setSelected", 0);
        assertEquals(0, bar.selectedIndex);
    }

    @Test
    public void progressDialogs() {
        Page page = Page.start();
        // A maximum of 100 gives a determinate dialog with a negative button, which is pressed
        // below to check the cancel callback.
        page.call("TmProgress", "show", "Sending", 100, "true");
        CancellableProgressDialog dialog = page.activity.progressDialog;
        assertFalse(dialog.isIndeterminate());
        assertEquals(100, dialog.getMax());
        page.call("TmProgress", "update", "Half", 50, 0);
        assertEquals(50, dialog.getProgress());
        // Clears earlier output so only the cancel callback script is compared.
        page.sent();
        dialog.getButton(ProgressDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("if (window.tmts && tmts.progress.cancelCallback) tmts.progress.cancelCallback();\n", page.sent());
        page.call("TmProgress", "dismiss");
        assertNull(page.activity.progressDialog);
        assertFalse(dialog.isShowing());

        // With `"loadapp:stopped"` as the third argument a spinner dialog appears instead, and
        // tapping its content view sets `appMode` to `"stopped"`.
        page.call("TmProgress", "show", "", 0, "loadapp:stopped");
        android.app.Dialog spinner = (android.app.Dialog) (Object) page.activity.spinnerDialog;
        assertTrue(spinner.isShowing());
        ((ViewGroup) spinner.getWindow().getDecorView().findViewById(android.R.id.content))
                .getChildAt(0).performClick();
        assertEquals("stopped", page.activity.appMode);
    }

    @Test
    public void multipartUpload() throws Exception {
        Page page = Page.start();
        File file = new File(page.activity.getFilesDir(), "f.txt");
        Files.write(file.toPath(), "file!".getBytes());
        // The server answers 201 with a JSON body, so the callback's status, content type and
        // escaped body can all be checked.
        try (LocalServer server = new LocalServer(201, "application/json", "{\"ok\":1}".getBytes())) {
            page.call("TmSendFiles", "start", server.url("/up"));
            page.call("TmSendFiles", "setHeader", "Authorization", "T");
            page.call("TmSendFiles", "addText", "Content-Disposition: form-data; name=\"a\"", "1");
            page.call("TmSendFiles", "addFile", "Content-Disposition: form-data; name=\"f\"", file.getPath());
            page.call("TmSendFiles", "addBase64", "Content-Disposition: form-data; name=\"b\"", "aGk=");
            page.call("TmSendFiles", "send");
            // Waits for the callback script before checking that a progress call and the result
            // were both sent.
            String sent = page.await("sendFiles.callback");
            assertTrue(sent, sent.contains("tmts.sendFiles.progress(0,"));
            assertTrue(sent, sent.contains("tmts.sendFiles.callback(true,201,\"application\\/json\",\"{\\\"ok\\\":1}\","));
            // The two `x-test` header values are accepted in either order.
            assertTrue(sent, sent.contains("\"x-test\":[\"b\",\"a\"]") || sent.contains("\"x-test\":[\"a\",\"b\"]"));
            LocalServer.Request request = server.requests.get(0);
            String type = request.headers.get("Content-type").get(0);
            // The boundary is read back from the `Content-type` header so the expected body can be
            // built around it.
            String boundary = type.substring(type.indexOf("boundary=") + 9);
            assertEquals("T", request.headers.get("Authorization").get(0));
            // Parts appear in call order, each as `--boundary`, its header line, a blank line, the
            // content and CRLF. The Base64 part is sent decoded, so `"aGk="` arrives as `"hi"`,
            // and the body ends with `--boundary--` and no trailing CRLF.
            assertEquals("--" + boundary + "\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nfile!\r\n"
                    + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\nhi\r\n"
                    + "--" + boundary + "--", new String(request.body, StandardCharsets.UTF_8));
            // `Content-length` must equal the body's byte count exactly.
            assertEquals(String.valueOf(request.body.length), request.headers.get("Content-length").get(0));
        }
    }

    @Test
    public void anAssetOfThePageIsUploaded() throws Exception {
        Page page = Page.start();
        try (LocalServer server = new LocalServer(200, "text/plain", new byte[0])) {
            page.call("TmSendFiles", "start", server.url("/up"));
            // The asset name is resolved under the `www` assets folder; the check below compares
            // the part's content with `www/index.html`.
            page.call("TmSendFiles", "addAsset", "Content-Disposition: form-data; name=\"i\"", "index.html");
            page.call("TmSendFiles", "send");
            assertTrue(page.await("sendFiles.callback").contains("tmts.sendFiles.callback(true,200,"));
            byte[] html = page.activity.getAssets().open("www/index.html").readAllBytes();
            assertTrue(new String(server.requests.get(0).body, StandardCharsets.UTF_8).contains("\r\n\r\n" + new String(html, StandardCharsets.UTF_8) + "\r\n"));
        }
    }

    @Test
    public void rawUploadAndFailure() throws Exception {
        Page page = Page.start();
        try (LocalServer server = new LocalServer(200, "text/plain", new byte[0])) {
            page.call("TmSendFiles", "start", server.url("/raw"));
            // `"é"` is two bytes in UTF-8, hence the expected `Content-length` of `"2"`.
            page.call("TmSendFiles", "sendRaw", "PUT", "text/plain", "é");
            assertTrue(page.await("sendFiles.callback").contains("tmts.sendFiles.callback(true,200,\"text\\/plain\",\"\","));
            assertEquals("PUT", server.requests.get(0).method);
            assertEquals("2", server.requests.get(0).headers.get("Content-length").get(0));
            // This upload is started inside the try block but sent after the server has closed.
            // The connection is therefore refused, and the callback reports false, status 0, an
            // empty type and the exception text.
            page.call("TmSendFiles", "start", server.url("/raw"));
        }
        page.call("TmSendFiles", "send");
        assertTrue(page.await("sendFiles.callback").contains("tmts.sendFiles.callback(false,0,\"\",\"java.net.ConnectException"));
    }
}
