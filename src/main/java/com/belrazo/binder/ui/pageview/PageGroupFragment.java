package com.belrazo.binder.ui.pageview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

import java.util.List;

/**
 * All pages of a file (argument "vo", a file to sign when the VO says so), one cell each. The
 * page picked is posted on the bus as an ActionEvent of type ACTION_PAGE_SELECTED with the page
 * as source, for the page viewer to move to it, and the screen ends.
 */
public class PageGroupFragment extends MXFragment {
    public static final int ACTION_PAGE_SELECTED = 128;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BinderFileVO vo = (BinderFileVO) Parcels.unwrap(getArguments().getParcelable("vo"));
        BinderFile file = vo.isSignFile() ? vo.toSignatureFile() : vo.toBinderFile();
        final List<BinderPage> pages = file.getPages();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        for (int i = 0; i < pages.size(); i++) {
            adapter.add(getString(R.string.Page, i + 1));
        }
        GridView grid = new GridView(inflater.getContext());
        grid.setId(R.id.list_choices);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActionEvent event = new ActionEvent(ACTION_PAGE_SELECTED);
                event.setSource(pages.get(position));
                BusProvider.getInstance().post(event);
                getActivity().finish();
            }
        });
        mRootView = grid;
        return grid;
    }
}
