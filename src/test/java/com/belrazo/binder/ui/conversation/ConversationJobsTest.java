package com.belrazo.binder.ui.conversation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.MXUIFeatureConfig;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.call.mxaudio.MXAudioCallManager;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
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
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The conversation screen over BinderPresenterImpl, against the stand-in core. */
@RunWith(RobolectricTestRunner.class)
public class ConversationJobsTest extends SdkScreenTest {
    private ChatControllerImpl chat;
    private ConversationFragment screen;

    @After
    public void dropController() {
        if (chat != null) {
            chat.cleanup();
        }
        MXUIFeatureConfig.setVOIPEnabled(true);
    }

    private void openPlans() {
        UserBinderVO vo = new UserBinderVO();
        vo.setObjectId(ann);
        vo.setItemId(binderId);
        Bundle args = new Bundle();
        args.putParcelable(UserBinderVO.KEY, org.parceler.Parcels.wrap(vo));
        screen = (ConversationFragment) open(ConversationFragment.class, args);
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void member(String userId, String operation) {
        server.publish(new Server.Change(binderId, "members", userId, operation, null));
        idle();
    }

    @Test
    public void membersJoinLeaveAndChangeReachScreenAndHost() {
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

        presenter.uploadResourceFile(null, notes.getPath(), null);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<Store.Obj> files = store.all("file");
        assertEquals(2, files.size());
        assertTrue(files.get(0).flag("is_deleted") || !store.get(binderId).list("files").contains(files.get(0).id));
        // a late choice for the same tag does nothing
        presenter.setReplaceFileAction("gone", 0);
    }

    @Test
    public void hostUploadListenerTakesThePathsInstead() {
        chat = new ChatControllerImpl(binderId);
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

        controller.pause().stop().destroy();
        controller = null;
        rename.setTag("Later");
        BusProvider.getInstance().post(rename);
        BusProvider.getInstance().post(new ActionEvent(BinderEventListener.BINDER_DELETED));
    }

    @Test
    public void ownerCapTagsGateTheFeatures() throws Exception {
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

    private static BinderPresenterImpl presenterOf(ConversationFragment fragment) {
        return fragment.presenter;
    }
}
