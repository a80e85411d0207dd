/*
 * Robolectric tests of the meet screen, driven the way the page drives it: every step is a
 * ucaPlugin call through the page bridge, and every check is either a view of BelrazoMeet or a
 * string the page received. setUp clears the delegate, resets the server and adds one user with
 * one meet. It then starts the page, sets the two banner strings and links the user. Each test
 * starts BelrazoMeet from the Intent that a page call queued. tearDown leaves any live meet,
 * because LiveMeetManager's meet state is static and would otherwise carry into the next test.
 */
package com.prisavik.ucaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.coreserver.CoreServer;
import com.belrazo.coreserver.Server;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.prisavik.ucang.Page;
import com.prisavik.ucang.R;
import com.prisavik.ucang.RecordingWebView;
import com.prisavik.ucang.wrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The page links a user and opens a meet through ucaPlugin; BelrazoMeet shows it over the meet
 * engine stand-in and reports to the page through ANDROID_PLUGIN.belrazoReportResult.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BelrazoMeetTest {
    private Server server;
    private String meetId;
    private Page page;

    @Before
    public void setUp() {
        // This also runs in tearDown, so each test starts from the same delegate state whatever
        // the test before it left behind.
        ApplicationDelegate.getInstance().cleanup(true);
        CoreServer.reset();
        server = CoreServer.server();
        String ann = server.addUser("ann@example.org", "pw-ann", "Ann", "Lee");
        meetId = server.addMeet(ann, "Weekly", 0, "", "UTC");
        page = Page.start();
        // These strings come back in theBannerCountsTheCallTime: the first is the idle banner
        // text, and the second is the prefix shown before the running call time.
        page.call("ucaPlugin", "belrazoSetLocaleStrings", "Tap to minimise", "Back to call");
        page.call("ucaPlugin", "belrazoLink", "ann@example.org", "pw-ann");
        // A link result of 0 with an empty message is what every test here relies on; any other
        // reply fails in setUp, before a test body runs.
        assertTrue(page.sent().contains("ANDROID_PLUGIN.belrazoLinkResult(0, \"\")"));
    }

    @After
    public void tearDown() {
        // The check is needed because a failed join, as in the M404 test, leaves no meet to leave.
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInst().leaveMeet();
        }
        ApplicationDelegate.getInstance().cleanup(true);
    }

    /**
     * The expected bridge call for a JSON report, with each double quote escaped for the JS string
     * literal; for example {"messageId":36} becomes
     * ANDROID_PLUGIN.belrazoReportResult("{\"messageId\":36}"). Callers compare with contains, so
     * spacing must match the sent text exactly, including the space after each comma.
     */
    private static String report(String json) {
        return "ANDROID_PLUGIN.belrazoReportResult(\"" + json.replace("\"", "\\\"") + "\")";
    }

    /** The activity the page's call started, running. */
    private ActivityController<BelrazoMeet> started(String method, Object... args) {
        page.call("ucaPlugin", method, args);
        // The Intent is taken from the page's activity, the one the call was made through; setup
        // then creates and resumes the screen, and the idle that follows comes before any
        // assertion.
        Intent intent = shadowOf(page.activity).getNextStartedActivity();
        ActivityController<BelrazoMeet> meet = Robolectric.buildActivity(BelrazoMeet.class, intent).setup();
        Page.idle();
        return meet;
    }

    private ActivityController<BelrazoMeet> join() {
        ActivityController<BelrazoMeet> meet = started("belrazoJoinMeet", meetId);
        // Joining counts as done only once report 25 carrying this meet's id has reached the page.
        assertTrue(page.sent().contains(report("{\"messageId\":25, \"data\":{\"meetID\":\"" + meetId + "\"}}")));
        return meet;
    }

    @Test
    public void thePageJoinsAMeetAndBelrazoMeetShowsIt() {
        ActivityController<BelrazoMeet> controller = join();
        BelrazoMeet meet = controller.get();
        // The hidden spinner and the fragment in meet_frame together show that the join finished
        // and the meet view was attached.
        assertEquals(View.GONE, meet.findViewById(R.id.belrazo_meet_progress_spinner).getVisibility());
        assertNotNull(meet.getSupportFragmentManager().findFragmentById(R.id.meet_frame));
        assertEquals("Weekly", ((TextView) meet.findViewById(R.id.meet_topic)).getText().toString());
        assertEquals("Tap to minimise", ((TextView) meet.findViewById(R.id.belrazo_meet_banner)).getText().toString());
        // the config: meet id, link and minimize off, VoIP on
        assertEquals(View.GONE, meet.findViewById(R.id.meet_id).getVisibility());
        assertEquals(View.GONE, meet.findViewById(R.id.meet_link).getVisibility());
        assertEquals(View.GONE, meet.findViewById(R.id.btn_meet_minimize).getVisibility());
        assertEquals(View.VISIBLE, meet.findViewById(R.id.btn_meet_voip).getVisibility());
        // setUp added only one user after the reset, so index 0 is that user, expected among the
        // meet's participants.
        assertTrue(server.store.get(meetId).list("participants").contains(server.store.all("user").get(0).id));

        // Leaving the screen drops its session and controller; the meet goes on.
        meet.findViewById(R.id.belrazo_meet_banner).performClick();
        // Destroying the screen must drop the session controller registered under the meet id,
        // while the meet itself stays in progress for belrazoShowMeet below.
        controller.destroy();
        assertNull(ActionListenerManager.getInstance().getObject(meetId, "MeetSessionController"));
        assertTrue(LiveMeetManager.isMeetInProgress());

        // "show" brings the meet in progress back
        ActivityController<BelrazoMeet> again = started("belrazoShowMeet");
        assertEquals("Weekly", ((TextView) again.get().findViewById(R.id.meet_topic)).getText().toString());
        assertFalse(again.get().isFinishing());
    }

    @Test
    public void aMeetThatCannotBeJoinedIsReportedAndClosed() {
        // An id the server never created; the test expects error report 26 with code 404 and the
        // screen already finishing.
        ActivityController<BelrazoMeet> meet = started("belrazoJoinMeet", "M404");
        assertTrue(page.sent().contains(report("{\"messageId\":26, \"data\":{\"belrazoErrorCode\":404, \"belrazoErrorMessage\":\"no such meet\"}}")));
        assertTrue(meet.get().isFinishing());
    }

    @Test
    public void voipInviteAndTheMeetsEndReachThePage() {
        BelrazoMeet meet = join().get();
        // Report 36 and 37 follow the audio state: 36 after audio starts, 37 after
        // belrazoSetVoIPConnected(false) stops it.
        meet.findViewById(R.id.btn_meet_voip).performClick();
        assertTrue(page.sent().contains(report("{\"messageId\":36}")));
        assertTrue(LiveMeetManager.getInst().isAudioStarted());
        page.call("ucaPlugin", "belrazoSetVoIPConnected", false);
        assertTrue(page.sent().contains(report("{\"messageId\":37}")));
        assertFalse(LiveMeetManager.getInst().isAudioStarted());
        page.call("ucaPlugin", "belrazoSetVoIPConnected", true);
        assertTrue(page.sent().contains(report("{\"messageId\":36}")));

        meet.findViewById(R.id.btn_meet_invite).performClick();
        // The invite screen is started from the application context, so its Intent is read from
        // the application's shadow rather than the page activity.
        assertEquals(wrapper.class.getName(), shadowOf(meet.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.sent().contains(report("{\"messageId\":32, \"data\":{\"meetID\":\"" + meetId + "\"}}")));

        server.endMeet(meetId);
        String sent = page.sent();
        // The order matters: the VoIP-off report 37 must come after the meet-ended report 29, so
        // the search for 37 starts at the index of 29; the whole log is the failure message.
        int ended = sent.indexOf(report("{\"messageId\":29, \"data\":{\"meetID\":\"" + meetId + "\"}}"));
        assertTrue(sent, ended >= 0 && sent.indexOf(report("{\"messageId\":37}"), ended) > ended);
        assertTrue(meet.isFinishing());
        assertFalse(LiveMeetManager.isMeetInProgress());
    }

    @Test
    public void theBannerCountsTheCallTime() {
        BelrazoMeet meet = join().get();
        TextView banner = meet.findViewById(R.id.belrazo_meet_banner);
        // 125000 ms ago is 125 s, which is 2 min 5 s, shown as 02:05.
        page.call("ucaPlugin", "belrazoStartCallTimer", System.currentTimeMillis() - 125000);
        Page.idle();
        assertEquals("Back to call 02:05", banner.getText().toString());
        BelrazoMeet.stopCallTimer();
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so the banner gains an hours field:
        // 01:02:05. The static stop and start act on the same banner as the page calls.
        BelrazoMeet.startCallTimer(System.currentTimeMillis() - 3725000);
        Page.idle();
        assertEquals("Back to call 01:02:05", banner.getText().toString());
        page.call("ucaPlugin", "belrazoStopCallTimer");
        Page.idle();
        assertEquals("Tap to minimise", banner.getText().toString());
    }
}
