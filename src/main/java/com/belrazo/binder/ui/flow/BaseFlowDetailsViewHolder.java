package com.belrazo.binder.ui.flow;

import android.content.Context;
import android.view.View;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.util.DateFormatUtil;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.sdk.R;

/**
 * The header of a flow's details screen: the flow's object, who made it and when. Clicks on its
 * views go to onClick.
 */
public class BaseFlowDetailsViewHolder<T extends EntityBase> implements View.OnClickListener {
    /** What the host screen hears from the header. */
    public interface OnItemClickListener {
        void onAttachmentItemClick();
    }

    public final View itemView;
    protected final Context mContext;
    protected final OnItemClickListener mActionListener;
    protected final NameAndTimeTextView mNameAndTimeTextView;
    protected T mBaseObject;

    public BaseFlowDetailsViewHolder(Context context, View itemView, OnItemClickListener listener) {
        this.itemView = itemView;
        mContext = context;
        mActionListener = listener;
        mNameAndTimeTextView = itemView.findViewById(R.id.tv_name_and_time);
    }

    /** The object shown; set before onBindViewHolder. */
    public void setBaseObject(T baseObject) {
        mBaseObject = baseObject;
    }

    public void onBindViewHolder(int position) {
    }

    /** The header's own views have no action of their own. */
    @Override
    public void onClick(View v) {
    }

    protected void setCreatorAndTime(BinderMember creator, long time) {
        if (mNameAndTimeTextView != null) {
            mNameAndTimeTextView.setNameAndTime(UserNameUtil.getActorFullName(creator),
                    time > 0 ? DateFormatUtil.formatDateTime(time, false) : null);
        }
    }
}
