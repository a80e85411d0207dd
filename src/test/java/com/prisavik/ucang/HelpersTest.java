/*
 * Robolectric and plain JUnit tests for two things. The first is how the WebView client handles
 * page dialogs, geolocation and media permission prompts, and the video poster. The second is the
 * app.* helpers: the file logger and its zip report, the device report writer, the permissions
 * manager, Closeables, MemoizedProvider, Message2 and ConstraintState. Browser-side requests are
 * made by calling the client's callbacks directly, and the shell's dialog buttons are clicked,
 * with Page.idle running the posted work before the answer is read. The file logger test sets up
 * the logger and empties its logs before writing, because the log files sit in the application's
 * files directory.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;

import app.cloudlink.push.DeviceInfoWriter;
import app.cloudlink.push.FileLogger;
import app.cloudlink.push.PermissionsManager;
import app.io.Closeables;
import app.message.Message2;
import app.provider.MemoizedProvider;
import app.state.ConstraintState;

import com.google.firebase.messaging.reporting.MessagingClientEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** The WebView client's jobs (51, 53) and the app.* helpers (58 to 65). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class HelpersTest {

    /** A page dialog's result, and what the shell answered. */
    static class Result {
        String answer;
        /**
         * The JsResult's receiver records "confirm" or "cancel" according to the result it is
         * given, so each test can read the shell's answer from answer.
         */
        final JsResult result = new JsResult(r -> answer = r.getResult() ? "confirm" : "cancel");
    }

    @Test
    public void pageDialogsAndRequests() {
        Page page = Page.start();
        WebViewContainer client = page.activity.activeContainer;
        Result alert = new Result();
        // onJsAlert returns true, so the shell shows its own dialog. Its positive button confirms
        // the result.
        assertTrue(client.onJsAlert(page.activity.mainWebView, Page.INDEX, "Hi", alert.result));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertEquals("confirm", alert.answer);
        Result confirm = new Result();
        // The negative button of a confirm dialog cancels the JsResult.
        client.onJsConfirm(page.activity.mainWebView, Page.INDEX, "Sure?", confirm.result);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Page.idle();
        assertTrue(shadowOf(confirm.result).wasCancelled());

        boolean[] allowed = new boolean[1];
        // The geolocation callback is not called until the user presses the positive button. It
        // then allows the origin.
        client.onGeolocationPermissionsShowPrompt("https://a.test", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse("the user is asked first", allowed[0]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertTrue(allowed[0]);
        List<String> granted = new ArrayList<>();
        // A request for both video and audio capture is expected to be granted in full, two
        // resources, after the dialog's positive button.
        client.onPermissionRequest(new PermissionRequest() {
            @Override public android.net.Uri getOrigin() { return null; }
            @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { granted.addAll(java.util.Arrays.asList(resources)); }
            @Override public void deny() { }
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Page.idle();
        assertEquals(2, granted.size());
        // The default video poster is expected to be a 10 px wide bitmap.
        Bitmap poster = client.getDefaultVideoPoster();
        assertEquals(10, poster.getWidth());
    }

    @Test
    public void fileLoggerWritesRollsAndZips() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileLogger.initialize(context);
        // Emptying the logs first makes UcaLog0 hold only the two lines written below.
        FileLogger.resetLogs();
        FileLogger.info("Tag", "hello");
        // Level 7 is written as E, a null tag as an empty tag, and the trailing newline does not
        // add an empty line, so the file has exactly two lines.
        FileLogger.log3(7, null, "clamped\n");
        List<String> lines = Files.readAllLines(new File(context.getFilesDir(), "UcaLog0").toPath());
        assertTrue(lines.get(0), lines.get(0).matches("\\d+ \\S+ \\S+ <I/Tag> hello"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" <E/> clamped"));
        assertEquals(2, lines.size());
        // getReportJson names a zip file that holds report.txt and each existing log under logs/.
        // UcaLog1 is missing because no roll has happened yet.
        JSONObject report = new JSONObject(FileLogger.getReportJson());
        try (ZipFile zip = new ZipFile(report.getString("fileName"))) {
            assertTrue(zip.getEntry("report.txt") != null);
            assertTrue(zip.getEntry("logs/UcaLog0") != null);
            assertNull(zip.getEntry("logs/UcaLog1"));
        }
        char[] big = new char[4096];
        java.util.Arrays.fill(big, 'x');
        // 3145728 / 4096 + 1 = 769 writes of 4096 chars each, one more than the 768 that make up
        // 3145728 exactly. After that, UcaLog1 is expected to hold more than 3145728 bytes and
        // UcaLog0 less.
        for (int i = 0; i < 3145728 / 4096 + 1; i++) {
            FileLogger.debug("Roll", new String(big));
        }
        assertTrue(new File(context.getFilesDir(), "UcaLog1").length() > 3145728);
        assertTrue(new File(context.getFilesDir(), "UcaLog0").length() < 3145728);
    }

    @Test
    public void deviceReport() {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        // The report starts with a creation time that has milliseconds and a zone offset. The
        // given diagnostics follow with each line indented by four spaces, then the Device,
        // Application and System properties sections.
        DeviceInfoWriter.writeReport(RuntimeEnvironment.getApplication(), writer, "a\nb\n");
        writer.flush();
        String report = text.toString();
        assertTrue(report, report.matches("(?s)Created \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}[+-]\\d{4}"
                + "\n\nDiagnostics report\n    a\n    b\n\n\n\n\nDevice\n.*\n\nApplication\n.*\n\nSystem properties\n.*"));
        assertTrue(report, report.contains("    "));
    }

    @Test
    public void permissions() {
        Page page = Page.start();
        String[] camera = {android.Manifest.permission.CAMERA};
        assertFalse(PermissionsManager.hasAllPermissions(page.activity, camera));
        // Without the permission, a request made with the application context returns false. The
        // request with code 802 is still expected to reach the activity.
        assertFalse(PermissionsManager.requestPermissions(page.activity.getApplicationContext(), camera, 802));
        assertEquals(802, shadowOf(page.activity).getLastRequestedPermission().requestCode);
        shadowOf(page.activity.getApplication()).grantPermissions(camera);
        assertTrue(PermissionsManager.requestPermissions(page.activity, camera, 803));
        // Once the permission is granted the call returns true, and an empty permission list
        // counts as all granted.
        assertTrue(PermissionsManager.hasAllPermissions(page.activity, new String[0]));
    }

    @Test
    public void closeablesProvidersMessagesAndStates() throws Exception {
        IOException cause = new IOException("first");
        Closeable failing = () -> { throw new IOException("close"); };
        // With a cause, the close failure is added to the cause as a suppressed exception. With a
        // null cause, it is thrown instead.
        Closeables.closeAndSuppress(failing, cause);
        assertEquals("close", cause.getSuppressed()[0].getMessage());
        try {
            Closeables.closeAndSuppress(failing, null);
            fail();
        } catch (Exception e) {
            assertEquals("close", e.getMessage());
        }

        int[] calls = new int[1];
        // The supplier runs only once, so both get calls return "v1". Wrapping an already memoized
        // provider returns that same provider.
        javax.inject.Provider<Object> memo = MemoizedProvider.of(() -> "v" + ++calls[0]);
        assertEquals("v1", memo.get());
        assertEquals("v1", memo.get());
        assertSame(memo, MemoizedProvider.of(memo));
        try {
            // checkResult with two different values throws an IllegalStateException whose message
            // starts "Scoped provider was invoked recursively".
            MemoizedProvider.checkResult("a", "b");
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().startsWith("Scoped provider was invoked recursively"));
        }

        MessagingClientEvent event = MessagingClientEvent.newBuilder().setProjectNumber(7).setMessageId("m")
                .setInstanceId("i").setMessageType(MessagingClientEvent.MessageType.DATA_MESSAGE)
                .setSdkPlatform(MessagingClientEvent.SDKPlatform.ANDROID).setPackageName("p").build();
        // Message2 returns the very event object it was built with.
        Message2 message = Message2.builder().setData(event).build();
        assertSame(event, message.getData());

        assertSame(ConstraintState.ConstraintsMet.INSTANCE, ConstraintState.ConstraintsMet.INSTANCE);
        // ConstraintsMet is a single shared instance, and ConstraintsNotMet instances are equal
        // only when their numbers match.
        assertEquals(new ConstraintState.ConstraintsNotMet(3), new ConstraintState.ConstraintsNotMet(3));
        assertFalse(new ConstraintState.ConstraintsNotMet(3).equals(new ConstraintState.ConstraintsNotMet(4)));
    }
}
