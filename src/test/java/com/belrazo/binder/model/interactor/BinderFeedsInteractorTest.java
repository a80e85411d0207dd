/*
 * Tests the feed interactor bound to the test binder. Before each test it subscribes to all feeds
 * and gathers the created, updated and deleted callbacks into lists, while request outcomes go to
 * events. The binder starts empty, so events[0] is "snapshot ok []" and later results are counted
 * from index 1. Tests send, edit, delete, forward, copy and page through messages, and check that
 * the interactor hands back the same feed instances it reported.
 */
package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrazo.binder.model.ModelTestBase;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.coreserver.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** The chat feed of one binder, through the interactor as the binder screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class BinderFeedsInteractorTest extends ModelTestBase {
    private BinderFeedsInteractorImpl feeds;
    /**
     * Filled in arrival order by the subscription callback.
     */
    private final List<BinderFeed> created = new ArrayList<>();
    private final List<BinderFeed> updated = new ArrayList<>();
    private final List<BinderFeed> deleted = new ArrayList<>();

    @Before
    public void subscribe() {
        feeds = new BinderFeedsInteractorImpl();
        feeds.init(binder, new BinderFeedsInteractor.OnBinderFeedCallback() {
            public void onBinderFeedsUpdated(List<BinderFeed> list) {
                updated.addAll(list);
            }

            public void onBinderFeedsCreated(List<BinderFeed> list) {
                created.addAll(list);
            }

            public void onBinderFeedsDeleted(List<BinderFeed> list) {
                deleted.addAll(list);
            }

            public void onBinderTooManyFeeds() {
                // Recorded in events with the request outcomes.
                events.add("too many");
            }
        });
        feeds.subscribeAllFeeds(cb("snapshot"));
        // Drains the looper so the snapshot arrives before any test sends.
        idle();
    }

    private BinderFeed send(String text) {
        feeds.sendTextMessage(text, null, null, cb("send"));
        idle();
        // The created callback fires during idle(), so the last entry is the feed just sent.
        return created.get(created.size() - 1);
    }

    @Test
    public void sentMessageArrivesAsCreatedFeedAndDeleteRemovesIt() {
        // Surrounding spaces are trimmed from the stored text.
        BinderFeed feed = send("  hello  ");

        assertEquals(Arrays.asList("snapshot ok []", "send ok null"), events);
        // A sent text message is a type-102 feed.
        assertEquals(102, feed.getType());
        assertEquals("hello", feed.getBinderComment().getText());
        assertEquals("Ann Lee", feed.getActor().getName());
        assertTrue(feed.getActor().isMyself());

        // With false, deleting reports the same instance as deleted and marks its comment deleted.
        feeds.deleteFeed(feed, false, cb("delete"));
        idle();
        assertEquals(Collections.singletonList(feed), deleted);
        assertTrue(feed.getBinderComment().isDeleted());
    }

    @Test
    public void updateEditsTheCommentAndReportsTheFeedUpdated() {
        BinderFeed feed = send("draft");
        feeds.updateTextMessage(feed, "final", "<b>final</b>", null, null, cb("update"));
        idle();

        // Index 2 follows the snapshot and send results.
        assertEquals("update ok null", events.get(2));
        // The update is reported on the instance already held.
        assertSame(feed, updated.get(0));
        assertEquals("final", feed.getBinderComment().getText());
        assertEquals("<b>final</b>", feed.getBinderComment().getRichText());
    }

    @Test
    public void voiceMessagePlaceholderBecomesTheServersFeed() throws Exception {
        String path = file("voice.m4a", "voice").getPath();
        // The placeholder is made locally and is offline before sending, pointing at the local
        // file.
        BinderFeed placeholder = feeds.createVoiceMessageFeed(path);
        assertTrue(placeholder.isOffline());
        assertEquals(102, placeholder.getType());
        assertEquals(path, placeholder.getBinderComment().getResourcePath());

        feeds.sendVoiceMessage(placeholder, path, 2500L, "listen", cb("voice"));
        idle();

        assertEquals("voice ok null", events.get(1));
        // The server's new feed is reported as the placeholder itself, now online with media and a
        // 2500 duration.
        assertSame(placeholder, created.get(0));
        assertFalse(placeholder.isOffline());
        assertFalse(placeholder.getBinderComment().isOffline());
        assertTrue(placeholder.getBinderComment().hasMedia());
        assertEquals(2500L, placeholder.getBinderComment().getMediaDuration());
    }

    @Test
    public void retrieveFeedsPagesBackThroughTheSameInstances() {
        send("one");
        BinderFeed two = send("two");
        BinderFeed three = send("three");
        List<Collection<BinderFeed>> pages = new ArrayList<>();

        // With no starting point and a count of 2, the page holds the newest two, oldest first.
        feeds.retrieveFeeds(null, 2, null, into(pages));
        idle();

        assertEquals(Arrays.asList(two, three), new ArrayList<>(pages.get(0)));
        // The page reuses the instances reported on creation.
        assertSame(three, new ArrayList<>(pages.get(0)).get(1));
    }

    @Test
    public void forwardPostsIntoTheBoundBinder() {
        feeds.forwardTextMessage(null, "  <i>fwd</i> ", null, cb("fwd"));
        idle();

        assertEquals("fwd ok null", events.get(1));
        // Surrounding spaces are trimmed from the rich text too.
        assertEquals("<i>fwd</i>", created.get(0).getBinderComment().getRichText());
    }

    @Test
    public void favouriteTokenAndStatusAreSetOnTheFeed() {
        BinderFeed feed = send("pin me");
        feeds.setFavorite(feed, true, cb("fav"));
        feeds.createWebAppToken(feed, cb("token"));
        feeds.setFeedStatus(feed, 20, cb("status"));
        // Three requests are queued before one idle(), and their results arrive in call order at
        // indexes 2 to 4.
        idle();

        assertEquals("fav ok null", events.get(2));
        // Only the prefix of the token, the feed id and a dot, is checked.
        assertTrue(events.get(3).startsWith("token ok " + feed.getId() + "."));
        assertEquals("status ok null", events.get(4));
        // The favourite is stored on the user object's favorite_feeds list.
        assertEquals(Collections.singletonList(feed.getId()), store.get(ann).list("favorite_feeds"));
        assertEquals(20, feed.getStatus());

        feeds.setFavorite(feed, false, cb("unfav"));
        idle();
        assertTrue(store.get(ann).list("favorite_feeds").isEmpty());
    }

    @Test
    public void copyFeedResourceIntoNewBinderBinderAndFolder() {
        BinderFeed feed = send("copy me");
        String other = server.addBinder("Other", ann);
        String folderId = store.create("folder", other).id;
        // An instance initializer sets the object id so getUserBinder resolves the other binder.
        UserBinder target = new BinderObject() {{ setObjectId(other); }}.getUserBinder();
        BinderFolder folder = new BinderFolder();
        folder.setObjectId(other);
        folder.setId(folderId);

        // The three overloads copy into a new binder named "Fresh", an existing binder, and a
        // folder of that binder.
        feeds.copyFeedResource(feed, "Fresh", cb("new"));
        feeds.copyFeedResource(feed, target, cb("existing"));
        feeds.copyFeedResource(feed, target, folder, cb("folder"));
        idle();

        assertEquals(Arrays.asList("new ok null", "existing ok null", "folder ok null"), events.subList(2, 5));
        // The other binder receives two copies; the copy to the new binder goes elsewhere.
        assertEquals(2, store.get(other).list("feeds").size());
        BinderFeed copy = BinderFeed.newInstance(store.get(other).list("feeds").get(1), other);
        assertEquals("copy me", copy.getBinderComment().getText());
    }

    @Test
    public void createdTodoCarriesNameNoteAndFeed() {
        List<BinderTodo> todos = new ArrayList<>();
        feeds.createTodo("Review", "by Friday", Collections.singletonList(bob), into(todos));
        idle();

        BinderTodo todo = todos.get(0);
        assertEquals(binderId, todo.getBinderId());
        assertEquals("Review", todo.getName());
        BinderFeed feed = created.get(0);
        assertEquals(600, feed.getType());
        assertEquals(todo, feed.getTodo());
        assertEquals(feed, todo.getOriginalFeed());

        feeds.deleteFeed(feed, false, cb("delete todo"));
        idle();
        assertEquals(Collections.singletonList(feed), deleted);
        assertTrue(todo.isDeleted());
    }

    @Test
    public void deleteAnywayRemovesTheResourceOfAnyFeed() {
        BinderFeed feed = send("gone");
        BinderComment comment = feed.getBinderComment();
        // With true, the feed's resource is removed as well.
        feeds.deleteFeed(feed, true, cb("anyway"));
        idle();

        assertEquals("anyway ok null", events.get(2));
        assertEquals(Collections.singletonList(feed), deleted);
        assertTrue(comment.isDeleted());
    }

    @Test
    public void pendingInvitesArriveAsSnapshotAndChanges() {
        // An invite feed of type 700 is put straight into the binder's delegate_feeds.
        String invite = store.create("feed", binderId).set("type", 700).id;
        store.get(binderId).addTo("delegate_feeds", invite);
        List<Collection<BinderFeed>> snapshots = new ArrayList<>();
        feeds.subscribePendingInvites(into(snapshots));
        idle();
        assertEquals(invite, snapshots.get(0).iterator().next().getId());

        // A DELETE change on delegate_feeds reaches the deleted callback.
        server.publish(new Server.Change(binderId, "delegate_feeds", invite, "DELETE", null));
        idle();
        assertEquals(invite, deleted.get(0).getId());

        feeds.cleanup();
        // After cleanup, an ADD change no longer reaches the created callback.
        server.publish(new Server.Change(binderId, "delegate_feeds", invite, "ADD", null));
        idle();
        assertTrue(created.isEmpty());
    }
}
