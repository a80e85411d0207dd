/*
 * Tests FileImportInteractorImpl against the fake store and server from ModelTestBase. Each test
 * binds a fresh importer to the test binder and calls an upload or create method. It then lets
 * queued work run with idle() and reads the created records back from store to check their fields,
 * feeds and folder placement. Results reach files through into(files), and last() reads the store
 * record of the newest one, so the order of calls decides what each check sees.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.belrazo.binder.model.ModelTestBase;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.coreserver.Store;
import com.belrazo.isdk.protocol.JsonResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Adding files of every kind to a binder, as the binder screen does. */
@RunWith(RobolectricTestRunner.class)
public class FileImportInteractorTest extends ModelTestBase {
    /**
     * Rebuilt for every test in bind(), because init must run before any import call.
     */
    private FileImportInteractorImpl importer;
    /**
     * BinderFile results in arrival order; last() relies on this order.
     */
    private final List<BinderFile> files = new ArrayList<>();

    @Before
    public void bind() {
        importer = new FileImportInteractorImpl();
        importer.init(binder);
    }

    /**
     * Takes the newest collected file and looks up its store record by id; with files still empty,
     * get(-1) throws IndexOutOfBoundsException.
     */
    private Store.Obj last() {
        return store.get(files.get(files.size() - 1).getId());
    }

    @Test
    public void uploadedFileGetsReservedIdAndFeed() throws Exception {
        String path = file("notes.txt", "twelve bytes").getPath();
        // The upload answers with a pending response and nothing reaches files until idle() runs,
        // so its file arrives asynchronously.
        JsonResponse pending = importer.uploadResourceFile(null, path, "Notes.txt", false, null, into(files));
        assertTrue(pending.isRequestPending());
        assertTrue(files.isEmpty());

        idle();
        BinderFile file = files.get(0);
        assertEquals(binderId, file.getObjectId());
        assertEquals("Notes.txt", file.getName());
        assertTrue(file.isServerFile());
        // The content "twelve bytes" is 6 + 1 + 5 = 12 characters, which is the content_length the
        // record must show.
        assertEquals(12L, last().num("content_length"));
        // The upload also makes a feed of type 200, which the file record points to through "feed"
        // and the binder lists under "feeds".
        Store.Obj feed = store.get(last().str("feed"));
        assertEquals(200, feed.num("type"));
        assertTrue(store.get(binderId).list("feeds").contains(feed.id));
    }

    @Test
    public void uriUploadResolvesTheUriAndKeepsTheListenersInfo() throws Exception {
        final String path = file("photo.jpg", "jpeg").getPath();
        sdk.setFileDescriptorParserImpl(uri -> uri.equals("content://media/7") ? path : "");
        // The listener approves at once and passes custom info, which must end up as the file's
        // custom_info.
        importer.setCustomChatContentListener((content, handler) -> handler.handle(true, "{\"geo\":1}"));

        importer.uploadResourceFile(null, Uri.parse("content://media/7"), "Photo.jpg", false, null, into(files));
        idle();
        sdk.setFileDescriptorParserImpl(null);

        assertEquals("Photo.jpg", files.get(0).getName());
        assertEquals("{\"geo\":1}", last().str("custom_info"));
        assertEquals(path, last().str("content_path"));
    }

    @Test
    public void everyKindOfFileIsCreated() throws Exception {
        String media = file("clip.mp4", "media").getPath();
        String thumb = file("thumb.png", "png").getPath();
        // Unlike the upload, these create calls hand their file to files before idle(), which is
        // why last() works right after each call.
        importer.createWhiteboardFile(null, 0, 500, "Board", false, null, into(files));
        // A width of 0 comes back as 768, while the height of 500 is kept as given.
        assertEquals(768L, last().num("width"));
        assertEquals(500L, last().num("height"));
        importer.createVideoFile(null, media, "Video", 640, 480, null, thumb, 9000, false, null, into(files));
        assertEquals(9000L, last().num("media_length"));
        assertEquals(thumb, last().str("thumbnail_path"));
        importer.createLocationFile(null, media, "Here", 10, 10, null, Collections.singletonMap("city", "Oslo"), false, null, into(files));
        // The tag map is stored as a JSON array of name and string_value pairs, one per entry.
        assertEquals("[{\"name\":\"city\",\"string_value\":\"Oslo\"}]", last().props.optJSONArray("tags").toString());
        importer.createAudioFile(null, media, "Audio", 0, 0, null, null, 3000, false, null, into(files));
        importer.createClipFile(null, media, "Clip", 1, 1, null, null, 4000, false, null, into(files));
        importer.createWebFile(null, media, "Web", 1, 1, null, false, null, into(files));
        importer.createPdfFile(null, media, "Pdf", 1, 1, null, null, false, null, into(files));
        importer.createUrlFile(null, "https://example.org/a", "Link", false, null, into(files));
        assertEquals("https://example.org/a", last().str("url"));
        importer.createImageFile(null, media, "Image", 30, 20, thumb, "", false, null, into(files));
        // An empty original path is left out of the record rather than stored as "".
        assertFalse(last().props.has("original_path"));
        idle();

        List<String> names = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (BinderFile file : files) {
            names.add(file.getName());
            types.add(store.get(file.getId()).str("file_type"));
        }
        // Names come back in call order, so files grew once per create call.
        assertEquals("[Board, Video, Here, Audio, Clip, Web, Pdf, Link, Image]", names.toString());
        // The stored type of a clip file is "note", and a location file is "geo_location".
        assertEquals("[whiteboard, video, geo_location, audio, note, web, pdf, url, image]", types.toString());
    }

    @Test
    public void fileIntoFolderWithoutFeed() throws Exception {
        // A folder record in the binder; the BinderFolder below points at it through the binder id
        // and the folder id.
        Store.Obj folder = store.create("folder", binderId);
        BinderFolder target = new BinderFolder();
        target.setObjectId(binderId);
        target.setId(folder.id);

        // With true passed here, the binder's feed list stays empty, while the folder's "files"
        // list gets the new file's id.
        importer.createPdfFile(target, file("a.pdf", "%PDF").getPath(), "A", 0, 0, null, null, true, null, into(files));

        assertEquals(Collections.singletonList(files.get(0).getId()), folder.list("files"));
        assertTrue(store.get(binderId).list("feeds").isEmpty());
    }

    @Test
    public void missingFileIsReportedAsError() {
        // The missing path fails at once with 404 and no idle(), and the binder never gets a
        // "files" list.
        importer.createPdfFile(null, "/no/such.pdf", "X", 0, 0, null, null, false, null, cb("pdf"));
        assertEquals("[pdf error 404 no such file]", events.toString());
        assertNull(store.get(binderId).props.optJSONArray("files"));
    }
}
