/*
 * Lists "Top Level" first, then the folders of the binder taken from the UserBinderVO argument.
 * The folders come from a BinderFileFolderInteractor subscription on that binder's inner
 * BinderObject. Because row 0 is the top level, row n maps to folders entry n-1. A tap posts an
 * ActionEvent whose type is "action_id" and finishes the activity. onDestroy cleans up the
 * interactor.
 */
package com.belrazo.binder.ui.chooser.folder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks where files go: the top level or a folder of the binder of the argument "UserBinderVO".
 * The pick is posted on the bus as an ActionEvent of the argument "action_id" (125 copy, 126
 * move), with the binder as source and the folder (null: the top level) as tag, and the screen
 * ends.
 */
public class SelectFolderFragment extends MXFragment {
    public static final String TAG = "select_folder_fragment";

    private final List<BinderFolder> folders = new ArrayList<>();
    private BinderFileFolderInteractor interactor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The VO is unwrapped back into a UserBinder. The event is posted with this binder, and
        // its inner binder is used for the folder lookup.
        final UserBinder target = ((UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"))).toUserBinder();
        // getInt returns 0 when "action_id" is missing, so the posted event would then have type
        // 0.
        final int actionId = getArguments().getInt("action_id");
        ListView list = new ListView(inflater.getContext());
        list.setId(R.id.list_choices);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        // Added before any folder, so the top level always occupies row 0.
        adapter.add(getString(R.string.Top_Level));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActionEvent event = new ActionEvent(actionId);
                event.setSource(target);
                // Position 0 gives a null tag, meaning the top level. Position 3 gives
                // folders.get(2), the third folder received.
                event.setTag(position == 0 ? null : folders.get(position - 1));
                BusProvider.getInstance().post(event);
                getActivity().finish();
            }
        });
        BinderObject binder = target.getInnerBinder();
        interactor = new BinderFileFolderInteractorImpl();
        interactor.init(binder, null, null);
        interactor.subscribeSubFolders(null, new Interactor.Callback<List<BinderFolder>>() {
            @Override
            public void onCompleted(List<BinderFolder> result) {
                // Folders are appended together with their rows, which keeps row and list index
                // exactly one apart.
                folders.addAll(result);
                for (BinderFolder folder : result) {
                    adapter.add(folder.getName());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                showError(message);
            }
        }, null);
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
