/*
 * Opens the page viewer on a stored image file the same way the files screen does, then tests how
 * the annotation layer and undo handle a signature field. openPlan creates the file and its page
 * and calls Navigator from a bare host activity. It replays the started intent into
 * MXStackActivity and waits until the pager has its primary fragment. The test builds an SvgLayer
 * on that activity with a ModelCallback that records calls, adds a signature field, undoes through
 * the shared UndoRedoManager, and expects a create followed by a delete.
 */
package com.belrazo.binder.ui.pageview.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.annotation.pageview.layer.SvgLayer;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.binder.ui.annotation.pageview.undo.UndoRedoManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.binder.ui.pageview.PagerFragmentImpl;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import svg.model.element.SvgSignatureField;

/**
 * Signing from the page viewer, opened on Ann's file "Plan.jpg" as the files screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SignJobsTest extends SdkScreenTest {
    private PagerFragmentImpl pager;
    private Store.Obj plan;

    private void openPlan() throws Exception {
        // created_time gives the file a date, since the viewer is opened sorted by date, newest
        // first.
        plan = store.create("file", binderId).set("name", "Plan.jpg").set("created_time", System.currentTimeMillis());
        store.get(binderId).addTo("files", plan.id);
        plan.addTo("pages", store.create("page", binderId).set("file", plan.id).set("type", 10).id);
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        BinderFile file = new BinderFile();
        file.setObjectId(binderId);
        file.setId(plan.id);
        // Navigator needs a running activity to start from; a plain FragmentActivity serves as the
        // files screen.
        FragmentActivity files = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Navigator.navigateToPageView(files, binder, file, FilesAdapter.SortType.DATE, FilesAdapter.SortOrdering.DESC);
        // The intent the host started is taken from its shadow and launched for real, so the pager
        // receives the same extras the files screen would pass.
        controller = Robolectric.buildActivity(MXStackActivity.class, shadowOf(files).getNextStartedActivity()).setup();
        // The pager is the fragment placed in the stack activity's layout_stack container.
        pager = (PagerFragmentImpl) controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        // The primary page fragment appears later, so the test waits for it and then idles to run
        // pending work.
        waitFor(() -> pager.getPrimaryFragment() != null);
        idle();
    }

    /** The annotation layer hands a new sign field to the model, and undo deletes it again. */
    @Test
    public void layerCreatesSignFieldAndUndoDeletesIt() throws Exception {
        openPlan();
        List<String> calls = new ArrayList<>();
        SvgLayer layer = new SvgLayer(controller.get());
        layer.setModelCallback(new ModelCallback() {
            // Completes at once, as a successful model call would, so the layer goes on and
            // registers the undo step.
            public void createElement(String id, String tag, int type, List<String> k, List<String> v, Interactor.Callback<Void> cb) {
                calls.add("create " + id + " " + type);
                cb.onCompleted(null);
            }

            // Records the call but never completes the callback.
            public void updateElement(String id, String tag, int type, List<String> k, List<String> v, Interactor.Callback<Void> cb) {
                calls.add("update " + id);
            }

            public void deleteElement(String id, int type, Interactor.Callback<Void> cb) {
                calls.add("delete " + id + " " + type);
                cb.onCompleted(null);
            }

            public void loadResource(String id, String name, Interactor.Callback<String> cb) {
            }
        });
        SvgSignatureField field = new SvgSignatureField();
        field.setId("f1");
        // Adding the field makes the layer call createElement and makes the element findable by
        // its id.
        layer.addSvg(field);
        assertNotNull(layer.getElementById("f1"));
        // getInstance returns the one shared manager; the expected delete shows that this undo
        // reverses the add just made.
        UndoRedoManager.getInstance().undo();
        // Delete carries the same id and type as create.
        assertEquals("[create f1 60, delete f1 60]", calls.toString());
    }
}
