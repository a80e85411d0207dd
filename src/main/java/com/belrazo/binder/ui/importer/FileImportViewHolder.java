/*
 * Caches the label and icon views of one import cell so FileImportListAdapter.onBindViewHolder can
 * set them without repeated lookups.
 */
package com.belrazo.binder.ui.importer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.sdk.R;

public class FileImportViewHolder extends RecyclerView.ViewHolder {
    final TextView titleView;
    final ImageView iconView;

    public FileImportViewHolder(View itemView) {
        super(itemView);
        this.titleView = (TextView) itemView.findViewById(R.id.item_text);
        this.iconView = (ImageView) itemView.findViewById(R.id.item_icon);
    }
}
