/*
 * Checks the edge rules of the feeds and file-import interactors. The rules covered are argument
 * checks that throw before sending, the custom-content listener that can cancel a send with 403 or
 * attach custom_info, how server change notifications turn into feed callbacks and upload status,
 * calls on absent feeds, and the importer's init and logout rules. feeds() builds a feeds
 * interactor whose callback writes short lines to reports and keeps updated feeds, while cb()
 * results land in events.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrazo.binder.model.ModelTestBase;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.coreserver.Reply;
import com.belrazo.coreserver.Server;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.chat.controller.CustomChatContentHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The rules of the feeds and file-import interactors, grouped. */
@RunWith(RobolectricTestRunner.class)
public class InteractorRulesTest extends ModelTestBase {
    /**
     * One line per feed callback, in the order the callbacks fired.
     */
    private final List<String> reports = new ArrayList<>();
    /**
     * Every feed handed to onBinderFeedsUpdated, kept so that object identity across updates can
     * be compared.
     */
    private final List<BinderFeed> updated = new ArrayList<>();

    private BinderFeedsInteractorImpl feeds() {
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.init(binder, new BinderFeedsInteractor.OnBinderFeedCallback() {
            public void onBinderFeedsUpdated(List<BinderFeed> list) {
                updated.addAll(list);
                reports.add("updated " + list.size());
            }

            public void onBinderFeedsCreated(List<BinderFeed> list) {
                reports.add("created " + list.size());
            }

            public void onBinderFeedsDeleted(List<BinderFeed> list) {
                reports.add("deleted " + list.size());
            }

            // Left empty, so this callback adds nothing to reports.
            public void onBinderTooManyFeeds() {
            }
        });
        return feeds;
    }

    /**
     * Fails the test if the call returns normally; only IllegalArgumentException is caught, so any
     * other exception escapes and fails the test too.
     */
    private static void expectIllegalArgument(Runnable call) {
        try {
            call.run();
            fail();
        } catch (IllegalArgumentException expected) {
            // thrown before anything is sent
        }
    }

    @Test
    public void customContentListenerVetoesOrAddsInfo() {
        BinderFeedsInteractorImpl feeds = feeds();
        final List<CustomChatContentHandler> asked = new ArrayList<>();
        // The listener keeps each handler without answering, so each send waits until the test
        // calls handle on it.
        feeds.setCustomChatContentListener((content, handler) -> asked.add(handler));
        // Empty text is rejected before the listener is asked, which the empty asked list then
        // confirms.
        expectIllegalArgument(() -> feeds.sendTextMessage("", null, null, cb("empty")));
        assertTrue(asked.isEmpty());

        feeds.sendTextMessage("hi", null, null, cb("vetoed"));
        feeds.sendTextMessage("hi", null, null, cb("accepted"));
        // Answering false cancels the first send with 403 "user cancelled"; answering true with
        // JSON lets the second one go on and carry that JSON.
        asked.get(0).handle(false, null);
        asked.get(1).handle(true, "{\"tag\":2}");
        idle();

        assertEquals("[vetoed error 403 user cancelled, accepted ok null]", events.toString());
        // The custom info sits on the comment record that the binder's first feed points to, not
        // on the feed itself.
        Store.Obj feed = store.get(store.get(binderId).list("feeds").get(0));
        assertEquals("{\"tag\":2}", store.get(feed.str("comment")).str("custom_info"));
        // After cleanup the listener is no longer consulted, so the send reports its result
        // without waiting for idle().
        feeds.cleanup();
        feeds.sendTextMessage("direct", null, null, cb("direct"));
        assertEquals("direct ok null", events.get(2));
    }

    @Test
    public void feedChangesUploadEventsAndSpecialFeeds() {
        // Type 810 is the special feed and 200 an ordinary one; the snapshot below holds one feed,
        // and later updates to known.id change it, so the 810 feed is left out.
        Store.Obj special = store.create("feed", binderId).set("type", 810);
        Store.Obj known = store.create("feed", binderId).set("type", 200);
        store.get(binderId).addTo("feeds", special.id);
        store.get(binderId).addTo("feeds", known.id);
        BinderFeedsInteractorImpl feeds = feeds();
        List<Collection<BinderFeed>> snapshots = new ArrayList<>();
        feeds.subscribeAllFeeds(into(snapshots));
        // Subscribed twice; the check reads the second snapshot.
        feeds.subscribeAllFeeds(into(snapshots));
        idle();
        assertEquals(1, snapshots.get(1).size());
        BinderFeed feed = snapshots.get(1).iterator().next();

        // UPLOADING with progress 0.25 sets convert status 10 and the progress on the same
        // BinderFeed object taken from the snapshot.
        server.publish(new Server.Change(binderId, "feeds", known.id, "UPDATE",
                Reply.obj("name", "FILE_UPLOAD", "upload_status", "UPLOADING", "progress", 0.25)));
        idle();
        assertEquals(10, feed.getConvertStatus());
        assertEquals(0.25f, feed.getFileUploadProgress(), 0f);
        // DONE moves the convert status to 30.
        server.publish(new Server.Change(binderId, "feeds", known.id, "UPDATE",
                Reply.obj("name", "FILE_UPLOAD", "upload_status", "DONE")));
        // Across these changes, including the two updates to an unknown id, a delete of another
        // unknown id and an add of the special feed, exactly four updated reports arrive and no
        // created or deleted ones.
        server.publish(new Server.Change(binderId, "feeds", "F999", "UPDATE", null));
        server.publish(new Server.Change(binderId, "feeds", "F999", "UPDATE", null));
        server.publish(new Server.Change(binderId, "feeds", "F998", "DELETE", null));
        server.publish(new Server.Change(binderId, "feeds", special.id, "ADD", null));
        idle();

        assertEquals(30, feed.getConvertStatus());
        assertEquals("[updated 1, updated 1, updated 1, updated 1]", reports.toString());
        // The third and fourth updated feeds are distinct objects.
        assertNotSame(updated.get(2), updated.get(3));
    }

    @Test
    public void feedCallsWithoutTargetNeitherSendNorCallBack() {
        BinderFeedsInteractorImpl feeds = feeds();
        // Null and unknown feeds neither send nor call back here; events stays empty to the end of
        // the test.
        feeds.cancelUploadingFeed(null, cb("cancel"));
        feeds.cancelUploadingFeed(BinderFeed.newInstance("F404", binderId), cb("cancel"));
        feeds.copyFeedResource(null, "New", cb("copy"));
        feeds.copyFeedResource(BinderFeed.newInstance("F404", binderId), "", cb("copy"));
        expectIllegalArgument(() -> feeds.createTodo("", null, null, cb("todo")));
        expectIllegalArgument(() -> feeds.setFavorite(null, true, cb("fav")));

        // The voice placeholder exists only locally; deleting it gives a "deleted 1" feed callback
        // but no cb result.
        BinderFeed placeholder = feeds.createVoiceMessageFeed("/tmp/v.m4a");
        feeds.deleteFeed(placeholder, false, cb("offline"));
        idle();
        assertEquals("[deleted 1]", reports.toString());
        assertTrue(events.isEmpty());
    }

    @Test
    public void importChecksInitAndListenerAndReservedIds() throws Exception {
        FileImportInteractorImpl importer = new FileImportInteractorImpl();
        // Any import call before init throws IllegalStateException.
        try {
            importer.createUrlFile(null, "https://example.org", "x", false, null, cb("url"));
            fail();
        } catch (IllegalStateException expected) {
            // init comes first
        }
        importer.init(binder);
        final List<CustomChatContentHandler> asked = new ArrayList<>();
        importer.setCustomChatContentListener((content, handler) -> asked.add(handler));
        // An empty image path is rejected with IllegalArgumentException.
        expectIllegalArgument(() -> importer.createImageFile(null, "", "i", 1, 1, null, null, false, null, cb("image")));

        importer.createWhiteboardFile(null, 10, 10, "later", false, null, cb("board"));
        importer.createWhiteboardFile(null, 10, 10, "never", false, null, cb("vetoed"));
        // While both listener questions are open, neither whiteboard exists, so the binder still
        // has no "files" list.
        assertNull(store.get(binderId).props.optJSONArray("files"));
        asked.get(0).handle(true, "{}");
        asked.get(1).handle(false, null);
        // Results arrive in the order the handlers are answered: the approved board at index 0 and
        // the vetoed one at index 1.
        assertEquals("vetoed error 403 user cancelled", events.get(1));
        assertTrue(events.get(0).startsWith("board ok "));

        // A LOGOUT request sent straight through the sdk; after it, the upload returns null and
        // adds no event, leaving events at 2.
        sdk.sendRequest(new com.belrazo.isdk.protocol.JsonRequest("LOGOUT") {{ setRequestId("out"); }}, null);
        // Clearing the listener lets the upload go straight to the logout check instead of waiting
        // for an answer.
        importer.setCustomChatContentListener(null);
        assertNull(importer.uploadResourceFile(null, file("a.txt", "a").getPath(), "a", false, null, cb("upload")));
        idle();
        assertEquals(2, events.size());
    }
}
