/*
 * RecyclerView holder that looks up, once and by id in the inflated row view, the thumbnail, name,
 * selection checkbox, info, sign and decline buttons and the upload progress bar. FilesAdapter
 * then rebinds these same views for whichever row the holder shows next.
 */
package com.belrazo.binder.ui.files;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.sdk.R;

/**
 * A row of the files list. pbUploading's tag holds the DecoratedFile the row shows.
 */
public class FileViewHolder extends RecyclerView.ViewHolder {
    final ImageView thumbView;
    final TextView nameView;
    final CheckBox checkBox;
    final View infoButton;
    final View signButton;
    final View declineButton;
    /**
     * Public, unlike the other fields. FilesAdapter sets the bar's tag to the row's DecoratedFile
     * on every bind, so the bar identifies its current row.
     */
    public final ProgressBar pbUploading;

    public FileViewHolder(View itemView) {
        super(itemView);
        thumbView = (ImageView) itemView.findViewById(R.id.iv_file_thumb);
        nameView = (TextView) itemView.findViewById(R.id.tv_file_name);
        checkBox = (CheckBox) itemView.findViewById(R.id.cb_file_select);
        infoButton = itemView.findViewById(R.id.btn_file_info);
        signButton = itemView.findViewById(R.id.btn_sign);
        declineButton = itemView.findViewById(R.id.btn_decline);
        pbUploading = (ProgressBar) itemView.findViewById(R.id.pb_uploading);
    }
}
