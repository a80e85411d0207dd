/*
 * Shows a dialog that lists signees in order, lets the user drag rows to reorder them, and then
 * confirms or cancels. The caller supplies the list with setData and a callback with
 * setReorderListener before the view is built. onViewCreated fills an adapter from that list, and
 * each drop rewrites the list and reloads the adapter. Confirm passes that same list object to the
 * listener, so it reflects every drop made so far.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.mobeta.android.dslv.DragSortListView;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.drawable.CircleCrop;
import com.belrazo.binder.ui.drawable.CirclePlaceholder;
import com.belrazo.binder.ui.util.MXImageLoader;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SigneeReorderFragment extends DialogFragment implements View.OnClickListener {

    private final static String TAG = SigneeReorderFragment.class.getSimpleName();

    private DragSortListView listView;
    private ArrayAdapter<BinderSignee> adapter;
    /**
     * Shared with the caller: it is set by setData and edited in place by each drop, so the
     * caller's list changes as rows move.
     */
    private List<BinderSignee> signees;

    private ReorderListener reorderListener;

    public interface ReorderListener {
        void onReorderDone(List<BinderSignee> signees);
    }

    /**
     * Renders one row per signee: a 1-based position, a circular avatar that uses the initials for
     * both the placeholder and the error image, and the actor's full name.
     */
    private static class SigneeReorderAdapter extends ArrayAdapter<BinderSignee> {

        public SigneeReorderAdapter(Context context) {
            super(context, R.layout.layout_signee_reorder_item);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BinderSignee signee = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layout_signee_reorder_item, parent, false);
            }
            TextView tvPos = (TextView) convertView.findViewById(R.id.tv_pos);
            // The number is computed from the position on every bind, so after a drop the labels
            // run from 1 again instead of following the signee.
            tvPos.setText(String.valueOf(position + 1));
            ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_icon);
            TextView name = (TextView) convertView.findViewById(R.id.tv_name);
            MXImageLoader.load(signee.getActor().getPicture2x(), new CirclePlaceholder(ContactInfo.getInitials(signee.getActor())), new CirclePlaceholder(ContactInfo.getInitials(signee.getActor())), ivIcon, false, new CircleCrop(2, ApplicationDelegate.getColor(R.color.mxGrey20)), ImageView.ScaleType.CENTER_INSIDE);
            name.setText(UserNameUtil.getActorFullName(signee.getActor()));
            return convertView;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested before the dialog gets its content view, because
        // requestFeature throws once content has been set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (DragSortListView) view.findViewById(R.id.list_signee);
        listView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                Log.i(TAG, "drop() called with: from = {}, to = {}", from, to);
                // Dropping a row where it started leaves the order unchanged, so no rebuild is
                // needed.
                if (from == to) {
                    return;
                }
                // Rebuilds the list from a copy. The moved item is skipped at its old index and
                // reinserted before the target index when moving up, or after it when moving down.
                // For [A,B,C,D], moving from 0 to 2 gives [B,C,A,D], and moving from 3 to 1 gives
                // [A,D,B,C].
                List<BinderSignee> items = new ArrayList<>(signees);
                signees.clear();
                for (int i = 0; i < items.size(); i++) {
                    if (i == from) {
                        continue;
                    }
                    if (i == to && from > to) {
                        signees.add(items.get(from));
                    }
                    signees.add(items.get(i));
                    if (i == to && from < to) {
                        signees.add(items.get(from));
                    }

                }
                // The adapter keeps its own internal item list, so it is cleared and refilled to
                // match the rewritten order.
                adapter.clear();
                adapter.addAll(signees);
                adapter.notifyDataSetChanged();
            }
        });

        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_confirm).setOnClickListener(this);

        adapter = new SigneeReorderAdapter(getContext());
        // A null list, whether from setData or because setData was never called, becomes an empty
        // list so the adapter and later drops have a list to work on.
        if (signees == null) {
            signees = new ArrayList<>();
        }
        adapter.addAll(signees);

        listView.setAdapter(adapter);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_reorder_signee, container);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_cancel) {
            dismiss();
        } else if (id == R.id.btn_confirm) {
            // Without a listener, confirm neither reports the order nor closes the dialog, while
            // cancel always closes it.
            if (reorderListener != null) {
                reorderListener.onReorderDone(this.signees);
                dismiss();
            }
        }
    }

    /**
     * Must be called before the view is created for the rows to appear. The list is kept by
     * reference, not copied.
     */
    public void setData(List<BinderSignee> signees) {
        this.signees = signees;
    }

    public void setReorderListener(ReorderListener listener) {
        this.reorderListener = listener;
    }


}
