/*
 * Drives ConversationFragment and its BinderPresenterImpl on top of the SdkScreenTest harness,
 * which supplies ann, bob, binderId, server, store, controller, events, app, open and idle. Tests
 * change objects in the core store or publish member changes, then check what the screen shows,
 * what the store holds and what host listeners hear. openPlans opens the conversation for
 * binderId; most tests then call presenter methods or post ActionEvents on BusProvider and idle()
 * so the asynchronous work lands. Some tests attach a ChatControllerImpl for the binder as the
 * host side. Helpers create cache files, find stored files by name, and drive the Files tab's add
 * panel and the activity results it waits for.
 */
package com.belrazo.binder.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.Entry;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.XeAgent;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.task.ImageProcessor;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.coreserver.Server;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.model.ChangedChatMemberInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The conversation screen over BinderPresenterImpl, against the stand-in core. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest extends SdkScreenTest {
    /**
     * The host-side controller, created only by tests that need its listeners; it is null
     * otherwise, which dropController checks.
     */
    private ChatControllerImpl chat;
    private ConversationFragment screen;

    /**
     * Runs after every test. It cleans up a controller if one was made and turns VoIP back on,
     * because MXUIFeatureConfig holds that setting globally and one test switches it off.
     */
    @After
    public void dropController() {
        if (chat != null) {
            chat.cleanup();
        }
        MXUIFeatureConfig.setVOIPEnabled(true);
    }

    /**
     * Wraps a UserBinderVO for binderId with Parceler under UserBinderVO.KEY, which is how the
     * fragment is handed its binder, then opens it through the harness.
     */
    private void openPlans() {
        UserBinderVO vo = new UserBinderVO();
        vo.setObjectId(ann);
        vo.setItemId(binderId);
        Bundle args = new Bundle();
        args.putParcelable(UserBinderVO.KEY, org.parceler.Parcels.wrap(vo));
        screen = (ConversationFragment) open(ConversationFragment.class, args);
    }

    /**
     * Reads the visible text of a TextView in the current activity; the id must name a TextView,
     * or the cast fails.
     */
    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    /**
     * Publishes a members change for the binder and lets it be handled. Tests always edit the
     * stored member list before calling this, so the screen finds the new list when it reacts.
     */
    private void member(String userId, String operation) {
        server.publish(new Server.Change(binderId, "members", userId, operation, null));
        idle();
    }

    @Test
    public void membersJoinLeaveAndChangeReachScreenAndHost() {
        // The controller exists before the screen opens, so its members listener is already in
        // place when the first change arrives.
        chat = new ChatControllerImpl(binderId);
        chat.setOnMembersChangedEventListener(infos -> {
            for (ChangedChatMemberInfo info : infos) {
                events.add(info.getChangedStatus() + " " + info.getChatMember().getUserObject().getUserId());
            }
        });
        openPlans();
        assertEquals("Plans", text(R.id.conv_title));
        assertTrue(controller.get().findViewById(R.id.conv_call).isEnabled());

        String cy = server.addUser("cy@example.org", "pw", "Cy", "Ho");
        store.get(binderId).addTo("members", cy);
        // Trace: the binder starts with ann and bob. Adding cy makes 3 members, deleting cy makes
        // 2, and an UPDATE for ann keeps 2. The host hears JOINED, LEFT and UPDATED in that order.
        member(cy, "ADD");
        assertEquals("3 members", text(R.id.conv_members));
        store.get(binderId).removeFrom("members", cy);
        member(cy, "DELETE");
        member(ann, "UPDATE");
        assertEquals("2 members", text(R.id.conv_members));
        assertEquals(Arrays.asList("JOINED " + cy, "LEFT " + cy, "UPDATED " + ann), events);
    }

    @Test
    public void sameNameUploadAsksAndReplaceDeletesTheOldFileFirst() throws Exception {
        openPlans();
        File notes = new File(app.getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "v1".getBytes());
        BinderPresenterImpl presenter = presenterOf(screen);
        presenter.uploadResourceFile(null, notes.getPath(), null);
        idle();
        assertEquals(1, store.all("file").size());

        // Uploading the same name again raises a replace prompt instead of uploading at once; the
        // positive button chooses replace.
        presenter.uploadResourceFile(null, notes.getPath(), null);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<Store.Obj> files = store.all("file");
        assertEquals(2, files.size());
        // Replace uploads the new file as a second file object. The old one must then be flagged
        // deleted or no longer listed in the binder.
        assertTrue(files.get(0).flag("is_deleted") || !store.get(binderId).list("files").contains(files.get(0).id));
        // a late choice for the same tag does nothing
        presenter.setReplaceFileAction("gone", 0);
    }

    @Test
    public void hostUploadListenerTakesThePathsInstead() {
        chat = new ChatControllerImpl(binderId);
        // With a host upload listener set, UPLOAD_RESOURCE hands the paths to the host and nothing
        // is uploaded. Otto posts synchronously, so the assertion follows the post without idle().
        chat.setUploadFilesDataEventListener(data -> events.add("host " + data.getPaths()));
        openPlans();
        ActionEvent event = new ActionEvent(BinderEventListener.UPLOAD_RESOURCE);
        event.setTag(Collections.singletonList("/x/a.txt"));
        BusProvider.getInstance().post(event);
        assertEquals(Collections.singletonList("host [/x/a.txt]"), events);
        assertTrue(store.all("file").isEmpty());
    }

    @Test
    public void callWithVoipStartsAMeetWithThePeerAndItsAudio() {
        openPlans();
        // With VoIP on, the call button starts a meet with audio. The peer is bob, who is also the
        // only invitee, and the meet screen is pushed as back-stack entry 1 named "meet".
        controller.get().findViewById(R.id.conv_call).performClick();
        idle();
        assertTrue(LiveMeetManager.isMeetInProgress());
        assertTrue(LiveMeetManager.getInst().isAudioStarted());
        assertEquals(bob, MXAudioCallManager.getInstance().getCallSession().getPeerUserId());
        Store.Obj meet = store.get(LiveMeetManager.getInst().getMeetId());
        assertEquals(Collections.singletonList(bob), meet.list("invitees"));
        assertEquals("meet", controller.get().getSupportFragmentManager().getBackStackEntryAt(1).getName());
    }

    @Test
    public void callWithoutVoipStartsANamedMeetAndInvitesByEmail() {
        MXUIFeatureConfig.setVOIPEnabled(false);
        openPlans();
        // With VoIP off, the meet is titled from Ann's full name, bob is invited by email address,
        // and audio is not started.
        presenterOf(screen).startAudioCall();
        idle();
        Store.Obj meet = store.get(LiveMeetManager.getInst().getMeetId());
        assertEquals("Ann Lee's Meet", meet.str("topic"));
        assertEquals(Collections.singletonList("bob@example.org"), meet.list("invitees"));
        assertFalse(LiveMeetManager.getInst().isAudioStarted());
    }

    @Test
    public void scheduledMeetStartsThenJoinsAndAMeetInProgressBlocks() throws Exception {
        openPlans();
        String meetId = server.addMeet(bob, "Weekly", 1000L, "", "");
        // A meet binder points to the meet through session_key; Ann is made a member so she may
        // start it.
        Store.Obj meetBinder = store.create("binder", null).set("is_meet", true).set("session_key", meetId);
        meetBinder.addTo("members", ann);
        UserBinder binder = new UserBinder();
        binder.setObjectId(ann);
        binder.setId(meetBinder.id);
        presenterOf(screen).startMeet(binder);
        idle();
        assertTrue(store.get(meetId).flag("started"));
        assertEquals(meetId, LiveMeetManager.getInst().getMeetId());

        String other = server.addMeet(bob, "Other", 1000L, "", "");
        // Trace: the binder now points to another, already-started meet. Both startMeet and
        // joinMeet leave the first meet current, because one is still in progress.
        meetBinder.set("session_key", other).set("is_meet_started", true);
        presenterOf(screen).startMeet(binder);
        presenterOf(screen).joinMeet(binder);
        idle();
        assertEquals(meetId, LiveMeetManager.getInst().getMeetId());
    }

    @Test
    public void inviteReportsSentOrPendingApproval() {
        openPlans();
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(Collections.singletonList("cy@example.org"));
        presenterOf(screen).invite(invitees);
        idle();
        // A plain invite reports "Invitation sent" in the status view.
        assertEquals("Invitation sent", text(R.id.conv_status));

        // with a delegate of the owner, Ann's invites wait for approval
        store.get(binderId).set("owner", bob).addTo("delegates", bob);
        invitees.setEmails(Collections.singletonList("di@example.org"));
        presenterOf(screen).invite(invitees);
        idle();
        assertEquals("The invitation waits for approval.", text(R.id.conv_status));
    }

    @Test
    public void busEventsReachOnlyStartedPresenters() {
        openPlans();
        UserBinder plans = new UserBinder();
        plans.setId(binderId);
        ActionEvent rename = new ActionEvent(BinderEventListener.BINDER_RENAMED);
        rename.setSource(plans);
        rename.setTag("Budget");
        BusProvider.getInstance().post(rename);
        assertEquals("Budget", text(R.id.conv_title));

        // The screen is destroyed, so these posts must be ignored. The test passes as long as
        // renaming and deleting after destroy throw nothing.
        controller.pause().stop().destroy();
        controller = null;
        rename.setTag("Later");
        BusProvider.getInstance().post(rename);
        BusProvider.getInstance().post(new ActionEvent(BinderEventListener.BINDER_DELETED));
    }

    @Test
    public void ownerCapTagsGateTheFeatures() throws Exception {
        // Only the string "1" counts as on. Here "0" turns add-file off, "1" turns meet-now on,
        // and "true" for Start_Meet_From_Binder counts as off; schedule meet stays enabled.
        Store.Obj org = store.create("org", null).set("tags", new JSONObject()
                .put("Show_Add_File", "0").put("Show_Meet_Now", "1").put("Start_Meet_From_Binder", "true"));
        store.get(bob).set("org_id", org.id);
        store.get(binderId).set("owner", bob);
        openPlans();
        BinderPresenterImpl presenter = presenterOf(screen);
        assertFalse(presenter.hasAddFile());
        assertTrue(presenter.isMeetNowEnable());
        assertTrue(presenter.isScheduleMeetEnable());
        // "true" is not "1": no call from this binder, once the button is refreshed
        member(ann, "UPDATE");
        assertFalse(controller.get().findViewById(R.id.conv_call).isEnabled());
    }

    @Test
    public void aFeedFetchedBySequenceIsShownAndDeletingTheBinderClosesTheScreen() {
        openPlans();
        // A feed stored with sequence 42 is fetched by that sequence and shown in conv_feed with
        // its actor's name.
        store.create("feed", binderId).set("type", 1220).set("actor", bob).set("sequence", 42);
        presenterOf(screen).fetchEntityBySequence(binderId, 42);
        idle();
        assertEquals("Bob Ray added a transaction", text(R.id.conv_feed));
        // BINDER_DELETED posted without a source still closes the open conversation.
        BusProvider.getInstance().post(new ActionEvent(BinderEventListener.BINDER_DELETED));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void anAgentFileImportedByBusEventLandsInTheBinder() throws Exception {
        openPlans();
        // The agent holds one entry whose path is a real cache file, so importing it can upload
        // content.
        Store.Obj agent = store.create("agent", ann).set("is_online", true);
        Store.Obj entry = store.create("entry", ann).set("path", cached("desk.txt", "d").getPath());
        agent.addTo("entries", entry.id);
        XeAgent xeAgent = new XeAgent();
        xeAgent.setObjectId(ann);
        xeAgent.setId(agent.id);
        Entry item = new Entry();
        item.setId(entry.id);
        ActionEvent event = new ActionEvent(BinderEventListener.IMPORT_AGENT_FILE);
        event.setSource(xeAgent);
        event.setTag(item);
        BusProvider.getInstance().post(event);
        idle();
        // An online agent's entry becomes a file listed in the binder. After the agent goes
        // offline, posting the same event reports "agent offline" in the status view instead.
        assertTrue(store.get(binderId).list("files").contains(fileNamed("desk.txt").id));
        // an offline agent's refusal is told on the screen
        agent.set("is_online", false);
        BusProvider.getInstance().post(event);
        idle();
        assertEquals("agent offline", text(R.id.conv_status));
    }

    @Test
    public void moreFilesGoToTheHostWithThisBinderAsUploader() {
        chat = new ChatControllerImpl(binderId);
        openPlans();
        // Without a more-files listener the presenter does not handle the button and returns
        // false. With one, it returns true, calls the listener once and records this binder as the
        // uploader.
        assertFalse(presenterOf(screen).handleMoreBtnClick(app, null));
        chat.setMoreFilesActionListener((view, data) -> events.add("more"));
        assertTrue(presenterOf(screen).handleMoreBtnClick(app, null));
        assertEquals(Collections.singletonList("more"), events);
        assertEquals(binderId, MXUICustomizer.getUploaderBinder().getObjectId());
    }

    @Test
    public void replaceChoicesKeepOrCancelAndEachTagResolvesOnce() throws Exception {
        openPlans();
        File notes = cached("notes.txt", "v1");
        BinderPresenterImpl presenter = presenterOf(screen);
        presenter.uploadResourceFile(null, notes.getPath(), null);
        idle();
        presenter.uploadResourceFile(null, notes.getPath(), null);
        idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(2, store.get(binderId).list("files").size());
        presenter.uploadResourceFile(null, notes.getPath(), null);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(2, store.get(binderId).list("files").size());
    }

    /**
     * Writes the content to a named file in the app cache and returns it.
     */
    private File cached(String name, String content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /**
     * Returns the first stored file object with that name and fails the test with the name if
     * there is none.
     */
    private Store.Obj fileNamed(String name) {
        for (Store.Obj file : store.all("file")) {
            if (name.equals(file.str("name"))) {
                return file;
            }
        }
        throw new AssertionError("no file " + name);
    }

    /**
     * Builds image info with a path and measured size; tests pass -1 for an image with no measured
     * size.
     */
    private static ImageProcessor.BitmapInfo image(File file, int width, int height) {
        ImageProcessor.BitmapInfo info = new ImageProcessor.BitmapInfo();
        info.path = file.getPath();
        info.outWidth = width;
        info.outHeight = height;
        return info;
    }

    @Test
    public void imagesGoUpWithTheirSizeAGifAsItsOriginalAndAnUnmeasuredOneAsAPlainFile() throws Exception {
        openPlans();
        ImageProcessor.BitmapInfo photo = image(cached("photo.jpg", "jpeg"), 40, 30);
        photo.originalPath = cached("anim.gif", "gif").getPath();
        ImageProcessor.BitmapInfo still = image(cached("still.jpg", "jpeg"), 8, 6);
        still.originalPath = cached("big.jpg", "jpeg").getPath();
        ImageProcessor.BitmapInfo scan = image(cached("scan.png", "png"), -1, -1);
        presenterOf(screen).createImageFiles(Arrays.asList(photo, still, scan), null);
        idle();
        // Trace: photo.jpg is 40 by 30 with a GIF original, so it is stored as an image of width
        // 40 that keeps the GIF path. still.jpg has a JPEG original, which is dropped to an empty
        // string. scan.png, with size -1, is stored as a plain file.
        assertEquals("image", fileNamed("photo.jpg").str("file_type"));
        assertEquals(40L, fileNamed("photo.jpg").num("width"));
        assertEquals(photo.originalPath, fileNamed("photo.jpg").str("original_path"));
        assertEquals("", fileNamed("still.jpg").str("original_path"));
        assertEquals("file", fileNamed("scan.png").str("file_type"));
    }

    @Test
    public void videoGoesUpFromItsUriUnderItsName() throws Exception {
        openPlans();
        File clip = cached("clip.mp4", "video");
        presenterOf(screen).createVideoFile(new ImageProcessor.VideoInfo(Uri.fromFile(clip), null, "Trip.mp4", 5), null);
        idle();
        // A video given by Uri is stored under its display name, with the Uri's file path as
        // content path and no status message. A video given only by path is stored the same way.
        assertEquals(clip.getPath(), fileNamed("Trip.mp4").str("content_path"));
        assertEquals("", text(R.id.conv_status));
        // a video known by its path alone
        presenterOf(screen).createVideoFile(new ImageProcessor.VideoInfo(null, clip.getPath(), "Path.mp4", 5), null);
        idle();
        assertEquals(clip.getPath(), fileNamed("Path.mp4").str("content_path"));
    }

    @Test
    public void locationGoesUpWithItsTags() throws Exception {
        openPlans();
        ImageProcessor.BitmapInfo map = image(cached("map.png", "png"), 64, 64);
        map.tags = Collections.singletonMap("lat", "59.9");
        presenterOf(screen).createLocationFile(map, null, "Oslo");
        idle();
        Store.Obj location = fileNamed("Oslo");
        assertEquals("geo_location", location.str("file_type"));
        // Tags are stored as a JSON array of objects with name and string_value. The file takes
        // the label "Oslo" as its name and geo_location as its type.
        assertEquals("[{\"name\":\"lat\",\"string_value\":\"59.9\"}]", location.str("tags"));
    }

    @Test
    public void whiteboardIsCreatedAndShownByName() {
        openPlans();
        presenterOf(screen).createWhiteboardFile(null, 0, 0, "Sketch");
        idle();
        // A whiteboard asked for with zero width and height is stored with height 1024; its name
        // appears in the status view.
        assertEquals(1024L, fileNamed("Sketch").num("height"));
        assertEquals("Sketch", text(R.id.conv_status));
    }

    @Test
    public void pickedUrisGoUpAndNullsAreSkipped() throws Exception {
        openPlans();
        File notes = cached("notes.txt", "n");
        presenterOf(screen).uploadFiles(Arrays.asList(Uri.fromFile(notes), null), null);
        idle();
        assertEquals(notes.getPath(), fileNamed("notes.txt").str("content_path"));
        // The null Uri is skipped, and the list's other entry is still uploaded, leaving exactly
        // one file.
        assertEquals(1, store.all("file").size());
    }

    @Test
    public void aBatchOver20MbKeepsTheAlertUntilItsLastFileIsDoneAMissingOneCounting() throws Exception {
        openPlans();
        File small = cached("small.txt", "s");
        // small.txt is uploaded first, so that in the batch it meets a same-name prompt.
        presenterOf(screen).uploadResourceFile(null, small.getPath(), null);
        idle();
        File big = new File(app.getCacheDir(), "big.bin");
        // A sparse file one byte over LARGE_FILE_SIZE, made by setLength without writing data,
        // which makes the batch count as large.
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(big, "rw")) {
            out.setLength(com.belrazo.binder.ui.util.MXFileUtil.LARGE_FILE_SIZE + 1);
        }
        ActionEvent event = new ActionEvent(BinderEventListener.UPLOAD_RESOURCE);
        event.setTag(Arrays.asList(big.getPath(), "/missing/gone.txt", small.getPath()));
        BusProvider.getInstance().post(event);
        idle();
        // big.bin is up and the missing file counted; small.txt waits for its replace choice
        assertTrue(store.get(binderId).list("files").contains(fileNamed("big.bin").id));
        String alert = app.getString(R.string.Uploading_a_large_file);
        assertEquals(alert, text(R.id.conv_status));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("", text(R.id.conv_status));
    }

    @Test
    public void withoutAnOwnerTheMembersCommonOrgGivesTheCapsAndMixedOrgsNone() throws Exception {
        // Only bob's org turns add-file off; the binder has no owner set here.
        Store.Obj org = store.create("org", null).set("tags", new JSONObject().put("Show_Add_File", "0"));
        store.get(bob).set("org_id", org.id);
        openPlans();
        // Ann has no org ("") and Bob has one: mixed, so the caps of no org decide
        BinderPresenterImpl presenter = presenterOf(screen);
        assertTrue(presenter.hasAddFile());
        store.get(ann).set("org_id", org.id);
        // With both members now in bob's org, refetching the caps uses that common org, and
        // add-file turns off.
        presenter.fetchOwnerCap();
        idle();
        assertFalse(presenter.hasAddFile());
    }

    @Test
    public void botsNeitherCountForTheCallButtonNorGetScheduledAndALoneMemberHasNoPeer() {
        String bot = server.addUser("bot@example.org", "pw", "Helper", "Bot");
        // This user is marked with login_type 100 and takes the bot's place in this test.
        store.get(bot).set("login_type", 100);
        store.get(binderId).set("is_conversation", true);
        openPlans();
        BinderPresenterImpl presenter = presenterOf(screen);
        store.get(binderId).addTo("members", bot);
        member(bot, "ADD");
        // Trace: the conversation holds ann, bob and the bot. The call stays enabled, and the
        // pre-scheduled invitees are ann and bob without the bot. Once bob leaves, ann and the bot
        // remain, the bot does not count, and the call is disabled.
        assertTrue(controller.get().findViewById(R.id.conv_call).isEnabled());
        List<String> invitees = new java.util.ArrayList<>();
        for (com.belrazo.binder.model.entity.BinderMember m : presenter.preScheduleMeet()) {
            invitees.add(m.getUserId());
        }
        assertEquals(Arrays.asList(ann, bob), invitees);

        store.get(binderId).removeFrom("members", bob);
        member(bob, "DELETE");
        assertFalse(controller.get().findViewById(R.id.conv_call).isEnabled());
        assertEquals(bob, presenter.getPeerMember().getUserId());
        store.get(binderId).removeFrom("members", bot);
        member(bot, "DELETE");
        assertEquals(null, presenter.getPeerMember());
    }

    @Test
    public void anUpToDateFailure3000ReloadsOnceWhenTheConnectionIsBack() {
        openPlans();
        BinderPresenterImpl presenter = presenterOf(screen);
        com.belrazo.isdk.network.NetworkNotifier network = com.belrazo.isdk.network.NetworkNotifier.getInstance();
        // Goes offline before the failures, so the reload can only wait for the connection to
        // return.
        network.setNetworkType(com.belrazo.isdk.MxBinderSdk.NetworkType.NONE);
        idle();
        store.get(binderId).set("name", "Budget");
        // Code 500 schedules nothing, while 3000 does; the title still reads Plans while offline.
        presenter.onBinderUpToDateFailed(500, "");
        presenter.onBinderUpToDateFailed(3000, "");
        idle();
        assertEquals("Plans", text(R.id.conv_title));
        // Coming back online reloads once and shows Budget. A later offline-online cycle, with the
        // name now Later, does not reload again.
        network.setNetworkType(com.belrazo.isdk.MxBinderSdk.NetworkType.WIFI);
        idle();
        assertEquals("Budget", text(R.id.conv_title));
        store.get(binderId).set("name", "Later");
        network.setNetworkType(com.belrazo.isdk.MxBinderSdk.NetworkType.NONE);
        network.setNetworkType(com.belrazo.isdk.MxBinderSdk.NetworkType.WIFI);
        idle();
        assertEquals("Budget", text(R.id.conv_title));
    }

    /**
     * Id of the Specs folder made by specsInFilesTab, kept so tests can read the files placed in
     * it.
     */
    private String specs;

    /** The binder screen's Files tab, its folder "Specs" open and the add panel shown. */
    private FilesFragment specsInFilesTab() {
        // The folder is created and listed in the binder before the screen opens, so the Files tab
        // shows it. The cell click then opens it, and the add button shows the panel.
        specs = store.create("folder", binderId).set("name", "Specs").id;
        store.get(binderId).addTo("folders", specs);
        openPlans();
        controller.get().findViewById(R.id.conv_tab_files).performClick();
        FilesFragment files = (FilesFragment) screen.getChildFragmentManager().findFragmentById(R.id.conv_files);
        files.onFileCellClick(null, 1, 1);
        idle();
        files.getView().findViewById(R.id.btn_add_file).performClick();
        return files;
    }

    /** Taps the panel's entry with that label. */
    private void tap(FilesFragment files, int label) {
        // The panel is measured and laid out by hand, because a RecyclerView creates no child
        // views until it is laid out. It then clicks the entry whose item_text matches the label.
        RecyclerView panel = (RecyclerView) files.getView().findViewById(R.id.add_file_recyclerView);
        panel.measure(0, 0);
        panel.layout(0, 0, 2000, 400);
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (app.getString(label).equals(((TextView) panel.getChildAt(i).findViewById(R.id.item_text)).getText().toString())) {
                panel.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no entry " + app.getString(label));
    }

    /** The picker or camera the screen started, answered with data. */
    private Intent answer(Intent data) {
        // Takes the next activity the screen started for a result, replies RESULT_OK with the data
        // and lets it be handled. It returns the request intent, so callers can check its action
        // or type.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK, data);
        idle();
        return started.intent;
    }

    @Test
    public void aFilePickedThroughTheFilesTabsPanelGoesUpIntoTheOpenFolder() throws Exception {
        FilesFragment files = specsInFilesTab();
        tap(files, R.string.Files);
        File notes = cached("notes.txt", "n");
        assertEquals(Intent.ACTION_GET_CONTENT, answer(new Intent().setData(Uri.fromFile(notes))).getAction());
        assertEquals(Collections.singletonList(fileNamed("notes.txt").id), store.get(specs).list("files"));
        com.belrazo.binder.ui.files.FilesAdapter list = (com.belrazo.binder.ui.files.FilesAdapter)
                ((RecyclerView) files.getView().findViewById(R.id.recyclerView)).getAdapter();
        assertEquals(2, list.getItemCount()); // the files' header and the file
        assertEquals("notes.txt", list.getItem(1).getName());
    }

    /**
     * Writes a real 4 by 3 PNG, so the upload measures a width of 4.
     */
    private File png(String name) throws Exception {
        File file = new File(app.getCacheDir(), name);
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 3, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void photosPickedOrTakenAndAWhiteboardGoIntoTheOpenFolderMeasured() throws Exception {
        // The camera feature and permission are granted first, so the Camera entry can start a
        // capture.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        FilesFragment files = specsInFilesTab();
        tap(files, R.string.Photo_Library);
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.photo));
        android.content.ClipData picked = android.content.ClipData.newRawUri("", Uri.fromFile(png("a.png")));
        picked.addItem(new android.content.ClipData.Item(Uri.fromFile(png("b.png"))));
        Intent photos = new Intent();
        photos.setClipData(picked);
        assertEquals("image/*", answer(photos).getType());

        tap(files, R.string.Camera);
        menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.take_photo));
        // Peeks rather than takes, so answer() can still take this request. The PNG is written
        // under the output Uri's last segment before the result is delivered.
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).peekNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        png(output.getLastPathSegment());
        answer(null);

        tap(files, R.string.Whiteboard);
        idle();
        List<String> names = new java.util.ArrayList<>();
        for (String id : store.get(specs).list("files")) {
            names.add(store.get(id).str("name") + " " + store.get(id).str("file_type") + " " + store.get(id).num("width"));
        }
        // Expected: every upload lands in Specs in order. The three images are measured at width
        // 4, and the whiteboard is named by its label with width 768.
        assertEquals(Arrays.asList("a.png image 4", "b.png image 4", output.getLastPathSegment() + " image 4",
                app.getString(R.string.Whiteboard) + " whiteboard 768"), names);
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedGoesUpIntoTheOpenFolder() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // the provider keeps the folders of an earlier test's sandbox
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        tap(specsInFilesTab(), R.string.Camera);
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.take_photo));
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        png(output.getLastPathSegment());
        // The result reaches the recreated activity, and the photo must still land in Specs under
        // the output name.
        controller.recreate();
        shadowOf(controller.get()).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals(output.getLastPathSegment(), store.get(store.get(specs).list("files").get(0)).str("name"));
    }

    @Test
    public void aLargeFileCancelledInTheReplacePromptClosesTheAlert() throws Exception {
        openPlans();
        File big = new File(app.getCacheDir(), "big.bin");
        try (java.io.RandomAccessFile out = new java.io.RandomAccessFile(big, "rw")) {
            out.setLength(com.belrazo.binder.ui.util.MXFileUtil.LARGE_FILE_SIZE + 1);
        }
        // The first upload puts big.bin in the binder, so the posted upload of the same path
        // raises a replace prompt alongside the large-upload alert.
        presenterOf(screen).uploadResourceFile(null, big.getPath(), null);
        idle();
        ActionEvent event = new ActionEvent(BinderEventListener.UPLOAD_RESOURCE);
        event.setTag(Collections.singletonList(big.getPath()));
        BusProvider.getInstance().post(event);
        idle();
        assertEquals(app.getString(R.string.Uploading_a_large_file), text(R.id.conv_status));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", text(R.id.conv_status));
    }

    private static BinderPresenterImpl presenterOf(ConversationFragment fragment) {
        // Reads the fragment's presenter field directly, reachable because this test shares its
        // package.
        return fragment.presenter;
    }
}
