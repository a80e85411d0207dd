package com.belrazo.binder.ui.flow.transaction;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderReference;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.flow.AbsFlowDetailsFragment;
import com.belrazo.binder.ui.util.BinderReferenceUtil;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import org.parceler.Parcels;

import java.util.List;

/**
 * The files a transaction refers to, one row each, for the transaction wrapped under
 * "arg_binder_transaction". A row's click hands its file to the target fragment (the details) to
 * download.
 */
public class TransactionAttachmentsFragment extends MXFragment {
    public static final String TAG = TransactionAttachmentsFragment.class.getSimpleName();

    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        BinderTransactionVO vo = Parcels.unwrap(getArguments().getParcelable("arg_binder_transaction"));
        BinderTransaction transaction = vo.toBinderTransaction();
        for (BinderReference reference : transaction.getReferences()) {
            TextView row = new TextView(getActivity());
            row.setText(BinderReferenceUtil.getFileName(reference));
            final List<EntityBase> files = reference.getFiles();
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getTargetFragment() instanceof AbsFlowDetailsFragment && !files.isEmpty()) {
                        ((AbsFlowDetailsFragment<?, ?, ?>) getTargetFragment()).preDownloadAttachment(files.get(0));
                    }
                }
            });
            list.addView(row);
        }
        setContentView(list);
    }
}
