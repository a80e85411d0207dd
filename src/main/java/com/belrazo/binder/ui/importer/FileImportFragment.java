/*
 * Shows a horizontal strip of file-source entries, either embedded or as a bottom-anchored dialog,
 * and turns taps on them into listener calls and event-bus posts. onCreate builds a
 * FileImportPresenterImpl, onViewCreated installs the adapter and hands the fragment to the
 * presenter, and the presenter later calls setListItems with the entries to show. setListItems
 * sorts those entries, converts them to AddFileEntry rows, appends extra rows from the meet or
 * chat config, and drops the id-500 row when no more-files listener exists. Each row's click
 * listener writes the current folder into the fragment's arguments bundle before forwarding that
 * bundle.
 */
package com.belrazo.binder.ui.importer;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupMenu;
import android.widget.Space;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.FileImportEntry;
import com.belrazo.sdk.R;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetFragment;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.parceler.Parcels;

public class FileImportFragment extends DialogFragment implements FileImportView {
    public static final String ARG_CURRENT_BINDER_ID="current_binder_id";
    private Space topSpace;
    private OnFileImportEntryListener onEntryListener;
    private FileImportPresenter presenter;
    private RecyclerView recyclerView;
    private FileImportListAdapter adapter;

    /**
     * Set by setCurrentFolder; when non-null, every entry click copies it into the arguments
     * bundle as a BinderFolderVO.
     */
    private BinderFolder currentFolder = null;
    /**
     * Both controllers are assigned only as a side effect of getExtraAddFileEntries2 and are read
     * by removeMoreFilesEntryIfUnset, so they stay null until the first setListItems call.
     */
    private ChatControllerImpl chatController = null;
    private MeetSessionControllerImpl meetSessionController = null;
    /**
     * Read from the REQUEST_FROM argument in onCreate; the value "MEET" makes
     * removeMoreFilesEntryIfUnset look at the meet controller first.
     */
    private String requestFrom;

    public FileImportFragment() {

    }
    /**
     * Orders entries by ascending id with nulls first; for ids 30, 0, 20 the result is 0, 20, 30.
     */
    private final Comparator<FileImportEntry> entryComparator = new Comparator<FileImportEntry>() {
        @Override
        public int compare(FileImportEntry entity1, FileImportEntry entity2) {
            if (entity1 == null)
                return -1;
            if (entity2 == null)
                return 1;
            if (entity1.getId() > entity2.getId())
                return 1;
            if (entity1.getId() < entity2.getId())
                return -1;
            // The ids are equal at this point, so this always yields zero.
            return entity1.getId()-entity2.getId();
        }
    };

    /**
     * The listener is kept in a field rather than in the arguments bundle, so a fragment the
     * system recreates through the no-argument constructor has no listener until
     * setOnFileImportEntryListener is called again.
     */
    public static FileImportFragment newInstance(OnFileImportEntryListener onEntryListener,
                                                 String binderId, boolean showAsDialog) {
        FileImportFragment fragment = new FileImportFragment();
        fragment.setOnFileImportEntryListener(onEntryListener);
        Bundle arg = new Bundle();
        arg.putBoolean("show_as_dialog", showAsDialog);
        // A null or empty binder id is left out, so getBinderId returns null and the presenter
        // builds the list without loading a binder.
        if (!TextUtils.isEmpty(binderId)) {
            arg.putString(ARG_CURRENT_BINDER_ID, binderId);
        }
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (isShownAsDialog()) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        }

        // newInstance does not put REQUEST_FROM, so this is null unless the caller adds it to the
        // arguments afterwards; the value reaches both the presenter's request filter and
        // initialize.
        requestFrom = super.getArguments().getString("REQUEST_FROM");

        // Creating the presenter here, before any view exists, registers its preference listener
        // early; the view is attached only later in onViewCreated.
        presenter = new FileImportPresenterImpl(ApplicationDelegate.getContext(),
                getBinderId(), requestFrom);
        presenter.initialize(requestFrom);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_import, container, false);
        // Anchors the dialog window at the bottom centre; width, height, dimming and animation are
        // applied later in onStart.
        if (isShownAsDialog()) {
            configureDialogWindow();
        }

        return view;
    }

    @Override
    public void onDestroy() {
        // cleanup unregisters the preference listener and releases the binder interactor; nulling
        // the field makes the null checks elsewhere skip the released presenter.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Only drops the presenter's view reference, so a late binder or preference callback no
        // longer calls setListItems on a destroyed view; the presenter itself lives until
        // onDestroy.
        if (presenter != null) {
            presenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    public interface OnFileImportEntryListener {
        /**
         * call when user clicks the entry.
         *
         * @param entryId  : the id of the clicked entry.
         * @param view     : from where to display this file view.
         * @param userData : the param got from getArguments().
         */
        void onFileEntryClick(int entryId, View view, Bundle userData);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (isShownAsDialog()) {
            Dialog dialog = getDialog();
            Window window = dialog.getWindow();

            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.6f;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);

            /*
            ** set transparent background and window animation.
             */
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(R.style.DialogAnimation);
        }

        /*
        ** set a delay to scroll default to the first item.
         */
        if (recyclerView != null) {
            // onViewCreated has already run by onStart, so recyclerView is set; the scroll back to
            // the start runs 600 ms later, after any entries set in the meantime.
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(0);
                }
            }, 600);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // In dialog mode the top space becomes visible and dismisses the dialog when tapped,
        // acting as the area above the strip.
        recyclerView = (RecyclerView) view.findViewById(R.id.add_file_recyclerView);
        if (isShownAsDialog()) {
            topSpace = (Space) view.findViewById(R.id.space_top);
            topSpace.setVisibility(View.VISIBLE);
            topSpace.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, so entries scroll sideways.
        layoutManager.setOrientation(0);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FileImportListAdapter(getActivity());
        recyclerView.setAdapter(adapter);

        // The adapter must exist before this call, because the presenter calls setListItems
        // synchronously when no binder id was given, and setListItems does nothing while adapter
        // is null.
        if (presenter != null) {
            presenter.onViewCreate(this);
        }
    }

    public void scrollToFirstItem() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void hideProgress() {

    }

    @Override
    public void showError(String error) {

    }

    public void setCurrentFolder(BinderFolder currentFolder) {
        this.currentFolder = currentFolder;
    }

    /**
     * Receives the presenter's displayEntries list itself and sorts it in place, so the
     * presenter's order changes too.
     */
    @Override
    public void setListItems(List<FileImportEntry> entries) {
        // first sort entries.
        Collections.sort(entries, entryComparator);

        if (adapter != null) {
            List<AddFileEntry> addFileEntries = toAddFileEntries(entries);
            // Extra config rows are appended after sorting, so they always follow the built-in
            // entries; this call also sets the controller fields that the next line reads, so the
            // two calls must stay in this order.
            addFileEntries.addAll(getExtraAddFileEntries2());
            removeMoreFilesEntryIfUnset(addFileEntries);

            // start to update UI by add/remove entry list.
            adapter.setEntries(addFileEntries.toArray(new AddFileEntry[0]));
            // setEntries only swaps the array reference, so this full refresh is what makes the
            // list redraw.
            adapter.notifyDataSetChanged();
        }
    }

    public void setOnFileImportEntryListener(OnFileImportEntryListener onEntryListener) {
        this.onEntryListener = onEntryListener;
    }


    /**
     * Returns null when no arguments were set or newInstance received an empty binder id.
     */
    private String getBinderId() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString(ARG_CURRENT_BINDER_ID);
    }

    private List<AddFileEntry> toAddFileEntries(List<FileImportEntry> entries) {
        List<AddFileEntry> result = new ArrayList<>(entries.size());
        for (FileImportEntry entry : entries) {
            int id = entry.getId();
            // Icon and label come from AddFileManager.UIConfig by id, and the click listener
            // carries the same id into onClick.
            int iconId = AddFileManager.UIConfig.getIconResId(id);
            int labelId = AddFileManager.UIConfig.getLabelResId(id);
            result.add(new AddFileEntry(id, ApplicationDelegate.getString(labelId), iconId,
                    new FileImportClickListener(id)));
        }
        return result;
    }

    /**
     * Handles a tap on a built-in entry by its id: ids 20 and 30 open a popup submenu, 500
     * attaches the available-entry list, and any other id posts ActionEvent 120 before calling the
     * listener.
     */
    private class FileImportClickListener implements View.OnClickListener {

        private final int entryId;

        FileImportClickListener(int entryId) {
            this.entryId = entryId;
        }

        @Override
        public void onClick(final View view) {
            // This is the fragment's own arguments bundle, changed in place; getArguments() in the
            // popup handlers below returns the same bundle with the folder already set.
            final Bundle bundle = getArguments();
            // if something such as BinderFolderVO stored here, must remove it.
            if (bundle.containsKey("BinderFolderVO")) {
                bundle.remove("BinderFolderVO");
            }

            // set current binder folder.
            if (currentFolder != null) {
                BinderFolderVO folder = new BinderFolderVO();
                folder.copyFrom(currentFolder);
                bundle.putParcelable("BinderFolderVO", Parcels.wrap(folder));
            }

            if (entryId == 20) {
                // show sub menu for Gallery
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // On the popup paths the event is posted only once an item is chosen, not
                        // on the tap that opens the menu.
                        ActionEvent event = new ActionEvent(120);
                        event.setArguments(getArguments());
                        BusProvider.getInstance().post(event);

                        if (onEntryListener != null) {
                            // An item matching neither menu id leaves id at 0, which is still
                            // passed to the listener.
                            int id = 0;
                            if (item.getItemId() == R.id.photo) {
                                id = 300;
                            } else if (item.getItemId() == R.id.video) {
                                id = 310;
                            }
                            onEntryListener.onFileEntryClick(id, view, getArguments());
                        }
                        // Returning false reports the menu click as not consumed.
                        return false;
                    }
                });
                popup.inflate(R.menu.menu_addview_gallery);
                popup.show();
            } else if (entryId == 30) {
                // show photo/video sub menu for Camera
                PopupMenu popup = new PopupMenu(getActivity(), view);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        ActionEvent event = new ActionEvent(120);
                        event.setArguments(getArguments());
                        BusProvider.getInstance().post(event);

                        if (onEntryListener != null) {
                            int id = 0;
                            if (item.getItemId() == R.id.take_photo) {
                                id = 320;
                            } else if (item.getItemId() == R.id.take_video) {
                                id = 330;
                            }
                            onEntryListener.onFileEntryClick(id, view, getArguments());
                        }
                        return false;
                    }
                });
                popup.inflate(R.menu.menu_addview_camera);
                popup.show();
            } else {
                if ((entryId) == 500) {
                    // Entry 500 adds the presenter's available entries, encoded by
                    // RepositoriesFragment.entries2String, and posts no ActionEvent.
                    bundle.putString("available-entries", RepositoriesFragment.entries2String(presenter.getAvailableEntries()));
                } else {
                    ActionEvent event = new ActionEvent(120);
                    event.setArguments(bundle);
                    BusProvider.getInstance().post(event);
                }

                if (onEntryListener != null) {
                    onEntryListener.onFileEntryClick(entryId, view, bundle);
                }
            }
        }
    }

    /**
     * False when arguments are missing or newInstance was called with showAsDialog false.
     */
    private boolean isShownAsDialog() {
        return super.getArguments() != null && super.getArguments().getBoolean("show_as_dialog");
    }

    private void configureDialogWindow() {
        final Dialog dialog = getDialog();
        final Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        window.setAttributes(window.getAttributes());
    }

    /**
     * Keeps the id-500 row only when the chosen controller supplies a more-files listener; when
     * the user agent equals "Example Android" no row is removed at all.
     */
    private void removeMoreFilesEntryIfUnset(List<AddFileEntry> addFileEntries) {
        if (addFileEntries != null &&
                !TextUtils.equals("Example Android", ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent())) {
            ActionListener<Void> moreFilesActionListener = null;
            // When requestFrom is "MEET" but no meet controller was found, this falls through to
            // the chat controller.
            if (TextUtils.equals(requestFrom, "MEET") && meetSessionController != null) {
                moreFilesActionListener = meetSessionController.getMoreFilesActionListener();
            } else if(chatController != null) {
                moreFilesActionListener = chatController.getMoreFilesActionListener();
            }
            // Removing through the iterator lets rows leave the list during the loop without a
            // ConcurrentModificationException.
            for (Iterator<AddFileEntry> it = addFileEntries.iterator(); it.hasNext(); ) {
                AddFileEntry addFileEntry = it.next();
                if (addFileEntry.getId() == 500 && moreFilesActionListener == null) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Reads extra entries from the meet config when the parent is the meet screen, otherwise
     * from the chat config of the binder. As a side effect, assigns the controller fields. Null
     * items are skipped.
     */
    private List<AddFileEntry> getExtraAddFileEntries2() {
        List<AddFileEntry> entries = new ArrayList<>();
        List<ChatConfig.AddFileEntry> addFileEntryList = null;
        // The meet branch here is chosen by the parent fragment's type, while
        // removeMoreFilesEntryIfUnset chooses by requestFrom.
        if (getParentFragment() instanceof MeetFragment) {
            meetSessionController = (MeetSessionControllerImpl) ActionListenerManager.getInstance().getObject(LiveMeetManager.getInst().getMeetId(), "MeetSessionController");
            if(meetSessionController != null) {
                addFileEntryList = meetSessionController.getMeetSessionConfig().getExtraAddFileEntries();
            }
        } else if (!TextUtils.isEmpty(getBinderId())) {
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(getBinderId(), "ChatController");
            if (chatController != null && chatController.getChatConfig() != null
                    && chatController.getChatConfig().getExtraAddFileEntries() != null)
                addFileEntryList = chatController.getChatConfig().getExtraAddFileEntries();
        }
        if (addFileEntryList != null) {
            for (ChatConfig.AddFileEntry addFileEntry : addFileEntryList) {
                if (addFileEntry != null) {
                    AddFileEntry entry = new AddFileEntry(getString(addFileEntry.getLabelStringRes()),
                            addFileEntry.getIconDrawableRes(), addFileEntry.getOnClickListener());
                    entries.add(entry);
                }
            }
        }

        return entries;
    }
}
