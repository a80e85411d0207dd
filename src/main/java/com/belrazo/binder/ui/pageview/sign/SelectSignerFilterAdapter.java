/*
 * Backs a signer picker list. getFilter rebuilds the visible list from the full user list (set by
 * setUserObjects) on each query, and onBindViewHolder draws each entry according to the current
 * query text. A tap reports the chosen user to an OnItemClickListener and records it in
 * selectedUsers. Users already in selectedUsers are dropped from later filter results by
 * isSelectable, and removeSelectSignee takes one back out so it can appear again. The added flag
 * is set when the current user is picked, and it stops an empty query from offering the current
 * user again. selectedUsers is shared between the main thread and the filter's worker thread, so
 * every read and write of it happens under lock.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.drawable.SignerCircleCrop;
import com.belrazo.binder.ui.drawable.SignerCirclePlaceholder;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.sdk.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectSignerFilterAdapter extends RecyclerView.Adapter<SelectSignerFilterAdapter.SignerViewHolder> implements Filterable {
    /**
     * Full candidate list, replaced by reference in setUserObjects; filtering and findUserByEmail
     * only read it.
     */
    private List<UserObject> userObjects = new ArrayList<>();
    /**
     * The list the RecyclerView shows; publishResults replaces it whole and nothing edits it in
     * place.
     */
    private List<UserObject> filteredUsers = new ArrayList<>();
    /**
     * Users already picked by tap, compared by isSelectable so they are not offered twice.
     */
    private List<UserObject> selectedUsers = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    /**
     * Becomes true once the current user is picked through a tap; while it is false, an empty
     * query lists only the current user.
     */
    private boolean added;
    /**
     * Last query text, used by onBindViewHolder and the click handler to render and resolve the
     * blank email entry.
     */
    private String filterText;
    /**
     * Guards selectedUsers, which performFiltering reads off the main thread.
     */
    private Object lock = new Object();

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter, but all of them share this adapter's fields and lock.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // Filter runs this on a worker thread. A new list is built under the lock and
                // only reaches the RecyclerView when publishResults swaps it in and notifies.
                synchronized (lock) {
                    // A local list, not the field, so the shown list stays untouched until
                    // publishResults swaps it in.
                    List<UserObject> filteredUsers = new ArrayList<>();
                    filterText = constraint.toString();
                    // An empty query gives either the current user alone, when not yet added, or
                    // an empty list.
                    if (TextUtils.isEmpty(constraint)) {
                        if (!isAdded()) {
                            UserObject userProfile = MyProfileInteractorImpl.getInstance().getCurrentUser();
                            filteredUsers.add(userProfile);
                        }
                    } else {
                        for (UserObject userObject : userObjects) {
                            String name = userObject.getName();
                            String email = userObject.getEmail();
                            if (!TextUtils.isEmpty(name)) {
                                if (name.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    if (isSelectable(userObject)) {
                                        filteredUsers.add(userObject);
                                    }
                                    continue;
                                } else if (!TextUtils.isEmpty(email) && email.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                    if (isSelectable(userObject)) {
                                        filteredUsers.add(userObject);
                                    }
                                }
                            } else if (!TextUtils.isEmpty(email) && email.toLowerCase().contains(constraint.toString().toLowerCase())) {
                                if (isSelectable(userObject)) {
                                    filteredUsers.add(userObject);
                                }
                            }
                        }

                        // Empty entry that lets the typed text be picked as an email signer
                        if (!"Belrazo SDK".equals(ApplicationDelegate.getInstance().getBizServerFactory().getProvider().getUserAgent())) {
                            UserObject anonymousUser = new UserObject();
                            filteredUsers.add(anonymousUser);
                        }
                    }
                    // values carries the new list; publishResults makes it the shown list.
                    filterResults.count = filteredUsers.size();
                    filterResults.values = filteredUsers;
                    return filterResults;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread, so replacing the reference before notifying keeps
                // getItemCount and binding consistent.
                filteredUsers = (List<UserObject>) results.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredUsers.size();
    }

    public boolean isAdded() {
        return added;
    }

    /**
     * Removes at most one entry, matching the same way isSelectable does: by equals for known
     * users, or by anonymous email for typed addresses. The user shows again only after the next
     * filter run, since this does not refresh the list.
     */
    public void removeSelectSignee(UserObject userObject) {
        synchronized (lock) {
            Iterator<UserObject> iterator = selectedUsers.iterator();
            while (iterator.hasNext()) {
                UserObject selectedUser = (UserObject) iterator.next();
                if (TextUtils.isEmpty(selectedUser.getAnonymousEmail())) {
                    if (selectedUser.equals(userObject)) {
                        iterator.remove();
                        break;
                    }
                } else if (TextUtils.equals(selectedUser.getAnonymousEmail(), userObject.getAnonymousEmail())) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setUserObjects(List<UserObject> userObjects) {
        this.userObjects = userObjects;
    }

    @Override
    public void onBindViewHolder(SignerViewHolder holder, int position) {
        // A row is one of three kinds: the "add yourself" row, the blank typed-email entry, or a
        // named user with a picture.
        UserObject user = filteredUsers.get(position);
        if (user != null) {
            // Cancels any Glide load still aimed at this recycled icon, so an earlier row's
            // picture cannot land on a row that sets a fixed image.
            Glide.with(ApplicationDelegate.getContext()).clear(holder.iconView);
            // The current user is labelled as an "add yourself" row only while the query is empty.
            if (user.isMyself() && TextUtils.isEmpty(filterText)) {
                holder.nameView.setTextColor(ApplicationDelegate.getColor(R.color.mx_dial_in_number));
                holder.nameView.setText(ApplicationDelegate.getString(R.string.Add_Yourself));
                holder.iconView.setImageResource(R.drawable.placeholder_image);
                holder.emailView.setVisibility(View.GONE);
            } else {
                // Blank entry. A valid email is shown as enabled with the typed text; otherwise it
                // is greyed out with an "Email:" prefix, and clicking it does nothing.
                if (TextUtils.isEmpty(user.getName())) {
                    holder.emailView.setVisibility(View.GONE);
                    if (StringUtils.isValidEmail(filterText)) {
                        holder.nameView.setTextColor(ApplicationDelegate.getColor(R.color.mx_dial_in_number));
                        holder.iconView.setImageResource(R.drawable.placeholder_image_enabled);
                        holder.nameView.setText(filterText);
                    } else {
                        holder.nameView.setTextColor(ApplicationDelegate.getColor(R.color.transaction_step_disabled));
                        holder.nameView.setText(ApplicationDelegate.getString(R.string.Email) + ":" + filterText);
                        holder.iconView.setImageResource(R.drawable.placeholder_image_disabled);
                    }
                } else {
                    holder.nameView.setTextColor(ApplicationDelegate.getColor(R.color.flow_todo_title_enable));
                    String name;
                    if (user.isMyself()) {
                        name = user.getName() + "(" + ApplicationDelegate.getString(R.string.Me) + ")";
                    } else {
                        name = user.getName();
                    }
                    holder.nameView.setText(name);
                    if (!TextUtils.isEmpty(user.getEmail())) {
                        holder.emailView.setVisibility(View.VISIBLE);
                        holder.emailView.setText(user.getEmail());
                    } else {
                        holder.emailView.setVisibility(View.GONE);
                    }
                    // Loads the profile picture cropped to a ringed circle, with the same initials
                    // circle shown while loading and on failure.
                    DrawableCrossFadeFactory options = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();
                    Glide.with(ApplicationDelegate.getContext())
                            .asDrawable()
                            .load(user.getPicture2x())
                            .apply(((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC).centerInside().placeholder(new SignerCirclePlaceholder(UserNameUtil.getInitials(user),
                                    2,
                                    ApplicationDelegate.getColor(R.color.mx_signature_waiting_to_sign),
                                    2,
                                    ApplicationDelegate.getColor(R.color.mxBg1)))
                                    .error(new SignerCirclePlaceholder(UserNameUtil.getInitials(user),
                                            2,
                                            ApplicationDelegate.getColor(R.color.mx_signature_waiting_to_sign),
                                            2,
                                            ApplicationDelegate.getColor(R.color.mxBg1))))
                                    .transform(new SignerCircleCrop(2, ApplicationDelegate.getColor(R.color.mx_signature_waiting_to_sign), 2, ApplicationDelegate.getColor(R.color.mxBg1))))
                            .transition(DrawableTransitionOptions.withCrossFade(options))
                            .into(holder.iconView);
                }
            }

            // The listener captures this bound user and position, so the click reports the entry
            // as it was bound.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        if (TextUtils.isEmpty(user.getName())) {
                            if (StringUtils.isValidEmail(filterText)) {
                                // If the typed email equals a known user's email (a case-sensitive
                                // compare), that user is selected instead of the blank entry, so
                                // the same person is not added in two forms.
                                UserObject userObject = findUserByEmail(filterText);
                                if (userObject == null) {
                                    // The blank entry itself becomes the anonymous signer, and
                                    // isSelectable later compares on this email.
                                    user.setAnonymousEmail(filterText);
                                    onItemClickListener.onItemClick(user, position);
                                    synchronized (lock) {
                                        selectedUsers.add(user);
                                    }
                                } else {
                                    // Marking added hides the "add yourself" row from later empty
                                    // queries.
                                    if (userObject.isMyself()) {
                                        setAdded(true);
                                    }
                                    onItemClickListener.onItemClick(userObject, position);
                                    synchronized (lock) {
                                        selectedUsers.add(userObject);
                                    }
                                }
                            }
                        } else {
                            if (user.isMyself()) {
                                setAdded(true);
                            }
                            onItemClickListener.onItemClick(user, position);
                            synchronized (lock) {
                                selectedUsers.add(user);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public SignerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ApplicationDelegate.getContext()).inflate(R.layout.select_signer_fiter_item, parent, false);
        SignerViewHolder holder = new SignerViewHolder(view);
        return holder;
    }

    class SignerViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private TextView emailView;

        public SignerViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.filter_signer_icon);
            nameView = itemView.findViewById(R.id.filter_signer_name);
            emailView = itemView.findViewById(R.id.filter_signer_email);
        }
    }

    /**
     * Callers hold lock. Returns false when the user is already picked, compared by equals for
     * known users or by anonymous email for typed ones.
     */
    private boolean isSelectable(UserObject userObject) {
        for (UserObject selectedUser : selectedUsers) {
            if (TextUtils.isEmpty(selectedUser.getAnonymousEmail())) {
                if (selectedUser.equals(userObject)) {
                    return false;
                }
            } else if (TextUtils.equals(selectedUser.getAnonymousEmail(), userObject.getAnonymousEmail())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exact, case-sensitive compare; the first match wins, and null means no user has that email.
     */
    private UserObject findUserByEmail(String email) {
        for (UserObject userObject : userObjects) {
            if (TextUtils.equals(userObject.getEmail(), email)) {
                return userObject;
            }
        }
        return null;
    }

    /**
     * Receives the tapped user, which is either an existing user or the blank entry now holding
     * the typed email, together with its adapter position.
     */
    public interface OnItemClickListener {
        void onItemClick(UserObject userObject, int position);
    }
}
