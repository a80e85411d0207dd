/*
 * Shared setup for the page viewer tests: it makes files and pages in the test store and opens the
 * viewer through Navigator, as the files screen would. It also gives short helpers to click, read
 * views, pick action-sheet entries, answer dialogs and read started intents. openViewer sets
 * controller and pager, so the view helpers only work after it has run, and file() runs before it
 * so that the file exists when the viewer opens. click, menu and positive idle the main looper
 * after acting, so posted work is finished before the test checks anything.
 */
package com.belrazo.binder.ui.pageview;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.actionsheet.widget.ActionSheet;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The page viewer opened on a file of Ann's binder "Plans" as the files screen opens it
 * (Navigator.navigateToPageView), or on a file to sign as the signing screens open it.
 */
public abstract class PagerTestBase extends SdkScreenTest {
    /**
     * Null until openViewer runs; the sign tests also set it after they open the signing screens.
     */
    protected PagerFragmentImpl pager;
    /**
     * Set by openPlan; tests that make their own plan reassign it.
     */
    protected Store.Obj plan, memo;

    /**
     * A file of the binder with pages of the type; each a second older than the one made before, so
     * the viewer's order (the files screen's default, newest first) is the order they are made in.
     */
    protected Store.Obj file(String name, int type, int pages) {
        // Each file is 1000 ms older for every file made before it: the first gets now, the second
        // now minus 1000, and the third now minus 2000.
        long created = System.currentTimeMillis() - 1000L * store.get(binderId).list("files").size();
        Store.Obj file = store.create("file", binderId).set("name", name).set("created_time", created);
        store.get(binderId).addTo("files", file.id);
        for (int i = 0; i < pages; i++) {
            // Every page gets the same type and refers back to its file.
            file.addTo("pages", store.create("page", binderId).set("file", file.id).set("type", type).id);
        }
        return file;
    }

    protected Store.Obj page(Store.Obj file, int index) {
        // Indexes into the file's pages list; an index out of range throws.
        return store.get(file.list("pages").get(index));
    }

    protected void openViewer(Store.Obj opened) throws Exception {
        openViewer(opened, new android.os.Bundle());
    }

    /** extraArgs join the viewer's arguments. */
    protected void openViewer(Store.Obj opened, android.os.Bundle extraArgs) throws Exception {
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        BinderFile file = new BinderFile();
        file.setObjectId(binderId);
        file.setId(opened.id);
        FragmentActivity files = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Navigator.navigateToPageView(files, binder, file, FilesAdapter.SortType.DATE, FilesAdapter.SortOrdering.DESC);
        Intent intent = shadowOf(files).getNextStartedActivity();
        // The extra arguments are merged into the primary fragment's arguments before the activity
        // is built, so the viewer sees them when it is created.
        intent.getBundleExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS).putAll(extraArgs);
        controller = Robolectric.buildActivity(MXStackActivity.class, intent).setup();
        // The viewer is the fragment held in layout_stack.
        pager = (PagerFragmentImpl) controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        // Waits until the viewer has a primary page fragment, then idles once more.
        waitFor(() -> pager.getPrimaryFragment() != null);
        idle();
    }

    protected void openPlan() throws Exception {
        // Plan.jpg, with two pages, is made first and so is the newest; Memo.png, with one page,
        // follows; both have pages of type 10.
        plan = file("Plan.jpg", 10, 2);
        memo = file("Memo.png", 10, 1);
        openViewer(plan);
    }

    protected <T extends View> T view(int id) {
        // The cast is unchecked, so a view of the wrong type fails where the result is used.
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
        // Idling for the span runs posted work and any delayed work that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Picks the entry of the page's action sheet. */
    protected void menu(int title) {
        click(R.id.btn_page_more);
        ActionSheet sheet = (ActionSheet) controller.get().getSupportFragmentManager().findFragmentByTag("action_sheet");
        String wanted = app.getString(title);
        // Clicks the first Button whose text equals the title's string.
        ViewGroupWalker.find(sheet.getView(), v -> v instanceof Button && wanted.equals(((Button) v).getText().toString()))
                .performClick();
        idle();
    }

    protected AlertDialog dialog(String tag) {
        // A dialog shown by the viewer is looked for in its child fragment manager first, and
        // otherwise in the activity's.
        Fragment fragment = pager.getChildFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = controller.get().getSupportFragmentManager().findFragmentByTag(tag);
        }
        // Expects an AlertDialogFragment; any other fragment type throws ClassCastException here.
        return (AlertDialog) ((AlertDialogFragment) fragment).getDialog();
    }

    protected void positive(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected Intent nextStarted() {
        // Takes the next activity started from the viewer's activity; it is null when none is
        // left.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    protected String screenOf(Intent intent) {
        // The class name of the primary fragment, carried in the stack screen's intent.
        return intent.getStringExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_CLAZZ);
    }

    /** Clips record with the microphone, and their service binds here. */
    protected void allowClips() {
        // Both permissions are granted up front.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.CAMERA);
        // Binding to RecordService returns the binder of a service that is set up here.
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app,
                com.belrazo.binder.ui.clip2.RecordService.class), Robolectric.setupService(
                com.belrazo.binder.ui.clip2.RecordService.class).onBind(null));
    }
}
