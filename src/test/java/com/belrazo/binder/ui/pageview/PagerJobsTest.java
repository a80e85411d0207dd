package com.belrazo.binder.ui.pageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.SdkScreenTest;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.FilesAdapter;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The page viewer opened on a file of Ann's binder "Plans", as the files screen opens it. */
@RunWith(RobolectricTestRunner.class)
public class PagerJobsTest extends SdkScreenTest {
    private PagerFragmentImpl pager;
    private Store.Obj plan, memo;

    /** A file of the binder with pages of the type. */
    private Store.Obj file(String name, int type, int pages) {
        Store.Obj file = store.create("file", binderId).set("name", name).set("created_time", System.currentTimeMillis());
        store.get(binderId).addTo("files", file.id);
        for (int i = 0; i < pages; i++) {
            file.addTo("pages", store.create("page", binderId).set("file", file.id).set("type", type).id);
        }
        return file;
    }

    private void openViewer() throws Exception {
        plan = file("Plan.pdf", 1, 2);
        memo = file("Memo.png", 10, 1);
        BinderObject binder = new BinderObject();
        binder.setObjectId(binderId);
        BinderFile opened = new BinderFile();
        opened.setObjectId(binderId);
        opened.setId(plan.id);
        FragmentActivity files = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Navigator.navigateToPageView(files, binder, opened, FilesAdapter.SortType.DATE, FilesAdapter.SortOrdering.DESC);
        Intent intent = shadowOf(files).getNextStartedActivity();
        controller = Robolectric.buildActivity(MXStackActivity.class, intent).setup();
        pager = (PagerFragmentImpl) controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        waitFor(() -> pager.getPrimaryFragment() != null);
    }

    private TextView text(int id) {
        return pager.getView().findViewById(id);
    }

    @Test
    public void opensTheFilesPagesAmongTheOtherFiles() throws Exception {
        openViewer();
        List<EntityBase> entries = pager.mPagerAdapter.getPages();
        assertEquals(3, entries.size());
        assertEquals(plan.list("pages").get(0), pager.getCurrentPage().getId());
        assertEquals(memo.id, entries.get(2).getId());
        assertTrue(entries.get(2) instanceof BinderFile);
        assertEquals("Plan.pdf", text(R.id.tv_page_title).getText().toString());
        assertEquals("1 of 2", text(R.id.tv_pagination).getText().toString());
    }
}
