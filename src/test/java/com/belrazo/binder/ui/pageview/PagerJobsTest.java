package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.actionsheet.widget.ActionSheet;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.annotation.model.ShapeDrawStyle;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/**
 * The page viewer opened on Ann's file "Plan.jpg" (two photo pages) of her binder "Plans", beside
 * "Memo.png", as the files screen opens it (Navigator.navigateToPageView).
 */
@RunWith(RobolectricTestRunner.class)
public class PagerJobsTest extends SdkScreenTest {
    protected PagerFragmentImpl pager;
    protected Store.Obj plan, memo;

    /** A file of the binder with pages of the type. */
    protected Store.Obj file(String name, int type, int pages) {
        Store.Obj file = store.create("file", binderId).set("name", name).set("created_time", System.currentTimeMillis());
        store.get(binderId).addTo("files", file.id);
        for (int i = 0; i < pages; i++) {
            file.addTo("pages", store.create("page", binderId).set("file", file.id).set("type", type).id);
        }
        return file;
    }

    protected Store.Obj page(Store.Obj file, int index) {
        return store.get(file.list("pages").get(index));
    }

    protected void openViewer(Store.Obj opened) throws Exception {
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        BinderFile file = new BinderFile();
        file.setObjectId(binderId);
        file.setId(opened.id);
        FragmentActivity files = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Navigator.navigateToPageView(files, binder, file, FilesAdapter.SortType.DATE, FilesAdapter.SortOrdering.DESC);
        Intent intent = shadowOf(files).getNextStartedActivity();
        controller = Robolectric.buildActivity(MXStackActivity.class, intent).setup();
        pager = (PagerFragmentImpl) controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        waitFor(() -> pager.getPrimaryFragment() != null);
        idle();
    }

    protected void openPlan() throws Exception {
        plan = file("Plan.jpg", 10, 2);
        memo = file("Memo.png", 10, 1);
        openViewer(plan);
    }

    protected <T extends View> T view(int id) {
        return controller.get().findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Advances the clock (posted and delayed work runs). */
    protected static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks the entry of the page's action sheet. */
    protected void menu(int title) {
        click(R.id.btn_page_more);
        ActionSheet sheet = (ActionSheet) controller.get().getSupportFragmentManager().findFragmentByTag("action_sheet");
        String wanted = app.getString(title);
        ViewGroupWalker.find(sheet.getView(), v -> v instanceof Button && wanted.equals(((Button) v).getText().toString()))
                .performClick();
        idle();
    }

    protected AlertDialog dialog(String tag) {
        AlertDialogFragment fragment = (AlertDialogFragment) pager.getChildFragmentManager().findFragmentByTag(tag);
        return (AlertDialog) fragment.getDialog();
    }

    protected void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected Intent nextStarted() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    protected String screenOf(Intent intent) {
        return intent.getStringExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_CLAZZ);
    }

    @Test
    public void opensTheFilesPagesAmongTheOtherFiles() throws Exception {
        openPlan();
        List<EntityBase> entries = pager.mPagerAdapter.getPages();
        assertEquals(3, entries.size());
        assertEquals(plan.list("pages").get(0), pager.getCurrentPage().getId());
        assertTrue(entries.get(2) instanceof BinderFile);
        assertEquals("Plan.jpg", text(R.id.tv_page_title));
        assertEquals("1 of 2", text(R.id.tv_pagination));
        assertTrue(pager.getPrimaryFragment().getPageContainer() instanceof ImagePageContainer);
    }

    @Test
    public void aThumbnailSelectsItsPageAndTheNextFileOpensIntoPages() throws Exception {
        openPlan();
        click(R.id.btn_page_thumbs);
        it.sephiroth.android.library.widget.HListView thumbs = view(R.id.page_thumb_list);
        assertEquals(View.VISIBLE, thumbs.getVisibility());
        assertEquals(3, thumbs.getAdapter().getCount());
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
        assertEquals(ShapeDrawStyle.Line, page.getCurrentAnnotationTool());
        click(R.id.btn_tool_arrow);
        assertEquals(ShapeDrawStyle.Arrow, page.getCurrentAnnotationTool());
        assertEquals(9, page.getStrokeWidth());
        assertFalse(view(R.id.btn_undo).isEnabled());
        final StringBuilder replayed = new StringBuilder();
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
    public void aTapPlacesAPositionCommentWhereItsMarkerWasDraggedTo() throws Exception {
        openPlan();
        ImagePageContainer container = (ImagePageContainer) pager.getPrimaryFragment().getPageContainer();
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
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) dialog.findViewById(R.id.editText)).setText("Review the plan");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        positive(dialog);
        Store.Obj todo = store.all("todo").get(0);
        assertEquals("Review the plan", todo.str("name"));
        assertEquals(page(plan, 0).id, store.get(todo.list("todo_references").get(0)).str("file"));
        assertEquals(app.getString(R.string.New_To_Do_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void renamingOffersTheNameWithoutExtension() throws Exception {
        openPlan();
        menu(R.string.Rename_File);
        AlertDialog dialog = dialog("rename_dlg");
        EditText name = dialog.findViewById(R.id.editText);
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
        assertEquals(90, page(plan, 0).num("rotate"));
    }

    @Test
    public void sharingHandsThePublicLinkOfTheFileToTheDevicesApps() throws Exception {
        openPlan();
        menu(R.string.Share);
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://links.test/" + binderId + "/" + plan.id, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadingAPageSavesItsPdfInTheDownloads() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPlan();
        menu(R.string.Download);
        java.io.File saved = new java.io.File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "pages.pdf");
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath())).contains(page(plan, 0).id));
    }
}
