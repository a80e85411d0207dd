/*
 * RecyclerView adapter that lists a file's signees with an avatar, a name and a check badge, and
 * keeps one row selected. The selection is held in selectedIndex, and binding the selected row is
 * what calls the listener. A tap or checkSelectSignee changes the index and rebinds every row, and
 * the listener is called during that rebind. notifyOnSelect and elementsChanged are one-shot flags
 * read while binding the selected row: the first passes false to the listener once, and the second
 * skips the listener once so badges can refresh. Ring and badge colors come from the signer_color
 * array, indexed by row position.
 */
package com.belrazo.binder.ui.pageview.sign;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.drawable.SignerCircleCrop;
import com.belrazo.binder.ui.drawable.SignerCirclePlaceholder;
import com.belrazo.binder.ui.util.UserNameUtil;
import com.belrazo.sdk.R;

import drawing.annotation.model.AnnotationElement;

import java.util.ArrayList;
import java.util.List;

public class SigneeListAdapter extends RecyclerView.Adapter<SigneeListAdapter.SigneeViewHolder> {

    private List<BinderSignee> signees = new ArrayList<>();
    private OnItemClickListener itemClickListener;

    /**
     * Starts at 0, so the first bind of row 0 already calls the listener.
     */
    private int selectedIndex = 0;
    /**
     * False only for a selection made by checkSelectSignee; reset to true after the listener runs.
     */
    private boolean notifyOnSelect = true;
    /**
     * Set by checkSigneeHasElement so the next rebind updates badges without calling the listener.
     */
    private boolean elementsChanged = false;
    /**
     * Each bound position indexes this array directly, so the list must not hold more signees than
     * there are colors.
     */
    private String[] signerColors = ApplicationDelegate.getContext().getResources().getStringArray(R.array.signer_color);

    public SigneeListAdapter() {
    }

    /**
     * Finds the first signee whose actor equals the element's user; if none matches or it is
     * already selected, nothing happens. Example: an element owned by the signee at index 2 while
     * row 0 is selected sets selectedIndex to 2, and the rebind calls the listener with notify
     * false.
     */
    public void checkSelectSignee(AnnotationElement event) {
        UserObject user = AnnotationDataMgr.getInstance().getSignee(event.getId());
        if (user != null) {
            for (int i = 0; i < signees.size(); i++) {
                if (user.equals(signees.get(i).getActor()) && i != selectedIndex) {
                    selectedIndex = i;
                    notifyOnSelect = false;
                    notifyDataSetChanged();
                    break;
                }
            }
        }
    }

    /**
     * The flag is cleared only when the selected row is bound, so it stays set until that row is
     * bound again.
     */
    public void checkSigneeHasElement() {
        elementsChanged = true;
        notifyDataSetChanged();
    }

    class SigneeViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout layout;
        private ImageView iconView;
        private ImageView completedBadge;
        private TextView nameView;

        public SigneeViewHolder(View itemView) {
            super(itemView);
            layout = (ConstraintLayout) itemView.findViewById(R.id.signee_layout);
            iconView = (ImageView) itemView.findViewById(R.id.signee_icon);
            completedBadge = (ImageView) itemView.findViewById(R.id.signee_completed_badge);
            nameView = (TextView) itemView.findViewById(R.id.signee_name);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Only replaces the list reference; the caller must notify the adapter.
     */
    public void setBinderSignees(List<BinderSignee> signees) {
        this.signees = signees;
    }

    /**
     * Out-of-range indexes such as -1 or the list size give null.
     */
    public BinderSignee getBinderSignee(int index) {
        return index < 0 || index >= signees.size() ? null : signees.get(index);
    }

    @Override
    public SigneeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ApplicationDelegate.getContext()).inflate(R.layout.signee_list_item, parent, false);
        return new SigneeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SigneeViewHolder holder, final int position) {
        final BinderSignee signee = signees.get(position);
        // A null signee or actor leaves the row as it was last bound.
        if (signee == null) {
            return;
        }
        final UserObject actor = signee.getActor();
        if (actor == null) {
            return;
        }

        // Cross-fade transition factory
        DrawableCrossFadeFactory targetOptions = new DrawableCrossFadeFactory.Builder().setCrossFadeEnabled(true).build();

        // Anonymous signees get a generic icon and their email; others get their avatar and name.
        // In both cases the placeholder and error drawables show the initials inside a ring in the
        // signer's color.
        if (signee.isAnonymousSignee()) {
            Glide.with(ApplicationDelegate.getContext()).asDrawable().load(R.drawable.email_user_icon)
                .apply(((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC).centerInside()
                    .placeholder(new SignerCirclePlaceholder(UserNameUtil.getInitials(actor),
                        2, Color.parseColor(this.signerColors[position]),
                        2, ApplicationDelegate.getColor(R.color.mxBg1)))
                    .error(new SignerCirclePlaceholder(UserNameUtil.getInitials(actor),
                        2, Color.parseColor(this.signerColors[position]),
                        2, ApplicationDelegate.getColor(R.color.mxBg1))))
                    .transform(new SignerCircleCrop(2,
                        Color.parseColor(this.signerColors[position]), 2,
                        ApplicationDelegate.getColor(R.color.mxBg1))))
                .transition(DrawableTransitionOptions.withCrossFade(targetOptions)).into(holder.iconView);
            holder.nameView.setText(signee.getActor().getEmail());
        } else {

            // Load.
            Glide.with(ApplicationDelegate.getContext()).asDrawable().load(actor.getPicture2x())
                .apply(
                    ((RequestOptions) RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC).centerInside()
                        .placeholder(new SignerCirclePlaceholder(UserNameUtil.getInitials(actor),
                            2, Color.parseColor(this.signerColors[position]),
                            2, ApplicationDelegate.getColor(R.color.mxBg1)))
                        .error(new SignerCirclePlaceholder(UserNameUtil.getInitials(actor),
                            2, Color.parseColor(this.signerColors[position]),
                            2, ApplicationDelegate.getColor(R.color.mxBg1))))
                        .transform(new SignerCircleCrop(2,
                            Color.parseColor(this.signerColors[position]), 2,
                            ApplicationDelegate.getColor(R.color.mxBg1))))
                .transition(DrawableTransitionOptions.withCrossFade(targetOptions)).into(holder.iconView);
            holder.nameView.setText(signee.getActor().getName());
        }

        // The badge is shown when the signee has at least one element.
        holder.completedBadge.setVisibility(
            (signee.getElementCount() > 0) ? View.VISIBLE : View.GONE);
        holder.completedBadge.setImageDrawable(
            new CompletedBadge(
                Color.parseColor(signerColors[position]),
                R.drawable.checkmark_icon));

        // The listener is called on every bind of the selected row unless elementsChanged is set,
        // so each full rebind reports the selection again.
        if (position == selectedIndex) {
            holder.layout.setBackgroundResource(R.drawable.signee_selected_bg);
            if (this.itemClickListener != null && !elementsChanged) {
                this.itemClickListener.onItemClick(signee, position, notifyOnSelect);
                notifyOnSelect = true;
            }
            elementsChanged = false;
        } else {
            holder.layout.setBackgroundResource(R.drawable.signee_normal_bg);
        }

        // The captured position is the one bound here. A tap selects that row and rebinds every
        // row, and the listener is then called with notify true.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                elementsChanged = false;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return signees.size();
    }

    public interface OnItemClickListener {
        void onItemClick(BinderSignee signee, int position, boolean notify);
    }
}
