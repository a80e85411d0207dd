/*
 * Exercises `ucaPlugin`'s calls from the page. These cover log files and the diagnostics archive
 * and mail, saving to Downloads, geofence events posted to a server, contacts, calls, permissions,
 * barcode scans, exit and relaunch, Meet helpers, the call timer, and launches from push URIs.
 * Most tests start the activity with `Page.start`, invoke plug-in methods by name through
 * `Page.call`, and then check the scripts sent to the page, the intents started, or Robolectric
 * shadows. Calls that need a permission are tried first without it and then again after granting
 * it on the application shadow. A nested SQLite-backed provider answers the contacts queries.
 */
package com.prisavik.ucang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.google.android.gms.location.Geofence;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.prisavik.ucaplugin.GeofenceReceiver;
import com.prisavik.ucaplugin.QRReaderActivity;
import com.prisavik.ucaplugin.ucaPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipFile;

/** ucaPlugin's jobs on files, logs, contacts, calls, scans, geofences and launches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class UcaDataJobsTest {

    /**
     * Robolectric's application, used for app files, permission grants, started intents and
     * preferences.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void crashLogsLogArchiveAndDiagnosticsMail() throws Exception {
        Page page = Page.start();
        // Starts from empty log files so `UcaLog0` holds only this test's lines.
        page.call("ucaPlugin", "clearLogFiles");
        // Level 4 is written with an E tag, as the `<E/page>` check on the archived log shows.
        page.call("ucaPlugin", "log", 4, "page", "hello log");
        // `checkForCrashLog` stays false until some file exists under `crashlogs`; an empty file
        // is enough to make it true.
        assertEquals(false, page.call("ucaPlugin", "checkForCrashLog"));
        File crash = new File(app.getFilesDir(), "crashlogs/c1");
        crash.getParentFile().mkdirs();
        new FileOutputStream(crash).close();
        assertEquals(true, page.call("ucaPlugin", "checkForCrashLog"));
        // `makeLogArchive` returns JSON whose `fileName` is the zip's path, and the zip carries
        // `logs/UcaLog0`, `crashlogs/c1` and `report.txt`.
        String path = new JSONObject((String) page.call("ucaPlugin", "makeLogArchive")).getString("fileName");
        try (ZipFile zip = new ZipFile(path)) {
            String log = new String(zip.getInputStream(zip.getEntry("logs/UcaLog0")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(log, log.contains("<E/page> hello log"));
            assertTrue(zip.getEntry("crashlogs/c1") != null && zip.getEntry("report.txt") != null);
        }
        // The mail's text is three newlines followed by the details `"x"`, and its attachment is
        // offered through the app's FileProvider as `ucaDebug.zip`.
        page.call("ucaPlugin", "sendDiagnosticsEmail", "Subj", "", true, "x", "");
        Intent mail = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Subj", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("\n\n\nx", mail.getStringExtra(Intent.EXTRA_TEXT));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.prisavik.ucang.fileprovider/files/ucaDebug.zip", zip.toString());
        // Reopens the archive at the same path to show that sending the mail rewrote `report.txt`
        // with the subject and details, each indented by four spaces.
        try (ZipFile sent = new ZipFile(path)) {
            String report = new String(sent.getInputStream(sent.getEntry("report.txt")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("    Subject: Subj\n    Details: x\n"));
        }
        // `removeCrashLogs` empties the crash folder, so the check returns to false.
        page.call("ucaPlugin", "removeCrashLogs");
        assertEquals(false, page.call("ucaPlugin", "checkForCrashLog"));
    }

    @Test
    public void theLogMaskFiltersWhatIsWritten() throws Exception {
        Page page = Page.start();
        page.call("ucaPlugin", "clearLogFiles");
        try {
            // Mask 0 drops the level 4 line; mask `1 << 3`, which is 8, passes the level 3 line
            // (written as W) and blocks the level 2 line.
            page.call("ucaPlugin", "setLogMask", 0);
            page.call("ucaPlugin", "log", 4, "page", "masked");
            page.call("ucaPlugin", "setLogMask", 1 << 3);
            page.call("ucaPlugin", "log", 2, "page", "an info");
            page.call("ucaPlugin", "log", 3, "page", "a warning");
        } finally {
            // Restores mask 31 in `finally` so later tests log every level even if a call here
            // fails.
            page.call("ucaPlugin", "setLogMask", 31);
        }
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "UcaLog0").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("<W/page> a warning\n") && !log.contains("masked") && !log.contains("an info"));
    }

    @Test
    public void savesAFileToDownloads() {
        Page page = Page.start();
        ByteArrayOutputStream written = new ByteArrayOutputStream(); // the first row of Robolectric's media store
        // Registering a stream on the URI of row 1 captures the bytes `saveFile` writes to its new
        // Downloads entry.
        shadowOf(app.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), written);
        page.sent();
        // The Base64 content must arrive as `"hello"`, and the upper-case `.PDF` suffix still
        // yields the MIME type `application/pdf`.
        page.call("ucaPlugin", "saveFile", "Report.PDF", "aGVsbG8=");
        assertEquals("try {ANDROID_PLUGIN.saveFileCallback(true);} catch(e) {tmts.log(e);}\n", page.sent());
        assertEquals("hello", written.toString());
        ContentValues values = shadowOf(page.activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Report.PDF", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("application/pdf", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // `"a"` is not valid Base64 content, so the callback reports false.
        page.call("ucaPlugin", "saveFile", "bad.txt", "a");
        assertTrue(page.sent().contains("saveFileCallback(false)"));
    }

    @Test
    public void aGeofenceEventIsSavedAndReported() throws Exception {
        try (LocalServer server = new LocalServer(200, "application/json", "{}".getBytes())) {
            Page page = Page.start();
            // The arguments are the server URL, the authorization value, and a JSON list of
            // fences.
            page.call("ucaPlugin", "updateServiceGeofences", server.url("/geo"), "Bearer t",
                    "[{\"name\":\"Office\",\"enter\":\"7\",\"leave\":\"8\",\"latitude\":45.0,\"longitude\":-75.5,\"radius\":100},{\"name\":\"x\"}]");
            // Location services fill in the event on the plug-in's PendingIntent.
            PendingIntent registered = PendingIntent.getBroadcast(app, 0, new Intent(app, GeofenceReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
            // The request id carries the values the post reports: status 7 and the region
            // `"Office,45.0,-75.5,100.0"`.
            Geofence fence = new Geofence.Builder().setRequestId("1:Office,45.0,-75.5,100.0:7")
                    .setCircularRegion(45.0, -75.5, 100f).setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build();
            // The geofence is parcelled into bytes because the `geofence_list` extra carries
            // marshalled geofences; transition 1 is an enter.
            Parcel parcel = Parcel.obtain();
            ((Parcelable) fence).writeToParcel(parcel, 0);
            Intent event = new Intent().putExtra("com.google.android.location.intent.extra.transition", 1)
                    .putExtra("com.google.android.location.intent.extra.geofence_list",
                            new ArrayList<>(Collections.singletonList(parcel.marshall())));
            registered.send(app, 0, event);
            Page.idle();
            // Polls up to 500 times at 10 ms, about five seconds, for the receiver's POST before
            // reading the first request.
            for (int i = 0; i < 500 && server.requests.isEmpty(); i++) {
                Thread.sleep(10);
            }
            LocalServer.Request post = server.requests.get(0);
            assertEquals("POST /geo", post.method + " " + post.path);
            assertEquals("Bearer t", post.headers.get("Authorization").get(0));
            JSONObject body = new JSONObject(new String(post.body, StandardCharsets.UTF_8));
            assertEquals("7 1 Office,45.0,-75.5,100.0", body.get("status") + " " + body.get("transition") + " " + body.get("region"));
            // The transition is also stored as a preference keyed by the region string.
            assertEquals("1", ucaPlugin.loadPreference(app, "Office,45.0,-75.5,100.0"));
        }
    }

    @Test
    public void contactsWriteThenRead() throws Exception {
        // Registers the nested SQLite provider under the contacts authority so the plug-in's
        // contact queries and inserts reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        Page page = Page.start();
        String ann = "{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"emails\":[{\"address\":\"ann@x.test\"}],"
                + "\"phones\":{\"phone\":[{\"number\":\"555 1234\"}]},\"base64Picture\":\"data:image/jpg;base64,AQID\"}";
        // Without permissions `writeContact` returns false and `readContacts` sends an empty list.
        assertEquals(false, page.call("ucaPlugin", "writeContact", ann));
        page.call("ucaPlugin", "readContacts");
        assertTrue(page.sent().contains("tmts.readContacts([]);"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        assertEquals(true, page.call("ucaPlugin", "writeContact", ann));
        assertEquals(true, page.call("ucaPlugin", "writeContact",
                "{\"firstName\":\"Bo\",\"lastName\":\"Ek\",\"emails\":[{\"address\":\"bo@x.test\"}],\"base64Picture\":\"\"}"));
        // Ids follow the raw table's integer key (1 for Ann, 2 for Bo), and the picture comes back
        // as the same data URL through the provider's photo path.
        String expected = "{\"id\":\"1\",\"displayName\":\"Ann Lee\",\"imageDataUrl\":\"data:image\\/jpg;base64,AQID\","
                + "\"phoneNumbers\":[{\"type\":\"1\",\"value\":\"555 1234\"}],\"emails\":[{\"type\":\"2\",\"value\":\"ann@x.test\"}]}";
        page.call("ucaPlugin", "readContacts");
        assertTrue(page.await("tmts.readContacts(").contains("tmts.readContacts([" + expected
                + ",{\"id\":\"2\",\"displayName\":\"Bo Ek\",\"emails\":[{\"type\":\"2\",\"value\":\"bo@x.test\"}]}]);"));
        page.call("ucaPlugin", "readContact", "1");
        assertTrue(page.await("tmts.readContact(").contains("tmts.readContact(" + expected + ");"));
        page.call("ucaPlugin", "readContact", "2");
        assertTrue("no phone number, no match", page.await("tmts.readContact(").contains("tmts.readContact();"));
    }

    @Test
    public void dialsOnlyWithThePermission() {
        Page page = Page.start();
        // Without `CALL_PHONE` no activity is started.
        page.call("ucaPlugin", "makeCall", "tel:5551234");
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        page.call("ucaPlugin", "makeCall", "tel:5551234");
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:5551234", dial.getAction() + " " + dial.getDataString());
    }

    @Test
    public void permissionsAreCheckedRequestedAndAnswered() {
        Page page = Page.start();
        String[] wanted = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        assertEquals(false, page.call("ucaPlugin", "hasPermissions", (Object) wanted));
        // The request code is passed through unchanged, and the activity's permission result sends
        // `permissionsCallback` with that code and a map from each permission to whether it was
        // granted.
        page.call("ucaPlugin", "requestUserPermissions", wanted, 801);
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(801, request.requestCode);
        shadowOf(app).grantPermissions(wanted);
        page.activity.onRequestPermissionsResult(801, wanted, new int[]{0, 0});
        assertTrue(page.sent().contains("tmts.permissionsCallback(801, {\"android.permission.CAMERA\":true,\"android.permission.RECORD_AUDIO\":true});"));
        for (String granted : new String[]{"hasCameraPermission", "hasMicPermission"}) {
            assertEquals(granted, true, page.call("ucaPlugin", granted));
        }
        // Camera and microphone were granted, but the contact permissions were not.
        assertEquals(false, page.call("ucaPlugin", "hasContactReadPermission"));
        assertEquals(false, page.call("ucaPlugin", "hasContactWritePermission"));
        // The rationale answer is set on the package manager shadow and read back through the
        // plug-in.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        assertEquals(true, page.call("ucaPlugin", "shouldShowRequestPermissionRationale", Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void scansABarcodeWithTheScanner() {
        Page page = Page.start();
        page.call("ucaPlugin", "scanBarcode");
        assertNull("no camera permission", shadowOf(page.activity).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        page.call("ucaPlugin", "scanBarcode");
        Intent scan = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(QRReaderActivity.class.getName(), scan.getComponent().getClassName());
        // The plug-in's intent builds `QRReaderActivity`, which starts the scanner's
        // `CaptureActivity` for a result. Feeding that result back makes the reader send
        // `barcodeCallback` with the text escaped as a JSON string and then finish.
        ActivityController<QRReaderActivity> reader = Robolectric.buildActivity(QRReaderActivity.class, scan).setup();
        Intent capture = shadowOf(reader.get()).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
        page.sent();
        shadowOf(reader.get()).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "WIFI:\"x\"").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertTrue(page.sent().contains("tmts.barcodeCallback(\"WIFI:\\\"x\\\"\");"));
        assertTrue(reader.get().isFinishing());
    }

    @Test
    public void closingAndRestarting() {
        Page page = Page.start();
        SecurityManager before = System.getSecurityManager();
        // This `SecurityManager` allows every permission check but throws on `System.exit`, so the
        // test sees the exit status without the JVM ending.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // `terminateProcess(true)` starts `wrapper` again in a new task before exiting with
            // status 0.
            assertEquals("exit 0", exitOf(page, "terminateProcess", true));
            Intent relaunch = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
            assertEquals(wrapper.class.getName(), relaunch.getComponent().getClassName());
            // `closeAppAfterPSPRegistration` finishes the activity, kills its process and exits
            // with status 1.
            assertEquals("exit 1", exitOf(page, "closeAppAfterPSPRegistration"));
            assertTrue(page.activity.isFinishing());
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            // Restores the earlier manager and clears recorded kills so other tests run normally.
            System.setSecurityManager(before);
            ShadowProcess.clearKilledProcesses();
        }
    }

    /**
     * Returns the exit message, or `"no exit"` if the call returned normally. It relies on
     * `page.call` reporting a thrown exception as the cause of an `IllegalStateException`.
     */
    private static String exitOf(Page page, String method, Object... args) {
        try {
            page.call("ucaPlugin", method, args);
            return "no exit";
        } catch (IllegalStateException e) {
            return e.getCause().getMessage();
        }
    }

    @Test
    public void meetSupportStatics() {
        Page page = Page.start();
        page.sent();
        // The static method reaches the running page and sends a broadcast script naming itself.
        ucaPlugin.getActiveCallStartedTime();
        assertEquals("tmts.app.sendBroadcastMessage({name:'getActiveCallStartedTime'});\n", page.sent());
        ucaPlugin uca = (ucaPlugin) page.activity.plugins.get("ucaPlugin");
        // The result is a JSON object with `messageId` and `data`, quoted again as a string. A
        // single backslash therefore becomes two in the JSON and four after requoting, which is
        // eight in the Java literal.
        assertEquals("\"{\\\"messageId\\\":5, \\\"data\\\":{\\\"a\\\":\\\"b\\\\\\\\c\\\"}}\"",
                uca.JsonToResultMsg(new JSONObject(Collections.singletonMap("a", "b\\c")), 5));
    }

    @Test
    public void theCallTimerRunsAndStopsBeforeAnyMeetScreenOpened() {
        Page page = Page.start();
        // Starts the timer at the current time, lets one second of main-looper time pass, stops it
        // and runs another second. The test passes if nothing throws while no Meet screen is open.
        page.call("ucaPlugin", "belrazoStartCallTimer", System.currentTimeMillis());
        Page.advance(1000);
        page.call("ucaPlugin", "belrazoStopCallTimer");
        Page.advance(1000);
    }

    @Test
    public void aCallPushLaunchWakesTheScreenOverTheLock() {
        // A push URI with `type=call` marks a call launch. The activity shows over the lock screen
        // and holds a wake lock tagged `ucang:PushWakeUpAtLaunch`, and its intent data is cleared
        // once the looper idles.
        Intent intent = new Intent(app, wrapper.class).setData(Uri.parse("com.prisavik.push?type=call"));
        Page page = new Page(Robolectric.buildActivity(wrapper.class, intent).setup());
        Page.idle();
        assertNull(page.activity.getIntent().getData());
        assertEquals(true, page.call("ucaPlugin", "isLaunchedForCallPushEvent"));
        assertEquals(false, page.call("ucaPlugin", "isLaunchedForSipPushEvent"));
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wake.isHeld());
        assertEquals("ucang:PushWakeUpAtLaunch", shadowOf(wake).getTag());
        // `resetLaunchForCallPush` turns the call-launch flag back off.
        page.call("ucaPlugin", "resetLaunchForCallPush");
        assertEquals(false, page.call("ucaPlugin", "isLaunchedForCallPushEvent"));
    }

    @Test
    public void aSipWakeUpLaunchStaysInTheBackground() {
        // With `type=sip_reg_wake_up_notification` the task moves to the back instead, and the
        // activity does not show over the lock screen.
        Intent intent = new Intent(app, wrapper.class).setData(Uri.parse("com.prisavik.push?type=sip_reg_wake_up_notification&call=1"));
        Page page = new Page(Robolectric.buildActivity(wrapper.class, intent).setup());
        assertEquals(true, page.call("ucaPlugin", "isLaunchedForSipPushEvent"));
        assertEquals(false, page.call("ucaPlugin", "isLaunchedForCallPushEvent"));
        assertTrue(shadowOf(page.activity).isTaskMovedToBack());
        assertFalse(shadowOf(page.activity).getShowWhenLocked());
    }

    /** The system's contacts provider, over SQLite: raw contacts and their data rows. */
    public static class Contacts extends ContentProvider {
        /**
         * In-memory database created in `onCreate` and used by every query and insert.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Prefix of an `EXISTS` subquery, completed with a mimetype literal. The cast to TEXT
            // makes `has_phone_number` read as `"1"` or `"0"`.
            String has = "(SELECT 1 FROM data d WHERE d.raw_contact_id = raw._id AND d.mimetype = ";
            db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY, account_type, account_name)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data4,"
                    + " data15, is_super_primary)");
            // `display_name` is the `data1` of the raw contact's name row.
            db.execSQL("CREATE VIEW contacts AS SELECT _id, (SELECT data1 FROM data d WHERE d.raw_contact_id = raw._id AND"
                    + " d.mimetype = 'vnd.android.cursor.item/name') AS display_name, CAST(EXISTS " + has
                    + "'vnd.android.cursor.item/phone_v2') AS TEXT) AS has_phone_number FROM raw");
            // The `phones` and `emails` views add a `contact_id` equal to `raw_contact_id`, so
            // each raw contact acts as one contact.
            db.execSQL("CREATE VIEW phones AS SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = 'vnd.android.cursor.item/phone_v2'");
            db.execSQL("CREATE VIEW emails AS SELECT *, raw_contact_id AS contact_id FROM data WHERE mimetype = 'vnd.android.cursor.item/email_v2'");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            java.util.List<String> path = uri.getPathSegments();
            // A path such as `contacts/1/photo` reads the photo bytes from `data15` of that raw
            // contact's Photo row.
            if (path.size() == 3 && path.get(2).equals("photo")) {
                return db.rawQuery("SELECT data15 FROM data WHERE raw_contact_id = ? AND mimetype = ?",
                        new String[]{path.get(1), ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE});
            }
            // Any other URI queries the table or view named by its last segment, so
            // `.../data/phones` reads the `phones` view.
            return db.query(path.get(path.size() - 1), projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // `raw_contacts` inserts go to `raw` and every other URI to `data`, and the new row id
            // is appended to the URI.
            return ContentUris.withAppendedId(uri, db.insert(uri.getLastPathSegment().equals("raw_contacts") ? "raw" : "data", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
