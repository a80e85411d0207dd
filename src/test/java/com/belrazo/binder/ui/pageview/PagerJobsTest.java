/*
 * Exercises the page viewer under Robolectric. Each test opens the viewer on a file, acts through
 * its buttons, menu items, dialogs, raw touch events or event-bus posts, and then checks the store
 * records, the pager adapter's entries, the views, or the intents the viewer starts. A started
 * screen is identified by the fragment class name its intent carries, and its arguments are read
 * from the bundle under KEY_PRIMARY_FRAGMENT_ARGS. Where a started screen must itself run, it is
 * built from that intent, or its result is handed back to the viewer. Another user's actions are
 * imitated by editing the store directly and publishing a Server.Change.
 */
package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The page viewer's jobs, from the start: opened on Ann's file "Plan.jpg" (two photo pages) of her
 * binder "Plans", beside "Memo.png".
 */
@RunWith(RobolectricTestRunner.class)
public class PagerJobsTest extends PagerTestBase {
    @Test
    public void opensTheFilesPagesAmongTheOtherFiles() throws Exception {
        openPlan();
        // The adapter mixes pages and whole files. Plan contributes its two pages, and Memo stays
        // one BinderFile entry at index 2, giving 3 entries.
        List<EntityBase> entries = pager.mPagerAdapter.getPages();
        assertEquals(3, entries.size());
        // The viewer opens on Plan's first page.
        assertEquals(plan.list("pages").get(0), pager.getCurrentPage().getId());
        assertTrue(entries.get(2) instanceof BinderFile);
        assertEquals("Plan.jpg", text(R.id.tv_page_title));
        assertEquals("1 of 2", text(R.id.tv_pagination));
        assertTrue(pager.getPrimaryFragment().getPageContainer() instanceof ImagePageContainer);
    }

    @Test
    public void theFilesAreInTheOrderTheFilesScreenGave() throws Exception {
        // Creation times put the files newest first: Place 4000, Plan 3000, Memo 2000, Old 1000.
        plan = file("Plan.jpg", 10, 2).set("created_time", 3000L);
        file("Memo.png", 10, 1).set("created_time", 2000L);
        file("Old.png", 10, 1).set("created_time", 1000L);
        file("Place.png", 10, 1).set("created_time", 4000L);
        openViewer(plan); // newest first, as the files screen lists them by default
        List<String> names = new java.util.ArrayList<>();
        for (EntityBase entry : pager.mPagerAdapter.getPages()) {
            // A page entry contributes its owning file's name and a file entry its own name, so
            // Plan appears twice, once for each of its pages.
            names.add((entry instanceof BinderPage ? ((BinderPage) entry).getFile() : (BinderFile) entry).getName());
        }
        assertEquals("[Place.png, Plan.jpg, Plan.jpg, Memo.png, Old.png]", names.toString());
        // Plan's first page is at index 1, because Place comes before it.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void aThumbnailSelectsItsPageAndTheNextFileOpensIntoPages() throws Exception {
        openPlan();
        click(R.id.btn_page_thumbs);
        it.sephiroth.android.library.widget.HListView thumbs = view(R.id.page_thumb_list);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        assertEquals(3, thumbs.getAdapter().getCount());
        // Position 1 is Plan's second page.
        thumbs.performItemClick(thumbs.getChildAt(1), 1, 1);
        later(400);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, thumbs.getCheckedItemPosition());
        assertEquals("2 of 2", text(R.id.tv_pagination));
        // Memo, next to the page now shown, was replaced by its page
        assertEquals(page(memo, 0).id, pager.mPagerAdapter.getPage(2).getId());
        assertTrue(pager.mPagerAdapter.getPage(2) instanceof BinderPage);
    }

    @Test
    public void annotationToolsGoToThePageAndUndoFollowsTheHistory() throws Exception {
        openPlan();
        click(R.id.btn_page_annotation);
        PageFragment page = pager.getPrimaryFragment();
        assertTrue(page.isEditing());
        // The annotation editor starts with the Line tool, and choosing the arrow tool also gives
        // a stroke width of 9.
        assertEquals(ShapeDrawStyle.Line, page.getCurrentAnnotationTool());
        click(R.id.btn_tool_arrow);
        assertEquals(ShapeDrawStyle.Arrow, page.getCurrentAnnotationTool());
        assertEquals(9, page.getStrokeWidth());
        // Undo starts disabled because the history is empty.
        assertFalse(view(R.id.btn_undo).isEnabled());
        final StringBuilder replayed = new StringBuilder();
        // An action is pushed straight onto the singleton undo manager. Its layer appends each
        // replay to replayed, so undo followed by redo should leave exactly "undo 0 redo 0 ".
        com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager.getInstance().pushUndo(
                new com.belrazo.binder.ui.annotation.pageview.undo.UndoableAction(new RecordingLayer(replayed), 0,
                        (drawing.annotation.model.AnnotationElement) null, null));
        assertTrue(view(R.id.btn_undo).isEnabled());
        click(R.id.btn_undo);
        click(R.id.btn_redo);
        assertEquals("undo 0 redo 0 ", replayed.toString());
        click(R.id.btn_annotation_done);
        assertFalse(page.isEditing());
    }

    @Test
    public void theTextToolWritesTextOnThePage() throws Exception {
        openPlan();
        click(R.id.btn_page_annotation);
        click(R.id.btn_tool_text);
        View page = pager.getPrimaryFragment().getView();
        // A down and an up at the same point, 10 ms apart, make a tap at 50,50 that opens the text
        // tool's input dialog.
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
        androidx.appcompat.app.AlertDialog editor = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(android.R.id.edit)).setText("See the door");
        editor.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The written text becomes the first element of Plan's first page, inside its svg_tag.
        Store.Obj text = store.get(page(plan, 0).list("elements").get(0));
        assertTrue(text.str("svg_tag").contains("See the door"));
    }

    @Test
    public void aTapOnThePageReachesItsCommentLayerThroughTheElementsLayer() throws Exception {
        openPlan();
        View page = pager.getPrimaryFragment().getView();
        long t = SystemClock.uptimeMillis();
        // The tap goes to the page's root view, not to a layer, so the comment panel only shows if
        // the event is passed down to the comment layer.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, 60, 0));
        idle();
        assertEquals(View.VISIBLE, view(R.id.layout_position_comments_layout).getVisibility());
    }

    @Test
    public void aTapPlacesAPositionCommentWhereItsMarkerWasDraggedTo() throws Exception {
        openPlan();
        ImagePageContainer container = (ImagePageContainer) pager.getPrimaryFragment().getPageContainer();
        // This tap goes straight to the position-comment layer to place a new comment.
        View layer = container.getPositionCommentLayer();
        long t = SystemClock.uptimeMillis();
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, 60, 0));
        idle();
        assertEquals(View.VISIBLE, view(R.id.layout_position_comments_layout).getVisibility());
        // drag the new comment's marker
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 120, 160, 0));
        layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 120, 160, 0));
        EditText input = view(R.id.et_input_position);
        input.setText("Check this");
        // The send action on the input submits the comment, after which the panel is hidden.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
        Store.Obj comment = store.get(page(plan, 0).list("position_comments").get(0));
        assertEquals("Check this 120 160", comment.str("text") + " " + comment.num("x") + " " + comment.num("y"));
        assertEquals(View.GONE, view(R.id.layout_position_comments_layout).getVisibility());
    }

    @Test
    public void aToDoIsAddedForThePage() throws Exception {
        openPlan();
        menu(R.string.Add_a_To_Do);
        AlertDialog dialog = dialog("add_to_do_dlg");
        // The positive button stays disabled while the to-do name is empty.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.editText)).setText("Review the plan");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        positive(dialog);
        Store.Obj todo = store.all("todo").get(0);
        assertEquals("Review the plan", todo.str("name"));
        // The to-do's reference points at Plan's first page through its "file" field.
        assertEquals(page(plan, 0).id, store.get(todo.list("todo_references").get(0)).str("file"));
        assertEquals(app.getString(R.string.New_To_Do_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamingOffersTheNameWithoutExtension() throws Exception {
        openPlan();
        menu(R.string.Rename_File);
        AlertDialog dialog = dialog("rename_dlg");
        EditText name = dialog.findViewById(R.id.editText);
        // The rename field offers the name without ".jpg". The entered name, extension included,
        // is then stored as typed.
        assertEquals("Plan", name.getText().toString());
        name.setText("Budget.jpg");
        positive(dialog);
        assertEquals("Budget.jpg", plan.str("name"));
        assertEquals("Budget.jpg", text(R.id.tv_page_title));
    }

    @Test
    public void deletingTheFileLeavesTheOthersAndAnotherUsersDeletionClosesTheViewer() throws Exception {
        openPlan();
        menu(R.string.Delete_File);
        positive(dialog("delete_file_dlg"));
        assertTrue(plan.flag("is_deleted"));
        // After Plan is deleted, only Memo is left in the adapter, and the viewer stays open.
        assertEquals(1, pager.mPagerAdapter.getCount());
        assertFalse(controller.get().isFinishing());
        // Bob deletes Memo, now on screen: the viewer says so and ends
        store.get(binderId).removeFrom("files", memo.id);
        server.publish(new com.belrazo.coreserver.Server.Change(binderId, "files", memo.id, "DELETE", null));
        idle();
        positive(dialog("delete_file_alert_dlg"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aPhotoRotatesAfterConfirming() throws Exception {
        openPlan();
        menu(R.string.Rotate_Page);
        positive(dialog("rotate_page_dlg"));
        // Confirming the rotation sets the page's rotate value to 90.
        assertEquals(90, page(plan, 0).num("rotate"));
    }

    @Test
    public void sharingHandsThePublicLinkOfTheFileToTheDevicesApps() throws Exception {
        openPlan();
        menu(R.string.Share);
        Intent chooser = nextStarted();
        // Share starts a chooser, and the actual send intent is wrapped in its EXTRA_INTENT. The
        // link is built from the binder id and the file id.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://links.test/" + binderId + "/" + plan.id, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadingAPageSavesItsPdfInTheDownloads() throws Exception {
        // Storage permission is granted before the download, so no permission request stands in
        // the way.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPlan();
        menu(R.string.Download);
        // The download is read back from pages.pdf in the app's external downloads directory, and
        // its contents must name the page id.
        java.io.File saved = new java.io.File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "pages.pdf");
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath())).contains(page(plan, 0).id));
    }

    @Test
    public void aLockedPdfOpensWithItsPasswordOnly() throws Exception {
        java.io.File pdf = new java.io.File(app.getCacheDir(), "secret.pdf");
        // Only a PDF header is written to the file. The file record carries the password flag, the
        // password and this path.
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        Store.Obj secret = file("Secret.pdf", 1, 0).set("is_password_protected", true).set("password", "s3cret")
                .set("content_path", pdf.getPath());
        openViewer(secret);
        click(R.id.btn_page_enter_password);
        AlertDialog dialog = dialog("enter_password_dlg");
        ((EditText) dialog.findViewById(R.id.editText)).setText("guess");
        positive(dialog);
        dialog = dialog("enter_password_dlg");
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editText)).setText("s3cret");
        positive(dialog);
        // The right password starts the PDF screen with the path, the password and the file name
        // as arguments.
        Intent viewer = nextStarted();
        assertEquals(com.belrazo.binder.ui.app.PdfViewFragment.class.getName(), screenOf(viewer));
        android.os.Bundle args = viewer.getBundleExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS);
        assertEquals(pdf.getPath() + " s3cret Secret.pdf", args.getString("PDFPath") + " " + args.getString("PDFPwd")
                + " " + args.getString("PDFName"));
    }

    @Test
    public void aWebNoteIsEditedUnderItsLockAndSaved() throws Exception {
        Store.Obj note = file("Notes.html", 20, 1);
        openViewer(note);
        // While Bob holds the page's lock, the edit button shows a confirmation dialog instead of
        // the editor.
        Store.Obj page = page(note, 0).set("locked_by", bob);
        click(R.id.btn_page_edit_note);
        assertTrue(dialog("open_webeditor_confirm").isShowing());
        // Once the lock is cleared, the second click starts the editor and puts the lock on Ann.
        page.set("locked_by", "");
        click(R.id.btn_page_edit_note);
        org.robolectric.shadows.ShadowActivity.IntentForResult editor = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(com.belrazo.binder.ui.webnote.WEditorFragment.class.getName(), screenOf(editor.intent));
        assertEquals(ann, page.str("locked_by"));
        java.io.File html = new java.io.File(app.getCacheDir(), "note.html");
        java.nio.file.Files.write(html.toPath(), "<p>new</p>".getBytes());
        // The editor's result carries the update action, the new HTML file as data, and the entity
        // copied from the editor's own arguments. Receiving it saves the HTML to the page's
        // content_path and clears the lock.
        Intent result = new Intent(com.belrazo.binder.ui.webnote.WEditorFragment.ACTION_UPDATE_WEB_NOTE, android.net.Uri.fromFile(html))
                .putExtra("entity", (android.os.Parcelable) editor.intent.getBundleExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS).getParcelable("entity"));
        shadowOf(controller.get()).receiveResult(editor.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("", page.str("locked_by"));
        assertEquals("<p>new</p>", new String(java.nio.file.Files.readAllBytes(new java.io.File(page.str("content_path")).toPath())));
    }

    @Test
    public void aClipRecordsThePagesWithTheCameraAndIsSavedToTheBinder() throws Exception {
        allowClips();
        openPlan();
        click(R.id.btn_page_record);
        assertEquals(View.VISIBLE, view(R.id.clip_panel).getVisibility());
        click(R.id.btn_camera_full);
        com.google.android.cameraview.CameraView camera = view(R.id.panel_camera_view);
        assertTrue(camera.isCameraOpened());
        click(R.id.btn_rec_start);
        assertTrue(view(R.id.btn_rec_stop).isEnabled());
        click(R.id.btn_rec_stop);
        // Stopping the recording closes the camera and starts the save screen with the recorded
        // file's path and a dated clip name.
        assertFalse(camera.isCameraOpened());
        Intent save = nextStarted();
        assertEquals(com.belrazo.binder.ui.pageview.preview.SaveClipFragment.class.getName(), screenOf(save));
        android.os.Bundle args = save.getBundleExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS);
        assertTrue(args.getString("path").matches(".*/record/note\\d+\\.mp4"));
        assertTrue(args.getString("recordName").matches("Clip \\d\\d-\\d\\d-\\d{4}\\.mp4"));
        // The viewer is torn down and controller is pointed at the save screen, so click and view
        // from here on act on that screen.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MXStackActivity.class, save).setup();
        idle();
        click(R.id.btn_clip_save);
        // The saved clip is the binder's third file, after Plan and Memo.
        Store.Obj clip = store.get(store.get(binderId).list("files").get(2));
        assertEquals(args.getString("recordName"), clip.str("name"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void commentsOpenTheFlowOfThePageWithItsCountShown() throws Exception {
        plan = file("Plan.jpg", 10, 2);
        // A comment count of 3 on the first page shows as text. The comments button opens the
        // page's flow as a conversation in half-flow mode.
        page(plan, 0).set("comment_count", 3);
        openViewer(plan);
        assertEquals("3", text(R.id.tv_comments_count));
        click(R.id.btn_page_comments);
        Intent flow = nextStarted();
        assertEquals(Navigator.CONVERSATION, screenOf(flow));
        android.os.Bundle args = flow.getBundleExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS);
        assertEquals(page(plan, 0).str("flow"), args.getString("flow_id"));
        assertTrue(args.getBoolean("half_flow"));
    }

    @Test
    public void bookmarkFileInfoAndThePageGroup() throws Exception {
        openPlan();
        click(R.id.btn_page_bookmark);
        // Bookmarking makes the page id the only entry in Ann's bookmarks and marks the button as
        // activated.
        assertEquals(java.util.Collections.singletonList(page(plan, 0).id), store.get(ann).list("bookmarks"));
        assertTrue(view(R.id.btn_page_bookmark).isActivated());
        menu(R.string.File_Info);
        Intent info = nextStarted();
        assertEquals(com.belrazo.binder.ui.files.FileInfoFragment.class.getName(), screenOf(info));
        click(R.id.tv_pagination);
        Intent group = nextStarted();
        assertEquals(PageGroupFragment.class.getName(), screenOf(group));
        // A choice in the page group screen is imitated by posting ACTION_PAGE_SELECTED on the
        // bus, with Plan's second page as its source.
        com.belrazo.binder.ui.eventbus.ActionEvent pick = new com.belrazo.binder.ui.eventbus.ActionEvent(PageGroupFragment.ACTION_PAGE_SELECTED);
        pick.setSource(pager.mPagerAdapter.getPage(1));
        com.belrazo.binder.ui.eventbus.BusProvider.getInstance().post(pick);
        idle();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void copyingToAnotherBinderGoesThroughTheChoosers() throws Exception {
        String archive = server.addBinder("Archive", ann);
        openPlan();
        menu(R.string.Copy_to);
        Intent chooser = nextStarted();
        assertEquals(com.belrazo.binder.ui.chooser.binder.SelectBinderFragment.class.getName(), screenOf(chooser));
        // The binder chooser is started with action id 124. The pick is posted with that same id
        // and the Archive binder as its source, which triggers the copy.
        assertEquals(124, chooser.getBundleExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS).getInt("action_id"));
        BinderObject target = new BinderObject();
        target.setObjectId(archive);
        com.belrazo.binder.ui.eventbus.ActionEvent pick = new com.belrazo.binder.ui.eventbus.ActionEvent(124);
        pick.setSource(target.getUserBinder());
        com.belrazo.binder.ui.eventbus.BusProvider.getInstance().post(pick);
        idle();
        assertEquals("Plan.jpg", store.get(store.get(archive).list("files").get(0)).str("name"));
        assertEquals(app.getString(R.string.Copied_Successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoPlaysInTheDevicesPlayerAndCloseEndsTheViewer() throws Exception {
        Store.Obj clip = file("Talk.mp4", 30, 1);
        page(clip, 0).set("url", "https://media.test/talk.mp4");
        openViewer(clip);
        click(R.id.btn_page_play);
        // The player is started through the application rather than the activity, so it is read
        // from the application's shadow.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals("video/* https://media.test/talk.mp4", play.getType() + " " + play.getData());
        click(R.id.btn_page_close);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void aLocationsAddressIsCopiedAndAPhotoShowsItsOriginal() throws Exception {
        java.io.File original = new java.io.File(app.getCacheDir(), "original.png");
        java.nio.file.Files.write(original.toPath(), new byte[]{1});
        Store.Obj place = file("Place.png", 90, 1);
        // One page carries a geo address and an original image. The menu copies the address to the
        // clipboard, and the second menu item switches the container to the original's path.
        page(place, 0).set("geo_address", "1 Main St").set("has_original_image", true).set("original_path", original.getPath());
        openViewer(place);
        menu(R.string.copy_address);
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        assertEquals("1 Main St", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        menu(R.string.View_Original_Image);
        ImagePageContainer container = (ImagePageContainer) pager.getPrimaryFragment().getPageContainer();
        assertTrue(container.getImagePath().endsWith("original.png"));
    }
}
