/*
 * Drives the files tab of a binder screen end to end under Robolectric. Each test seeds the core
 * server's store with users, a binder, files and folders, and links the SDK as Ann. It then opens
 * MXStackActivity through UIDevice.showAdaptiveUI, acts on FilesFragment, and checks both the rows
 * of FilesAdapter and the store. The fields activity and fragment exist only after open(), and
 * every helper that reads views depends on them. Started screens are built by hand from the
 * intents the shadows record, and the main looper is idled after each action so posted work runs
 * before assertions.
 */
package com.belrazo.binder.ui.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.GlobalSettings;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.conversation.ConversationFragment;
import com.belrazo.binder.ui.pageview.sign.MXSignActivity;
import com.belrazo.binder.ui.pageview.sign.SignatureInitialsFragment;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.coreserver.CoreServer;
import com.belrazo.coreserver.Server;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.R;
import com.belrazo.sdk.common.ApiCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import java.util.ArrayList;
import java.util.List;

/**
 * The files screen of a binder of the stand-in core, opened as the SDK opens its screens:
 * UIDevice.showAdaptiveUI starts MXStackActivity with the binder screen, whose Files tab holds
 * FilesFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesJobsTest {
    /**
     * Gives the share and download test a real file to use as resource content; JUnit deletes it
     * after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Server server;
    private Store store;
    private Application app;
    /**
     * Filled by setUp: ann is the user id that addUser returns, and the other three are store ids
     * that the tests look rows up by.
     */
    private String ann, binderId, fileId, folderId;
    /**
     * Both stay null until open() runs, so any helper that reads views must be called after
     * open().
     */
    private MXStackActivity activity;
    private FilesFragment fragment;

    @Before
    public void setUp() {
        // Cleans up SDK state first so nothing from a previous test survives, and only then resets
        // the core server so store ids start fresh.
        ApplicationDelegate.getInstance().cleanup(true);
        CoreServer.reset();
        server = CoreServer.server();
        store = server.store;
        // Ann is the account the SDK links with below; Bob is only a second member of the binder.
        ann = server.addUser("ann@example.org", "pw-ann", "Ann", "Lee");
        String bob = server.addUser("bob@example.org", "pw-bob", "Bob", "Ray");
        binderId = server.addBinder("Plans", ann, bob);
        // The created_time of 1 matters: files added later with time 2 are listed before notes.txt
        // in the default order, for example zeta.txt ahead of notes.txt in the sort test.
        fileId = addFile(store.get(binderId), "notes.txt", 1);
        folderId = store.create("folder", binderId).set("name", "Specs").id;
        // Creating the folder alone does not list it; adding it to the binder's "folders" is what
        // the root rows show as Specs.
        store.get(binderId).addTo("folders", folderId);
        app = RuntimeEnvironment.getApplication();
        // Initialization posts work to the main looper, so idle() lets it finish before linking
        // the account.
        ChatClient.initialize(app, "https://localhost", "ucang");
        idle();
        // The error callback throws, so a rejected login fails the test instead of leaving it to
        // run unlinked.
        ChatClient.linkWithAccount("ann@example.org", "pw-ann", new ApiCallback<Void>() {
            public void onCompleted(Void result) {
            }

            public void onError(int errorCode, String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        });
        // Lets the login complete before any test opens a screen.
        idle();
    }

    @After
    public void tearDown() {
        // Runs the same cleanup as setUp, so a test that fails midway leaves no linked session
        // behind.
        ApplicationDelegate.getInstance().cleanup(true);
    }

    /**
     * Runs every task queued on the main looper, including work posted by clicks, dialogs and
     * server changes; assertions made without it would see stale views.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives every listed file the same set of fields; tests that need another state, such as an
     * upload in progress, overwrite fields after the call. The parent may be the binder or a
     * folder, while the object is always created in binderId.
     */
    private String addFile(Store.Obj parent, String name, long time) {
        String id = store.create("file", binderId).set("name", name).set("created_time", time)
                .set("is_sync_to_server", true).set("convert_status", 30).id;
        parent.addTo("files", id);
        return id;
    }

    /**
     * The start: the SDK's way of opening a screen, the binder screen for the binder as an entry
     * of Ann's binders; its Files tab.
     */
    private void open() {
        UserBinderVO vo = new UserBinderVO();
        // The object id is Ann's user id and the item id is the binder, so the screen opens the
        // binder as an entry of Ann's binders.
        vo.setObjectId(ann);
        vo.setItemId(binderId);
        Bundle args = new Bundle();
        args.putParcelable(UserBinderVO.KEY, Parcels.wrap(vo));
        // showAdaptiveUI only asks the application to start an activity; Robolectric records that
        // intent instead of launching it.
        UIDevice.showAdaptiveUI(app, Navigator.getActivity(8), ConversationFragment.class, args);
        // getNextStartedActivity removes the intent from the shadow's queue, and setup() then
        // drives the activity through create, start and resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<MXStackActivity> controller = Robolectric.buildActivity(MXStackActivity.class, intent).setup();
        idle();
        activity = controller.get();
        // The Files tab attaches FilesFragment on click. It is found as a child of the fragment in
        // layout_stack, in conv_files, and the cast fails if the tab attached anything else.
        activity.findViewById(R.id.conv_tab_files).performClick();
        fragment = (FilesFragment) activity.getSupportFragmentManager().findFragmentById(R.id.layout_stack)
                .getChildFragmentManager().findFragmentById(R.id.conv_files);
    }

    private FilesAdapter adapter() {
        // Fails with a ClassCastException if the list's adapter is not a FilesAdapter.
        return (FilesAdapter) ((RecyclerView) fragment.getView().findViewById(R.id.recyclerView)).getAdapter();
    }

    /** The rows as "name" or "[header]". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        FilesAdapter adapter = adapter();
        // With one folder and one file the rows are "[[folders], Specs, [files], notes.txt]", so
        // position 1 is Specs and position 3 is notes.txt. These are the positions the tests pass
        // to onFileCellClick and to the options helpers.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            DecoratedFile row = adapter.getItem(i);
            rows.add(row.isFolderHeader() ? "[folders]" : row.isFileHeader() ? "[files]" : row.getName());
        }
        return rows;
    }

    private String text(int id) {
        // Reads the displayed text of any TextView in the fragment's view, such as the folder
        // title or the selection count.
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void theFilesScreenOpensFromTheStackActivityBrowsesFoldersAndFollowsChanges() {
        open();
        assertEquals("[[folders], Specs, [files], notes.txt]", rows().toString());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.btn_add_file).getVisibility());

        // Position 1 is the Specs row, so this opens the folder; it holds no files yet, hence the
        // empty rows and the Empty_Folder title.
        fragment.onFileCellClick(null, 1, 1);
        idle();
        assertEquals("[]", rows().toString());
        assertEquals("Specs", text(R.id.btn_folder_name));
        assertEquals(app.getString(R.string.Empty_Folder), text(R.id.tv_empty_title));
        // a file added on the server shows up in the open folder
        addFile(store.get(folderId), "spec.pdf", 2);
        // Publishing the change is what tells the open screen to refresh, since editing the store
        // alone notifies nothing.
        server.publish(new Server.Change(folderId, "files", "F999", "ADD", null));
        idle();
        // Returns true while a folder is open and takes the list back to the root. At the root it
        // returns false, leaving back handling to the activity.
        assertTrue(fragment.onBackPressed());
        idle();
        assertEquals("[[folders], Specs, [files], notes.txt]", rows().toString());
        assertTrue(!fragment.onBackPressed());
    }

    /** Taps the entry of the file's options sheet with that label. */
    private void option(int row, int label) throws Exception {
        // Opens the sheet for the row at that adapter position. The sheet is held in a private
        // field, so it is read by reflection.
        fragment.onFileInfoClick(null, row, row);
        Field field = FilesFragment.class.getDeclaredField("actionSheetDialog");
        field.setAccessible(true);
        ListView list = ((AlertDialog) field.get(fragment)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the displayed text exactly against the label string and clicks the first
            // entry that matches. If no entry matches, the helper throws, so a sheet lacking the
            // option fails the test.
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
        // Dialogs are child fragments of FilesFragment, found by the tag they were shown with.
        // Passing null text confirms without typing, as the delete dialogs need.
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
        // The page carries geo_address, and that text is what the copy_address option puts on the
        // clipboard.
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
        // Once the only file is deleted, its row and the files header are both gone, leaving just
        // the folders part.
        assertEquals("[[folders], Specs]", rows().toString());
    }

    @Test
    public void filesMoveIntoTheFolderPickedInTheChooser() throws Exception {
        open();
        option(3, R.string.Move_to);
        // The chooser is started from the activity rather than the application, so it is read from
        // the activity's shadow.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, chooser).setup().get();
        idle();
        ListView folders = (ListView) picker.findViewById(R.id.list_choices);
        // Specs is the item at position 1; the test does not assert what sits at position 0.
        assertEquals("Specs", folders.getAdapter().getItem(1));
        folders.performItemClick(null, 1, 1);
        idle();
        // Picking a folder both finishes the chooser and moves the file, after which the root
        // shows no files.
        assertTrue(picker.isFinishing());
        assertEquals("[" + fileId + "]", store.get(folderId).list("files").toString());
        assertEquals("[[folders], Specs]", rows().toString());
        assertEquals(app.getString(R.string.Move_successfully), ShadowToast.getTextOfLatestToast());
    }

    /** The labels of the add panel's entries. */
    private List<String> entries() {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.add_file_recyclerView);
        // Robolectric does not lay out this list by itself, and child views exist only after
        // layout. Only the entries that fit in the 1000 by 400 bounds are read, which is why the
        // tests compare just the first five.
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
        // Declaring the camera feature is what lets a Camera entry appear in the panel.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY, true);
        open();
        fragment.getView().findViewById(R.id.btn_add_file).performClick();
        idle();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.add_page_container).getVisibility());
        // the files tab has no recent photos; cloud storages wait to be switched on
        assertEquals("[Files, Photo Library, Camera, Whiteboard, Note]", entries().subList(0, 5).toString());
        assertTrue(!entries().contains("Dropbox"));
        // Writing the preference and idling lets the panel rebuild. As asserted next, Files no
        // longer leads the entries and Dropbox moves into the first five.
        app.getSharedPreferences("apps", Context.MODE_PRIVATE).edit().putString("ids-v2", "10:0,100:1").commit();
        idle();
        assertEquals("[Photo Library, Camera, Whiteboard, Note, Dropbox]", entries().subList(0, 5).toString());
    }

    /** The screen the files screen started last, built; its top fragment's view. */
    private View started() {
        // Takes the last intent the files screen's activity started, builds it as an
        // MXStackActivity, and returns the view of the fragment on top of its stack.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        MXStackActivity next = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        idle();
        return next.getSupportFragmentManager().findFragmentById(R.id.layout_stack).getView();
    }

    private void pick(View list, int row) {
        ((ListView) list).performItemClick(null, row, row);
        idle();
    }

    @Test
    public void aCopyGoesThroughTheBinderChooserIntoAFolderOfAnotherBinder() throws Exception {
        // Only Ann is a member of Designs, so it appears in her binder chooser next to Plans.
        String other = server.addBinder("Designs", ann);
        String drafts = store.create("folder", other).set("name", "Drafts").id;
        store.get(other).addTo("folders", drafts);
        open();
        option(3, R.string.Copy_to);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        MXStackActivity picker = Robolectric.buildActivity(MXStackActivity.class, chooser).setup().get();
        idle();
        ListView binders = (ListView) picker.findViewById(R.id.list_choices);
        // Picking a binder replaces the chooser's content with that binder's folders, so the
        // second list is read from the picker's current layout_stack fragment.
        assertEquals("Designs", binders.getAdapter().getItem(1));
        pick(binders, 1);
        View folders = picker.getSupportFragmentManager().findFragmentById(R.id.layout_stack).getView();
        pick(folders, 1);
        // The copy lands in Drafts as a new file object whose name is notes.txt, and the success
        // toast is shown.
        assertEquals(1, store.get(drafts).list("files").size());
        assertEquals("notes.txt", store.get(store.get(drafts).list("files").get(0)).str("name"));
        assertEquals(app.getString(R.string.Copied_Successfully), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePublicLinkAndDownloadSavesTheAnnotatedPagesAsAPdf() throws Exception {
        File content = tmp.newFile("notes.txt");
        // The resource points at the temporary file, giving the file an original to share or
        // download.
        String resource = store.create("resource", binderId).set("content_path", content.getPath()).set("name", "notes.txt").id;
        String page = store.create("page", binderId).set("type", 10).set("file", fileId).id;
        String element = store.create("element", binderId).id;
        // Giving the page an element puts it in the annotated case the download comment below
        // describes.
        store.get(page).addTo("elements", element);
        store.get(fileId).set("original_resource", resource);
        store.get(fileId).addTo("pages", page);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        option(3, R.string.Share);
        // The started activity is a chooser wrapping the send intent, and the public link travels
        // in that inner intent's EXTRA_TEXT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://links.test/" + binderId + "/" + fileId, send.getStringExtra(Intent.EXTRA_TEXT));

        // Download (option 9) is offered only with WRITE_EXTERNAL_STORAGE declared, which the
        // manifest limits to API 28; its job starts where the option leads. The page has an
        // annotation: its pages are fetched rather than the original.
        Field pending = FilesFragment.class.getDeclaredField("pendingDownloadFile");
        pending.setAccessible(true);
        // Sets the file of row 3 as the pending download and calls onDownloadRes directly,
        // bypassing the sheet entry.
        pending.set(fragment, adapter().getItem(3).getSource());
        fragment.onDownloadRes();
        idle();
        File saved = new File(app.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "pages.pdf");
        // The saved pages.pdf must contain the page id in parentheses, which shows the fetched
        // pages were written rather than the original resource.
        assertTrue(new String(java.nio.file.Files.readAllBytes(saved.toPath())).contains("(" + page + ")"));
    }

    /** A file Ann sent to the signer for signing. */
    private String sentTo(String signer, String name) {
        // The signee names who must sign. The file is listed under the binder's "signature_files",
        // not "files", so it appears in the sign folder rather than among the root files.
        String signee = store.create("signee", binderId).set("actor", signer).id;
        String file = store.create("file", binderId).set("name", name).set("sign_status", 20)
                .set("creator", ann).set("is_sync_to_server", true).set("convert_status", 30).id;
        store.get(file).addTo("signees", signee);
        store.get(binderId).addTo("signature_files", file);
        return file;
    }

    /** Opens the files of the binder and its sign folder. */
    private void openSignFolder() {
        // Folders are listed by name, so Signatures comes before Specs and position 1 opens the
        // sign folder.
        String sign = store.create("folder", binderId).set("name", "Signatures").set("is_sign_folder", true).id;
        store.get(binderId).addTo("folders", sign);
        open();
        fragment.onFileCellClick(null, 1, 1);
        idle();
    }

    /** The view of that id in the row at position, the list laid out. */
    private View inRow(int position, int id) {
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        list.measure(0, 0);
        // Lays the list out in 1000 by 2000 so row holders exist; findViewHolderForAdapterPosition
        // returns null for any row that was not laid out.
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void aFileWaitingForAnnsSignatureIsSignedFromItsRow() {
        String contract = sentTo(ann, "contract.pdf");
        // lease.pdf waits for Cy, not Ann, so its row shows neither Sign nor Decline to her.
        sentTo(server.addUser("cy@example.org", "pw", "Cy", "Po"), "lease.pdf");
        openSignFolder();
        int lease = rows().indexOf("lease.pdf");
        assertEquals(View.GONE, inRow(lease, R.id.btn_sign).getVisibility());
        assertEquals(View.GONE, inRow(lease, R.id.btn_decline).getVisibility());

        inRow(rows().indexOf("contract.pdf"), R.id.btn_sign).performClick();
        // The sign screen is started through the application, so the intent is read from the
        // application's shadow rather than the activity's.
        Intent sign = shadowOf(app).getNextStartedActivity();
        assertEquals(MXSignActivity.class.getName(), sign.getComponent().getClassName());
        assertEquals(SignatureInitialsFragment.class.getName(), sign.getStringExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_CLAZZ));
        // The file travels as a Parcels-wrapped BinderFileVO inside the primary fragment
        // arguments, and its item id must be the contract's id.
        BinderFileVO file = Parcels.unwrap(sign.getBundleExtra(MXStackActivity.KEY_PRIMARY_FRAGMENT_ARGS).getParcelable("BinderFileVO"));
        assertEquals(contract, file.getItemId());
    }

    @Test
    public void aFileSentForSigningIsListedInTheSignFolderDeclinedAndItsActivitiesShown() throws Exception {
        String contract = sentTo(ann, "contract.pdf");
        openSignFolder();
        // The sign folder lists no folders header, only files, and it hides the list and grid
        // toggle.
        assertEquals("[[files], contract.pdf]", rows().toString());
        assertTrue(adapter().getItem(1).isSignFile());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.iv_view_mode).getVisibility());

        inRow(1, R.id.btn_decline).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        MXStackActivity decline = Robolectric.buildActivity(MXStackActivity.class, request).setup().get();
        ((EditText) decline.findViewById(R.id.editText)).setText("wrong date");
        decline.findViewById(R.id.btn_decline).performClick();
        // Activities built separately do not pass results to each other, so the decline screen's
        // result code and intent are delivered to the files activity by hand.
        shadowOf(activity).receiveResult(request, shadowOf(decline).getResultCode(), shadowOf(decline).getResultIntent());
        idle();
        // The decline both sets sign_status to 40 and stores the typed reason on the file.
        assertEquals(40, store.get(contract).num("sign_status"));
        assertEquals("wrong date", store.get(contract).str("decline_reason"));

        // In the sign folder, row 1 is the contract; its Sign_Activities option starts a status
        // screen whose first child shows the file name.
        option(1, R.string.Sign_Activities);
        View status = started();
        assertEquals("contract.pdf", ((TextView) ((ViewGroup) status).getChildAt(0)).getText().toString());
    }

    @Test
    public void aToDoIsCreatedWithTheFileAttached() throws Exception {
        open();
        option(3, R.string.Add_a_To_Do);
        confirm("create_todo_dlg", "Review it");
        Store.Obj todo = store.get(store.get(binderId).list("todos").get(0));
        assertEquals("Review it", todo.str("name"));
        assertEquals(fileId, store.get(todo.list("todo_references").get(0)).str("file"));
    }

    @Test
    public void theToDoDialogOffersOnlyThePeopleMatchingWhatIsTyped() throws Exception {
        String zed = server.addUser("zed@example.org", "pw-zed", "Zed", "Cole");
        // Zed must be both a member of the binder and have the binder in his list before the
        // dialog offers him.
        store.get(binderId).addTo("members", zed);
        store.get(zed).addTo("binders", binderId);
        open();
        option(3, R.string.Add_a_To_Do);
        AlertDialogFragment dialog = (AlertDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("create_todo_dlg");
        EditText title = (EditText) dialog.getDialog().findViewById(R.id.editText);
        // The title field is an AutoCompleteTextView, and its adapter holds the mention
        // suggestions.
        MentionedPeopleAdapter people = (MentionedPeopleAdapter) ((android.widget.AutoCompleteTextView) title).getAdapter();
        title.append("@Zed");
        // Filtering runs off the main thread, so the loop idles and sleeps for up to five seconds
        // until exactly one person, Zed, matches "@Zed".
        for (long end = System.currentTimeMillis() + 5000; people.getCount() != 1 && System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
        }
        // the members added again, as a list and one by one, show only where they match
        List<UserObject> members = people.getOriginalValues();
        people.addAll(members);
        people.addAll(members.toArray(new UserObject[0]));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < people.getCount(); i++) {
            shown.add(UserNameUtil.getActorFullName(people.getItem(i)));
        }
        // Zed is shown once from the filter and once more from each addAll call, giving three
        // rows; the other members are added too but do not match.
        assertEquals("[Zed Cole, Zed Cole, Zed Cole]", shown.toString());
    }

    @Test
    public void selectedFilesAreDeletedTogether() {
        String other = addFile(store.get(binderId), "zeta.txt", 2);
        open();
        fragment.getView().findViewById(R.id.btn_select).performClick();
        fragment.getView().findViewById(R.id.btn_select_all).performClick();
        // Select all counts both files, so the selection label reads "2" followed by the SELECTED
        // text.
        assertEquals("2 " + app.getString(R.string.SELECTED), text(R.id.file_selected_num));
        fragment.getView().findViewById(R.id.btn_file_delete).performClick();
        idle();
        confirm("delete_file_dlg", null);
        assertTrue(store.get(fileId).flag("is_deleted") && store.get(other).flag("is_deleted"));
        // After the delete, select mode ends and the count label is hidden.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.file_selected_num).getVisibility());
        assertEquals("[[folders], Specs]", rows().toString());
    }

    @Test
    public void aSignedFileAmongTheSelectedIsNotDeleted() {
        String signed = sentTo(ann, "signed.pdf");
        // The status moves from the 20 set by sentTo to 30, the state this test treats as signed.
        store.get(signed).set("sign_status", 30);
        openSignFolder();
        fragment.getView().findViewById(R.id.btn_select).performClick();
        fragment.getView().findViewById(R.id.btn_select_all).performClick();
        fragment.getView().findViewById(R.id.btn_file_delete).performClick();
        idle();
        confirm("delete_file_dlg", null);
        // The file is still not deleted even though it was selected and the delete was confirmed.
        assertFalse(store.get(signed).flag("is_deleted"));
    }

    @Test
    public void theSortMenuOrdersFilesAndTheToggleSwitchesListAndGrid() {
        addFile(store.get(binderId), "zeta.txt", 2);
        open();
        // The default order lists zeta.txt, time 2, before notes.txt, time 1.
        assertEquals("[[folders], Specs, [files], zeta.txt, notes.txt]", rows().toString());
        for (String expected : new String[]{"notes.txt, zeta.txt", "zeta.txt, notes.txt"}) {
            fragment.getView().findViewById(R.id.tv_sort_type).performClick();
            android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
            // The first click on File_Name sorts ascending, giving notes then zeta, and the second
            // click reverses it, giving zeta then notes.
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(1));
            assertEquals("[[folders], Specs, [files], " + expected + "]", rows().toString());
        }
        assertEquals(app.getString(R.string.File_Name), text(R.id.tv_sort_type));
        // the current field is marked with its direction; another field starts ascending
        fragment.getView().findViewById(R.id.tv_sort_type).performClick();
        android.widget.PopupMenu menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // After those two clicks the current field is marked "\t↓". Choosing File_Type then marks
        // it "\t↑", since another field starts ascending.
        assertEquals(app.getString(R.string.File_Name) + "\t↓", menu.getMenu().getItem(1).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(2));
        fragment.getView().findViewById(R.id.tv_sort_type).performClick();
        menu = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(app.getString(R.string.File_Type) + "\t↑", menu.getMenu().getItem(2).getTitle().toString());

        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        // The grid is the starting layout; one tap switches to a list and saves 0 as
        // file_view_mode, where a setting never saved would read back as the default of 1.
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        fragment.getView().findViewById(R.id.iv_view_mode).performClick();
        assertTrue(!(list.getLayoutManager() instanceof GridLayoutManager));
        assertEquals(0, GlobalSettings.read("file_view_mode", 1));
    }

    @Test
    public void anUploadShowsItsProgressAndCanBeCancelled() {
        String upload = addFile(store.get(binderId), "movie.mp4", 2);
        // These fields put the file in the uploading state, with progress bar values taken from
        // total_progress.
        store.get(upload).set("convert_status", 10).set("total_progress", 20);
        open();
        RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
        // The upload is newer than notes.txt, so it sits at position 3; scrolling there makes sure
        // its holder exists.
        list.scrollToPosition(3);
        idle();
        FileViewHolder row = (FileViewHolder) list.findViewHolderForAdapterPosition(3);
        assertEquals(20, row.pbUploading.getProgress());
        store.get(upload).set("total_progress", 60);
        server.publish(new Server.Change(binderId, "files", upload, "UPDATE", null));
        idle();
        // The same holder shows the new value after the UPDATE change, so the published change
        // refreshed the bound row in place.
        assertEquals(60, row.pbUploading.getProgress());

        // Tapping an uploading row opens the cancel dialog; confirming it deletes the file and
        // removes its row.
        row.itemView.performClick();
        idle();
        confirm("cancel_uploading_dlg", null);
        assertTrue(store.get(upload).flag("is_deleted"));
        assertEquals("[[folders], Specs, [files], notes.txt]", rows().toString());
    }

    private String labels(int... ids) {
        // Builds the expected sheet labels in the same List.toString form that options() returns,
        // so the two compare as strings.
        List<String> labels = new ArrayList<>();
        for (int id : ids) {
            labels.add(app.getString(id));
        }
        return labels.toString();
    }

    /** The labels of the options sheet of the row, in order; the sheet is closed again. */
    private List<String> options(int row) throws Exception {
        fragment.onFileInfoClick(null, row, row);
        Field field = FilesFragment.class.getDeclaredField("actionSheetDialog");
        field.setAccessible(true);
        AlertDialog sheet = (AlertDialog) field.get(fragment);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < sheet.getListView().getAdapter().getCount(); i++) {
            labels.add(String.valueOf(sheet.getListView().getAdapter().getItem(i)));
        }
        // Dismissing the sheet lets the next call open a fresh one for another row.
        sheet.dismiss();
        idle();
        return labels;
    }

    @Test
    public void theOptionsFollowTheKindOfRowItsSigningStateAndTheCreator() throws Exception {
        // A folder of type 10 is shown under the Emails_Folder title instead of its stored name,
        // as asserted below.
        String mails = store.create("folder", binderId).set("name", "Inbox").set("type", 10).id;
        store.get(binderId).addTo("folders", mails);
        String sign = store.create("folder", binderId).set("name", "Signatures").set("is_sign_folder", true).id;
        store.get(binderId).addTo("folders", sign);
        String pdf = store.create("resource", binderId).id;
        for (String[] f : new String[][]{{"a.pdf", "20", ann}, {"b.pdf", "20", server.addUser("cy@example.org", "pw", "Cy", "Po")},
                {"c.pdf", "30", ann}, {"d.pdf", "30", ann}}) {
            String id = store.create("file", binderId).set("name", f[0]).set("sign_status", Integer.parseInt(f[1]))
                    .set("creator", f[2]).set("created_time", 9 - f[0].charAt(0)).set("convert_status", 30).id;
            store.get(binderId).addTo("signature_files", id);
        }
        // Index 3 of signature_files is d.pdf; giving it a converted PDF is what adds Share and
        // Download to its options.
        store.get(store.get(binderId).list("signature_files").get(3)).set("converted_pdf", pdf);
        open();
        assertEquals("[[folders], Inbox, Signatures, Specs, [files], notes.txt]", rows().toString());
        // Row 1 is Inbox, which offers no rename, while row 3 is Specs, which does; row 5 is
        // notes.txt.
        assertEquals(labels(R.string.Share, R.string.Delete_Folder), options(1).toString());
        assertEquals(labels(R.string.Share, R.string.Rename_Folder, R.string.Delete_Folder), options(3).toString());
        assertEquals(labels(R.string.File_Info, R.string.Move_to, R.string.Copy_to, R.string.Share, R.string.Add_a_To_Do,
                R.string.Rename_File, R.string.Delete_File), options(5).toString());
        // the rename field starts with the name without its extension, Rename enabled
        option(5, R.string.Rename_File);
        AlertDialogFragment rename = (AlertDialogFragment) fragment.getChildFragmentManager().findFragmentByTag("rename_file_dlg");
        // The field starts with "notes" from notes.txt, and the positive button starts enabled.
        assertEquals("notes", ((EditText) rename.getDialog().findViewById(R.id.editText)).getText().toString());
        assertTrue(((AlertDialog) rename.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        rename.dismiss();

        // Opening Inbox shows the Emails_Folder title; going back returns to the root, where row 2
        // is Signatures.
        fragment.onFileCellClick(null, 1, 1);
        idle();
        assertEquals(app.getString(R.string.Emails_Folder), text(R.id.btn_folder_name));
        fragment.onBackPressed();
        idle();
        fragment.onFileCellClick(null, 2, 2);
        idle();
        assertEquals("[[files], a.pdf, b.pdf, c.pdf, d.pdf]", rows().toString());
        // sent for signing: only its creator renames or deletes it; signed: its activities, and
        // with the signed PDF, sharing
        assertEquals(labels(R.string.File_Info, R.string.Rename_File, R.string.Delete_File), options(1).toString());
        // b.pdf was created by Cy, so Ann sees only File_Info for it.
        assertEquals(labels(R.string.File_Info), options(2).toString());
        assertEquals(labels(R.string.File_Info, R.string.Sign_Activities), options(3).toString());
        assertEquals(labels(R.string.File_Info, R.string.Sign_Activities, R.string.Share, R.string.Download), options(4).toString());
    }

    @Test
    public void selectModeHoldsTheListUntilCancelledAndKeepsFoldersClosed() {
        open();
        // Entering select mode freezes the rows: the published change does not update them, and
        // tapping the Specs folder does not open it.
        fragment.getView().findViewById(R.id.btn_select).performClick();
        addFile(store.get(binderId), "late.txt", 5);
        // The change names an id other than late.txt's, yet cancelling select mode still brings
        // late.txt into the list.
        server.publish(new Server.Change(binderId, "files", "F1", "ADD", null));
        idle();
        fragment.onFileCellClick(null, 1, 1);
        idle();
        assertEquals("[[folders], Specs, [files], notes.txt]", rows().toString());
        fragment.getView().findViewById(R.id.btn_cancel).performClick();
        idle();
        // late.txt has time 5, so it is listed first, and the Select button is visible again.
        assertEquals("[[folders], Specs, [files], late.txt, notes.txt]", rows().toString());
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.btn_select).getVisibility());
    }
}
