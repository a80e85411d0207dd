package com.belrazo.binder.ui.files.sign;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.util.BinderFileUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.sdk.R;

import org.parceler.Parcels;

/**
 * The signing activities of a file sent for signing (argument "BinderFileVO"): its signers in
 * order, each with whether they signed.
 */
public class SignStatusFragment extends MXFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        BinderFileVO vo = getArguments() == null ? null : (BinderFileVO) Parcels.unwrap(getArguments().getParcelable("BinderFileVO"));
        if (vo != null) {
            SignatureFile file = vo.toSignatureFile();
            add(root, BinderFileUtil.getFileName(file));
            for (BinderSignee signee : file.getOrderedSignees()) {
                add(root, UserNameUtil.getActorFullName(signee.getActor()) + ": "
                        + getString(signee.isCompleted() ? R.string.Completed : R.string.Waiting_));
            }
        }
        mRootView = root;
        return root;
    }

    private static void add(LinearLayout root, String text) {
        TextView view = new TextView(root.getContext());
        view.setPadding(24, 12, 24, 12);
        view.setText(text);
        root.addView(view);
    }
}
