/*
 * Fills a plain list with the names of the annotation tools allowed by a bit mask from the
 * arguments, in the order of the TOOLS table.
 */
package com.belrazo.binder.ui.pageview.annotation.tools;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.pageview.PageDetailActionPanel;
import com.belrazo.sdk.R;

/**
 * The annotation tools the binder allows: those whose bits are set in the argument
 * "extra_annotation_config" (PageDetailActionPanel.TOOL_*); without it, or with 0, all of them.
 */
public class ToolsFragment extends MXFragment {
    /**
     * Each row pairs a tool's flag bit with the string shown for it.
     */
    private static final int[][] TOOLS = {{PageDetailActionPanel.TOOL_PEN, R.string.Tool_Pen},
            {PageDetailActionPanel.TOOL_HIGHLIGHT, R.string.Tool_Highlight},
            {PageDetailActionPanel.TOOL_ARROW, R.string.Tool_Arrow},
            {PageDetailActionPanel.TOOL_TEXT, R.string.Text},
            {PageDetailActionPanel.TOOL_IMAGE, R.string.Tool_Image},
            {PageDetailActionPanel.TOOL_ERASER, R.string.Tool_Eraser}};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments and a missing key both give 0, which the loop treats as no
        // restriction.
        int config = getArguments() == null ? 0 : getArguments().getInt("extra_annotation_config", 0);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        for (int[] tool : TOOLS) {
            // A tool is listed when no mask is set or its bit is set; e.g. a mask holding only the
            // pen and text bits yields two rows, Pen then Text.
            if (config == 0 || (config & tool[0]) != 0) {
                adapter.add(getString(tool[1]));
            }
        }
        ListView list = new ListView(inflater.getContext());
        list.setId(R.id.list_choices);
        list.setAdapter(adapter);
        mRootView = list;
        return list;
    }
}
