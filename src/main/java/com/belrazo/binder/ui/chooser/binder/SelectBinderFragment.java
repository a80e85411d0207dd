/*
 * Builds a plain list of binder titles, filled asynchronously by a RETRIEVE_LIST request for the
 * signed-in user's "binders" property. The binders list and the adapter are appended in the same
 * order in the response callback, so a row position indexes binders directly. Tapping a row copies
 * that binder into a UserBinderVO and pushes SelectFolderFragment with a copy of this fragment's
 * arguments plus the VO, so values such as "action_id" travel on.
 */
package com.belrazo.binder.ui.chooser.binder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.chooser.folder.SelectFolderFragment;
import com.belrazo.binder.ui.util.BinderUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.protocol.JsonResponseData;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Picks the binder files go to, among the signed-in user's binders ("show_current_binder" false
 * leaves out the one of "sourceBoardId"); the folder is picked next, in SelectFolderFragment
 * with the same arguments and the picked binder.
 */
public class SelectBinderFragment extends MXFragment {
    /**
     * Kept parallel to the adapter rows: entry n is the binder shown in row n.
     */
    private final List<UserBinder> binders = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        list.setId(R.id.list_choices);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                UserBinderVO vo = new UserBinderVO();
                vo.copyFrom(binders.get(position));
                // The arguments are copied rather than edited, so this fragment's own arguments
                // stay unchanged if the user comes back to it.
                Bundle args = new Bundle(getArguments());
                args.putParcelable("UserBinderVO", Parcels.wrap(vo));
                ((MXActivity) getActivity()).push(SelectFolderFragment.class, args);
            }
        });
        final MxBinderSdk sdk = SdkFactory.getBinderSdk();
        final String userId = sdk.getUserId();
        // The default is true, so when the argument is absent every binder is listed.
        final boolean showCurrent = getArguments().getBoolean("show_current_binder", true);
        final String source = getArguments().getString("sourceBoardId");
        JsonRequest request = new JsonRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(userId);
        request.addDataItem("property", "binders");
        sdk.sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                // A failed request or missing data leaves items null. The loop then adds nothing,
                // so the list stays empty and no error is shown.
                List<JsonResponseData> items = response.isRequestSuccess() && response.getDatas() != null
                        ? response.getDatas().datasWithKey("binders") : null;
                for (int i = 0; items != null && i < items.size(); i++) {
                    UserBinder binder = new UserBinder();
                    // The object id is the user's id, and the binder's own id comes from the
                    // response item.
                    binder.setObjectId(userId);
                    binder.setId(items.get(i).stringValueWithKey("id"));
                    // With showCurrent false, the binder whose id equals sourceBoardId is skipped.
                    // When sourceBoardId is absent, no id equals null, so nothing is skipped.
                    if (showCurrent || !binder.getBinderId().equals(source)) {
                        binders.add(binder);
                        adapter.add(BinderUtil.getDisplayTitle(binder));
                    }
                }
            }
        });
        mRootView = list;
        return list;
    }
}
