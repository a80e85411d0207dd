package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.MvpView;

import java.util.List;

/**
 * The "Select Signers" screen as its presenter sees it.
 */
public interface SelectSignerView extends MvpView {
    void createSignerSuccess();

    void createSignerError();

    /** The people who can be picked. */
    void setUsers(List<UserObject> users);

    void setOrderResult(boolean isSuccess);
}
