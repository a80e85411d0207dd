/*
 * Drop-down adapter for "@" mentions. isMatched decides which people show for the typed text,
 * convertResultToString gives the text put in place of a chosen row, and each row is a one-line
 * view showing the person's full name.
 */
package com.belrazo.binder.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.base.FilterableArrayAdapter;
import com.belrazo.binder.ui.util.UserNameUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The people (members and bots) that can be mentioned with "@", filtered by the start of their
 * name.
 */
public class MentionedPeopleAdapter extends FilterableArrayAdapter<UserObject> {
    public MentionedPeopleAdapter(Context context, List<UserObject> people) {
        super(context, people);
    }

    /** Everyone added, whatever the filter shows. */
    public List<UserObject> getOriginalValues() {
        // Read under the lock shared with filtering. When mOriginalValues is null, mObjects holds
        // everyone. A copy is returned.
        synchronized (mLock) {
            return new ArrayList<>(mOriginalValues != null ? mOriginalValues : mObjects);
        }
    }

    @Override
    protected boolean isMatched(UserObject person) {
        // With no filter text everyone matches.
        if (TextUtils.isEmpty(mFilterString)) {
            return true;
        }
        // A case-insensitive match on the start of the full name: "jo" matches "John Smith" but
        // not "Ann Jones". Locale.ENGLISH keeps the case rules fixed on any device.
        return UserNameUtil.getActorFullName(person).toLowerCase(Locale.ENGLISH)
                .startsWith(mFilterString.toString().toLowerCase(Locale.ENGLISH));
    }

    @Override
    protected CharSequence convertResultToString(Object resultValue) {
        // A chosen "John Smith" is put in as "@John Smith".
        return "@" + UserNameUtil.getActorFullName((UserObject) resultValue);
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int resource) {
        // This platform layout's root is a TextView, which bindView relies on when it casts the
        // row.
        return mInflater.inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        ((TextView) view).setText(UserNameUtil.getActorFullName(getItem(position)));
    }
}
