/*
 * Binds an array of AddFileEntry rows to icon-and-label cells, using a separate cell layout for
 * cloud-storage ids. FileImportFragment passes a new array through setEntries and then notifies;
 * each row's own click listener is set on its cell.
 */
package com.belrazo.binder.ui.importer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.sdk.R;

class FileImportListAdapter extends RecyclerView.Adapter<FileImportViewHolder> {
    private final Context context;
    /**
     * Starts empty so getItemCount is 0 until the first setEntries call; the array is held by
     * reference.
     */
    private AddFileEntry[] entries = new AddFileEntry[0];

    public FileImportListAdapter(Context context) {
        this.context = context;
    }

    public void setEntries(AddFileEntry[] entries) {
        this.entries = entries;
    }

    @Override
    public int getItemCount() {
        return entries.length;
    }

    @Override
    public int getItemViewType(int position) {
        // View type 1 marks cloud-storage ids and selects the layout without a color filter in
        // onCreateViewHolder; every other id uses type 0.
        return AddFileManager.isCloudStorageEntry(entries[position].getId()) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(FileImportViewHolder holder, int position) {
        AddFileEntry entry = entries[position];
        holder.iconView.setImageResource(entry.getIconResId());
        if (context != null && Build.VERSION.SDK_INT >= 29 && AndroidUtils.isDarkMode(context)){
            holder.iconView.setBackgroundTintList(ColorStateList.valueOf(Color.BLACK));
        }
        holder.titleView.setText(entry.getLabel());
        // Setting the listener on every bind keeps a recycled cell from firing the action of the
        // row it showed before.
        holder.itemView.setOnClickListener(entry.getOnClickListener());
    }

    @Override
    public FileImportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        if (viewType == 0) {
            itemView = LayoutInflater.from(context).inflate(R.layout.layout_file_import_recycleview_cell, parent, false);
        }else{
            // disabled color filter.
            itemView = LayoutInflater.from(context).inflate(R.layout.layout_file_import_recycleview_cell_no_colorfilter, parent, false);
        }
        return new FileImportViewHolder(itemView);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
