/*
 * Lists the files of one binder by name. An interactor is bound to a BinderObject whose object id
 * is the "binder_id" argument, and it subscribes to that binder's files with a null first
 * argument. The files list and the adapter grow together in the callback, so a row position
 * indexes files. A tap posts the single picked file and finishes the activity. onDestroy cleans up
 * the interactor created in onCreateView.
 */
package com.belrazo.binder.ui.chooser.file;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a file of the binder of the argument "binder_id". The pick is posted on the bus as an
 * ActionEvent of type ACTION_FILES_SELECTED with the list of picked files as source, and the
 * screen ends.
 */
public class SelectFilesFragment extends MXFragment {
    /**
     * The type of the posted ActionEvent; receivers on the bus compare against this value.
     */
    public static final int ACTION_FILES_SELECTED = 127;

    private final List<BinderFile> files = new ArrayList<>();
    private BinderFileFolderInteractor interactor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BinderObject binder = new BinderObject();
        binder.setObjectId(getArguments().getString("binder_id"));
        ListView list = new ListView(inflater.getContext());
        list.setId(R.id.list_choices);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The source is a list even for a single pick, so receivers handle one or many
                // files the same way.
                List<BinderFile> picked = new ArrayList<>();
                picked.add(files.get(position));
                ActionEvent event = new ActionEvent(ACTION_FILES_SELECTED);
                event.setSource(picked);
                BusProvider.getInstance().post(event);
                // Finishes the whole activity, not just this fragment, right after the event is
                // posted.
                getActivity().finish();
            }
        });
        interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binder, null, null);
        interactor.subscribeSubFiles(null, new Interactor.Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> result) {
                // Results are appended: if onCompleted runs more than once, later files are added
                // after the earlier rows rather than replacing them.
                files.addAll(result);
                for (BinderFile file : result) {
                    adapter.add(file.getName());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                // The message is shown to the user, and the rows already listed stay.
                showError(message);
            }
        });
        mRootView = list;
        return list;
    }

    @Override
    public void onDestroy() {
        // interactor is null if the view was never created. Otherwise cleanup pairs with the init
        // done in onCreateView.
        if (interactor != null) {
            interactor.cleanup();
        }
        super.onDestroy();
    }
}
