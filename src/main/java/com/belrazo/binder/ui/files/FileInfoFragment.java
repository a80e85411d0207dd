/*
 * Fragment that builds its view in code: a vertical stack of "label: value" lines for a file taken
 * from the Parceler-wrapped argument "vo". The file is rebuilt from the value object, as a
 * signature file when the object says it is one. Each line is added through line().
 */
package com.belrazo.binder.ui.files;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

import java.util.Date;

/**
 * A file's details: name, type, size and when it was added. The file comes as the wrapped
 * BinderFileVO of the argument "vo"; without it the screen is empty.
 */
public class FileInfoFragment extends MXFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // With no arguments or no parcel, vo is null and the screen stays an empty layout.
        BinderFileVO vo = getArguments() == null ? null : (BinderFileVO) Parcels.unwrap(getArguments().getParcelable("vo"));
        if (vo != null) {
            BinderFile file = vo.isSignFile() ? vo.toSignatureFile() : vo.toBinderFile();
            BinderResource resource = file.getOriginalResource();
            line(root, R.string.File_Name, BinderFileUtil.getFileName(file));
            line(root, R.string.File_Type, BinderFileUtil.getFileType(file));
            // The size comes from the original resource, so the size line is left out when the
            // file has none.
            if (resource != null) {
                line(root, R.string.File_Size, AndroidUtils.getFormatSize(resource.getContentLength()));
            }
            // The creation time, in milliseconds, is shown in the device's locale date format.
            line(root, R.string.File_Modified_Date, DateFormat.getDateFormat(inflater.getContext()).format(new Date(file.getCreatedTime())));
        }
        mRootView = root;
        return root;
    }

    /**
     * Adds one TextView reading the localized label, a colon and the value, padded 24 px at the
     * sides and 12 px above and below.
     */
    private void line(LinearLayout root, int label, String value) {
        TextView view = new TextView(root.getContext());
        view.setPadding(24, 12, 24, 12);
        view.setText(getString(label) + ": " + value);
        root.addView(view);
    }
}
