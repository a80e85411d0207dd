/*
 * Holds the ordered list of chosen signers for the signer list, removing duplicates on add and
 * supporting removal and moves. Each row is bound with a name, an email, a 1-based order number
 * and a circular avatar tinted by row position. The fragment changes the list through
 * addUserObject, removeSigner, swapData and setCanReorder, and reads it back through
 * getUserObjects when submitting.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.drawable.SignerCircleCrop;
import com.belrazo.binder.ui.drawable.SignerCirclePlaceholder;
import com.belrazo.binder.ui.util.StringUtils;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.sdk.R;

import java.util.ArrayList;
import java.util.List;

public class SelectedSignerAdapter extends RecyclerView.Adapter<SelectedSignerAdapter.SignerViewHolder>
{
    /**
     * The list order is the signing order. getUserObjects returns this same list, so callers see
     * later changes.
     */
    private List<UserObject> signers = new ArrayList<>();
    /**
     * Controls whether the reorder handle and order number are visible in each bound row.
     */
    private boolean canReorder = true;
    /**
     * Colors are parsed from this array by row position in onBindViewHolder, so it needs at least
     * as many entries as there are rows. A signer's color follows its position and changes when it
     * moves.
     */
    private String[] signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);

    /**
     * Uses two duplicate rules. A signer without an anonymous email is skipped if contains() finds
     * an equal object; otherwise the anonymous email strings are compared, so a second signer with
     * the same anonymous email is dropped and the first kept.
     */
    public void addUserObject(UserObject signer) {
        if(TextUtils.isEmpty(signer.getAnonymousEmail()))
        {
            if(!signers.contains(signer)) {
                signers.add(signer);
                notifyDataSetChanged();
            }
        }
        else
        {
            // Anonymous signers are de-duplicated by their e-mail address
            for(UserObject user : signers)
            {
                if(TextUtils.equals(signer.getAnonymousEmail(),user.getAnonymousEmail()))
                {
                    return;
                }
            }
            signers.add(signer);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return signers.size();
    }

    public List<UserObject> getUserObjects() {
        return signers;
    }

    /**
     * Caches the row's handle, avatar, name, email and order-number views, which are looked up
     * once when the row is inflated.
     */
    class SignerViewHolder extends RecyclerView.ViewHolder
    {
        private ImageView reorderHandle;
        private ImageView avatarView;
        private TextView  nameView;
        private TextView  emailView;
        private TextView  orderNumberView;

        public SignerViewHolder(View itemView) {
            super(itemView);
            reorderHandle = (ImageView) itemView.findViewById(R.id.reorder_handler);
            avatarView = (ImageView) itemView.findViewById(R.id.user_avatar);
            nameView = (TextView) itemView.findViewById(R.id.user_name);
            emailView = (TextView) itemView.findViewById(R.id.user_email);
            orderNumberView = (TextView) itemView.findViewById(R.id.order_number);
        }
    }

    /**
     * Positions outside 0..size-1 are ignored without error.
     */
    public void removeSigner(int position) {
        if(position >= 0 && position < signers.size()) {
            signers.remove(position);
            notifyDataSetChanged();
        }
    }

    public void setCanReorder(boolean canReorder) {
        this.canReorder = canReorder;
    }

    /**
     * Moves the item rather than swapping two items: with [A,B,C,D], drag 1 and drop 3 removes B
     * to give [A,C,D], then inserts it at index 3 to give [A,C,D,B]. Exceptions are printed, not
     * rethrown; a failing get leaves the list unchanged.
     */
    public void swapData(int dragPosition, int dropPosition) {
        try {
            UserObject dragUser = signers.get(dragPosition);
            signers.remove(dragPosition);
            signers.add(dropPosition,dragUser);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The name shown falls back in three steps. With no name, it shows the email prefix and the
     * anonymous email. With a name but no user id, it shows the prefix of the regular email.
     * Otherwise it shows the name and email as stored.
     */
    @Override
    public void onBindViewHolder(@NonNull SignerViewHolder holder, int position) {
        UserObject user = signers.get(position);
        if(user == null) {
            return;
        }
        holder.reorderHandle.setVisibility(canReorder ? View.VISIBLE : View.GONE);
        if(TextUtils.isEmpty(user.getName())) {
            holder.nameView.setText(StringUtils.getEmailPrefix(user.getAnonymousEmail()));
            holder.emailView.setText(user.getAnonymousEmail());
        } else {
            if(TextUtils.isEmpty(user.getUserId())) {
                holder.nameView.setText(StringUtils.getEmailPrefix(user.getEmail()));
                holder.emailView.setText(user.getEmail());
            } else {
                holder.nameView.setText(user.getName());
                holder.emailView.setText(user.getEmail());
            }
        }
        holder.orderNumberView.setVisibility(canReorder ? View.VISIBLE : View.GONE);
        // Order numbers are 1-based, so row 0 shows "1".
        holder.orderNumberView.setText("" + (position + 1));

        // Cross-fade is applied to avatar loads. While an image loads or if it fails, a circle
        // with the user's initials in the position's color is shown; disk caching is off.
        DrawableCrossFadeFactory.Builder builder = new DrawableCrossFadeFactory.Builder();
        DrawableCrossFadeFactory options = builder.setCrossFadeEnabled(true).build();
        // Only registered users have an avatar picture; everyone else gets the e-mail icon
        if(!TextUtils.isEmpty(user.getAnonymousEmail()) || TextUtils.isEmpty(user.getUserId()))
            Glide.with(ApplicationDelegate.getContext()).asDrawable().load(R.drawable.email_user_icon).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).centerInside().placeholder(new SignerCirclePlaceholder(UserNameUtil.getInitials(user), 3, Color.parseColor(signerColors[position]), 3, ApplicationDelegate.getColor(R.color.white))).error(new SignerCirclePlaceholder(UserNameUtil.getInitials(user), 3, Color.parseColor(signerColors[position]), 3, ApplicationDelegate.getColor(R.color.white))).transform(new SignerCircleCrop(3, Color.parseColor(signerColors[position]), 3, ApplicationDelegate.getColor(R.color.white)))).transition(DrawableTransitionOptions.withCrossFade(options)).into(holder.avatarView);
        else
            Glide.with(ApplicationDelegate.getContext()).asDrawable().load(user.getPicture4x()).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE).centerInside().placeholder(new SignerCirclePlaceholder(UserNameUtil.getInitials(user), 3, Color.parseColor(signerColors[position]), 3, ApplicationDelegate.getColor(R.color.white))).error(new SignerCirclePlaceholder(UserNameUtil.getInitials(user), 3, Color.parseColor(signerColors[position]), 3, ApplicationDelegate.getColor(R.color.white))).transform(new SignerCircleCrop(3, Color.parseColor(signerColors[position]), 3, ApplicationDelegate.getColor(R.color.white)))).transition(DrawableTransitionOptions.withCrossFade(options)).into(holder.avatarView);
    }

    /**
     * Rows are inflated against the parent without being attached, so RecyclerView can add them
     * itself.
     */
    @NonNull
    @Override
    public SignerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(ApplicationDelegate.getContext());
        View itemView = inflater.inflate(R.layout.row_select_signer_item, parent, false);
        SignerViewHolder holder = new SignerViewHolder(itemView);
        return holder;
    }
}
