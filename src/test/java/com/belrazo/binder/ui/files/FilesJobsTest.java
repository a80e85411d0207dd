package com.belrazo.binder.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.common.AlertDialogFragment;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.coreserver.CoreServer;
import com.belrazo.coreserver.Server;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.R;
import com.belrazo.sdk.common.ApiCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The files screen of a binder of the stand-in core, opened as the SDK opens its screens:
 * UIDevice.showAdaptiveUI starts MXStackActivity with FilesFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
    private Server server;
    private Store store;
    private Application app;
    private String ann, binderId, fileId, folderId;
    private MXStackActivity activity;
    private FilesFragment fragment;

    @Before
    public void setUp() {
        ApplicationDelegate.getInstance().cleanup(true);
        CoreServer.reset();
        server = CoreServer.server();
        store = server.store;
        ann = server.addUser("ann@example.org", "pw-ann", "Ann", "Lee");
        String bob = server.addUser("bob@example.org", "pw-bob", "Bob", "Ray");
        binderId = server.addBinder("Plans", ann, bob);
        fileId = addFile(store.get(binderId), "notes.txt", 1);
        folderId = store.create("folder", binderId).set("name", "Specs").id;
        store.get(binderId).addTo("folders", folderId);
        app = RuntimeEnvironment.getApplication();
        ChatClient.initialize(app, "https://localhost", "ucang");
        idle();
        ChatClient.linkWithAccount("ann@example.org", "pw-ann", new ApiCallback<Void>() {
            public void onCompleted(Void result) {
            }

            public void onError(int errorCode, String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        });
        idle();
    }

    @After
    public void tearDown() {
        ApplicationDelegate.getInstance().cleanup(true);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String addFile(Store.Obj parent, String name, long time) {
        String id = store.create("file", binderId).set("name", name).set("created_time", time)
                .set("is_sync_to_server", true).set("convert_status", 30).id;
        parent.addTo("files", id);
        return id;
    }

    /** The start: the SDK's way of opening a screen, for the binder as an entry of Ann's binders. */
    private void open() {
        UserBinderVO vo = new UserBinderVO();
        vo.setObjectId(ann);
        vo.setItemId(binderId);
        Bundle args = new Bundle();
        args.putParcelable(UserBinderVO.KEY, Parcels.wrap(vo));
        UIDevice.showAdaptiveUI(app, Navigator.getActivity(8), FilesFragment.class, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent).setup();
        idle();
        activity = controller.get();
        fragment = (FilesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_stack);
    }

    private FilesAdapter adapter() {
        return (FilesAdapter) ((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    /** The rows as "name" or "[header]". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        FilesAdapter adapter = adapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            DecoratedFile row = adapter.getItem(i);
            rows.add(row.isFolderHeader() ? "[folders]" : row.isFileHeader() ? "[files]" : row.getName());
        }
        return rows;
    }

    private String text(int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void theFilesScreenOpensFromTheStackActivityBrowsesFoldersAndFollowsChanges() {
        open();
        assertEquals("[[folders], Specs, [files], notes.txt]", rows().toString());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.btn_add_file).getVisibility());

        fragment.onFileCellClick(null, 1, 1);
        idle();
        assertEquals("[]", rows().toString());
        assertEquals("Specs", text(R.id.btn_folder_name));
        assertEquals(app.getString(R.string.Empty_Folder), text(R.id.tv_empty_title));
        // a file added on the server shows up in the open folder
        addFile(store.get(folderId), "spec.pdf", 2);
        server.publish(new Server.Change(folderId, "files", "F999", "ADD", null));
        idle();
        assertTrue(fragment.onBackPressed());
        idle();
        assertEquals("[[folders], Specs, [files], notes.txt]", rows().toString());
        assertTrue(!fragment.onBackPressed());
    }

    /** Taps the entry of the file's options sheet with that label. */
    private void option(int row, int label) throws Exception {
        fragment.onFileInfoClick(null, row, row);
        Field field = FilesFragment.class.getDeclaredField("actionSheetDialog");
        field.setAccessible(true);
        ListView list = ((AlertDialog) field.get(fragment)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (app.getString(label).equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no option " + app.getString(label));
    }

    /** Confirms the dialog of the tag, after typing text into its field when text is given. */
    private void confirm(String tag, String text) {
        AlertDialogFragment dialog = (AlertDialogFragment) fragment.getChildFragmentManager().findFragmentByTag(tag);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        if (text != null) {
            ((EditText) alert.findViewById(R.id.editText)).setText(text);
        }
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theOptionsSheetCopiesTheAddressRenamesAndDeletesAFile() throws Exception {
        String page = store.create("page", binderId).set("type", 90).set("geo_address", "1 Main St").set("file", fileId).id;
        store.get(fileId).addTo("pages", page);
        open();
        option(3, R.string.copy_address);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("1 Main St", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        option(3, R.string.Rename_File);
        confirm("rename_file_dlg", "plan.txt");
        assertEquals("plan.txt", store.get(fileId).str("name"));

        option(3, R.string.Delete_File);
        confirm("delete_file_dlg", null);
        assertTrue(store.get(fileId).flag("is_deleted"));
        assertEquals("[[folders], Specs]", rows().toString());
    }

    @Test
    public void filesMoveIntoTheFolderPickedInTheChooser() throws Exception {
        open();
        option(3, R.string.Move_to);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, chooser).setup().get();
        idle();
        ListView folders = (ListView) picker.findViewById(R.id.list_choices);
        assertEquals("Specs", folders.getAdapter().getItem(1));
        folders.performItemClick(null, 1, 1);
        idle();
        assertTrue(picker.isFinishing());
        assertEquals("[" + fileId + "]", store.get(folderId).list("files").toString());
        assertEquals("[[folders], Specs]", rows().toString());
        assertEquals(app.getString(R.string.Move_successfully), ShadowToast.getTextOfLatestToast());
    }

    /** The labels of the add panel's entries. */
    private List<String> entries() {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.add_file_recyclerView);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 400);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.item_text)).getText().toString());
        }
        return labels;
    }

    @Test
    public void theAddPanelOffersTheEntriesTheUserAndTheOrgAllow() {
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        open();
        fragment.getView().findViewById(R.id.btn_add_file).performClick();
        idle();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.add_page_container).getVisibility());
        // the files tab has no recent photos; cloud storages wait to be switched on
        assertEquals("[Files, Photo Library, Camera, Whiteboard, Note]", entries().subList(0, 5).toString());
        assertTrue(!entries().contains("Dropbox"));
        app.getSharedPreferences("apps", Context.MODE_PRIVATE).edit().putString("ids-v2", "10:0,100:1").commit();
        idle();
        assertEquals("[Photo Library, Camera, Whiteboard, Note, Dropbox]", entries().subList(0, 5).toString());
    }
}
