/*
 * Checks the page viewer's rules through the screen itself: what each page type permits, which
 * action-sheet entries appear under given rights, chat config and page age, and how sharing,
 * renaming, clip size limits and a requested conversation behave. Each test builds files in the
 * store through the base class, opens the viewer and drives it by clicks, menu picks and looper
 * idling. It then reads the store, the shown views, the latest toast or the started intents. Tests
 * that make a ChatControllerImpl keep it in a field so that it can be cleaned up after the test.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.actionsheet.widget.ActionSheet;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the viewer's doc comments state, grouped by what they decide. */
@RunWith(RobolectricTestRunner.class)
public class PagerRulesTest extends PagerTestBase {
    /**
     * Set only by the tests that need the chat config or a share listener; it stays null in every
     * other test.
     */
    private ChatControllerImpl chat;

    @After
    public void dropController() {
        // The null check lets tests that never made a controller pass through teardown.
        if (chat != null) {
            chat.cleanup();
        }
    }

    /** The titles the page's action sheet offers; the sheet is closed again. */
    private List<String> menuTitles() {
        // Opens the sheet; the titles are then read from its Button views in the order the walk
        // finds them.
        click(R.id.btn_page_more);
        ActionSheet sheet = (ActionSheet) controller.get().getSupportFragmentManager().findFragmentByTag("action_sheet");
        List<String> titles = new ArrayList<>();
        ViewGroupWalker.find(sheet.getView(), v -> {
            if (v instanceof Button) {
                titles.add(((Button) v).getText().toString());
            }
            return false;
        });
        sheet.dismiss();
        idle();
        // Drops the sheet's last button from the list; a sheet with no buttons would make subList
        // throw, since the end index would be -1.
        return titles.subList(0, titles.size() - 1);
    }

    @Test
    public void whatAPageAllowsFollowsItsTypeAndTheUsersRights() throws Exception {
        // file() already gives the file one page of type 20, so the pager holds four pages: types
        // 20, 60, 1 and 10, in that order.
        Store.Obj mixed = file("Mixed", 20, 1);
        for (int type : new int[]{60, 1, 10}) {
            mixed.addTo("pages", store.create("page", binderId).set("file", mixed.id).set("type", type).id);
        }
        openViewer(mixed);
        // One row per page, in the order web note, URL page, pagination, rotation; the third page,
        // of type 1, permits none of them.
        boolean[][] expected = {{true, false, true, false}, {false, true, true, false}, {false, false, false, false},
                {false, false, true, true}};
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            idle();
            assertEquals("page " + i, Arrays.toString(expected[i]), Arrays.toString(new boolean[]{pager.isWebNote(),
                    pager.isUrlPage(), pager.isPaginationEnabled(), pager.canRotatePage()}));
        }
        assertTrue(pager.canCreateToDo());
        // Adding Ann to the binder's viewers takes away rotation and to-dos on the viewer that is
        // already open, without reopening it.
        store.get(binderId).addTo("viewers", ann);
        assertFalse(pager.canRotatePage());
        assertFalse(pager.canCreateToDo());
    }

    @Test
    public void theMenuOffersWhatRightsConfigAndAgeAllow() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat = new ChatControllerImpl(binderId);
        // Sets a 5000 ms limit, so the page made 4000 ms ago is still young enough to offer Delete
        // File.
        chat.getChatConfig().setFileDeleteExpireTime(5000);
        plan = file("Plan.jpg", 10, 1).set("created_time", System.currentTimeMillis() - 4000);
        page(plan, 0).set("has_original_image", true).set("created_time", System.currentTimeMillis() - 4000);
        openViewer(plan);
        assertEquals(Arrays.asList("File Info", "Share", "Copy to…", "Download", "Rotate Page", "View Original Image",
                "Add a To-Do", "Rename File", "Delete File"), menuTitles());
        // older than the config allows: no Delete; no sharing by config
        page(plan, 0).set("created_time", System.currentTimeMillis() - 6000);
        chat.getChatConfig().setShareFileEnabled(false);
        // Only the page's age was moved past the 5000 ms limit, to 6000 ms; the file's own
        // created_time stays at 4000 ms ago.
        assertEquals(Arrays.asList("File Info", "Copy to…", "Download", "Rotate Page", "View Original Image",
                "Add a To-Do", "Rename File"), menuTitles());
        // a viewer may only look
        store.get(binderId).addTo("viewers", ann);
        // As a viewer, only the four look-only entries remain.
        assertEquals(Arrays.asList("File Info", "Copy to…", "Download", "View Original Image"), menuTitles());
    }

    @Test
    public void theHostsShareListenerTakesTheLinkOverTheShareSheet() throws Exception {
        chat = new ChatControllerImpl(binderId);
        List<String> shared = new ArrayList<>();
        // The listener records the link it gets, and the viewer starts no share screen of its own.
        chat.setShareActionListener((view, data) -> shared.add(data.getUrl()));
        openPlan();
        menu(R.string.Share);
        // The expected link is built from the binder id and the opened file's id.
        assertEquals(Arrays.asList("https://links.test/" + binderId + "/" + plan.id), shared);
        assertNull(nextStarted());
    }

    @Test
    public void renamingProposesPageNWithoutANameAndSendsAnyNonEmptyText() throws Exception {
        // A file with an empty name and a single page.
        openViewer(file("", 10, 1));
        menu(R.string.Rename_File);
        AlertDialog dialog = dialog("rename_dlg");
        EditText name = dialog.findViewById(R.id.editText);
        // without a name, the page's number
        assertEquals("Page 1", name.getText().toString());
        // Text made only of spaces still counts as something to send, so the dialog does not
        // refuse it itself.
        name.setText("  ");
        positive(dialog);
        // sent, and refused by the server
        assertEquals(app.getString(R.string.Something_went_wrong_Please_try_again),
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clipsWarnFrom450MiBAndStopBy495MiB() throws Exception {
        allowClips();
        openPlan();
        click(R.id.btn_page_record);
        click(R.id.btn_rec_start);
        // Clips are written to the record directory of the app data folder; after sorting by path,
        // the last file is the one whose size is set below.
        File[] recorded = new File(com.belrazo.binder.ui.app.ApplicationDelegate.getInstance().getAppDataFolder(), "record").listFiles();
        Arrays.sort(recorded);
        try (RandomAccessFile clip = new RandomAccessFile(recorded[recorded.length - 1], "rw")) {
            // 472383488 bytes is 450.5 MiB, which is past the warning mark and is shown as "451MB"
            // against the 500MB limit.
            clip.setLength(472383488L);
            pager.onRecordTimeTick(1);
            assertEquals(app.getString(R.string.Clip_file_size_alert, "451MB", "500MB"), text(R.id.tv_rec_alert));
            // 519045120 bytes is exactly 495 MiB, and the next tick at this size stops the clip
            // and starts the limit screen.
            clip.setLength(519045120L);
            pager.onRecordTimeTick(2);
        }
        idle();
        // The limit message reaches the started screen through its primary fragment arguments.
        Bundle args = nextStarted().getBundleExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS);
        assertEquals(app.getString(R.string.Clip_file_size_limit, "500MB"), args.getString("message"));
    }

    @Test
    public void anAskedForFlowOpensOnceOnlyForTheOpenedPage() throws Exception {
        plan = file("Plan.jpg", 10, 2);
        Bundle ask = new Bundle();
        // Asks the viewer to open the conversation for the page as soon as the viewer opens.
        ask.putBoolean("autoEnableComment", true);
        openViewer(plan, ask);
        Intent flow = nextStarted();
        assertEquals(Navigator.CONVERSATION, screenOf(flow));
        pager.setCurrentItem(1);
        idle();
        // Moving to page 1 and letting 100 ms pass must not start a second conversation screen.
        later(100);
        assertNull(nextStarted());
    }
}
