/*
 * A toolbar-style LinearLayout that inflates the sign_action_bar layout into itself, keeps
 * references to its child views and colours them from OrgBranding. The left and right slots each
 * hold a text button and an image button; the show methods make one visible and set the other to
 * GONE. On the right side, rightTextShown and rightImageShown remember which one was chosen, so
 * hideRightButton and showRightButton toggle only that one. The title is either the plain
 * titleView or the sign title container. A single click listener set on the bar is forwarded to
 * every control, so it must tell them apart by view.
 */
package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.widget.BrandingStateImageView;
import com.belrazo.sdk.R;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * View of sign action bar view.
 */
public class SignActionBarView extends LinearLayout {
    private Button leftTextButton;
    private Button rightTextButton;

    private ImageButton leftImageButton;
    private ImageButton rightImageButton;
    private TextView titleView;
    private TextView signTitleView;
    private View rootView;
    /**
     * Together with rightImageShown, this records the right control chosen last; at most one of
     * the two is true after any show call, and both stay false until one is made.
     */
    private boolean rightTextShown;
    private boolean rightImageShown;

    private BrandingStateImageView bookmarkView;

    private View signTitleContainer;

    public SignActionBarView(Context context) {
        super(context);
        init(context);
    }

    public SignActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflator = LayoutInflater.from(context);
        // With a non-null root, inflate attaches the layout to this view and returns this view, so
        // rootView is the bar itself.
        rootView = inflator.inflate(R.layout.sign_action_bar, this);
        leftTextButton = (Button) rootView.findViewById(R.id.btn_left_text);
        rightTextButton = (Button) rootView.findViewById(R.id.btn_right_text);
        leftImageButton = (ImageButton) rootView.findViewById(R.id.btn_left_image);
        rightImageButton = (ImageButton) rootView.findViewById(R.id.btn_right_image);
        titleView = (TextView) rootView.findViewById(R.id.tv_signed_title);
        signTitleView = (TextView) rootView.findViewById(R.id.tv_signing_title);
        // End ellipsis, horizontal scrolling and a single line are applied together so a long
        // title stays on one line instead of wrapping.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        bookmarkView = (BrandingStateImageView) rootView.findViewById(R.id.iv_flow_book_mark);
        CalligraphyUtils.applyFontToTextView(context, titleView, "fonts/ProximaNova-Bold.otf");
        titleView.setHorizontallyScrolling(true);
        titleView.setLines(1);
        signTitleContainer = rootView.findViewById(R.id.sign_title_container);

        // With nav customisation, buttons and title take the nav foreground colour; otherwise only
        // the buttons get the branding colour, and the title keeps its layout colour.
        if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
            leftTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getNavFgColorFilter());
            titleView.setTextColor(OrgBranding.getInstance().getNavFgColor());
        } else {
            leftTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            rightImageButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            leftImageButton.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
        }
    }

    public void setSignTitleOnClickListener(OnClickListener listener) {
        if (signTitleContainer != null)
            signTitleContainer.setOnClickListener(listener);
    }

    public void showLeftButtonAsNormal(int resId) {
        // A null tag is passed, so any tag left on the left text button from earlier is cleared.
        showLeftTextButton(resId, null);
    }

    public void showLeftButtonAsImage(int resId) {
        leftImageButton.setImageResource(resId);
        leftImageButton.setVisibility(VISIBLE);
        leftTextButton.setVisibility(GONE);
    }

    private void showLeftTextButton(int resId, Object tag) {
        Typeface typeface = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        leftTextButton.setTypeface(typeface, Typeface.NORMAL);
        // Removes any compound drawables so the button shows text only.
        leftTextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        leftTextButton.setText(resId);
        leftTextButton.setTag(tag);
        leftTextButton.setVisibility(VISIBLE);
        leftImageButton.setVisibility(GONE);
    }

    public void showRightButtonAsBold(int resId) {
        rightTextShown = true;
        rightImageShown = false;
        showRightBoldText(resId, null);

        // The helpers only style the button and set its text, so visibility is switched here,
        // hiding the image button in the same slot.
        rightTextButton.setVisibility(VISIBLE);
        rightImageButton.setVisibility(GONE);
    }

    private void showRightBoldText(int resId, Object tag) {
        rightTextShown = true;
        rightImageShown = false;
        Typeface typeface = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Bold.otf");
        // Passes Typeface.BOLD with the bold font file, unlike the normal variant, which uses
        // Typeface.NORMAL with the regular font.
        rightTextButton.setTypeface(typeface, Typeface.BOLD);
        setRightText(resId, tag);
    }

    public void showRightButtonAsNormal(int resId) {
        rightTextShown = true;
        rightImageShown = false;
        showRightNormalText(resId, null);

        rightTextButton.setVisibility(VISIBLE);
        rightImageButton.setVisibility(GONE);
    }

    public void showRightButtonAsImage(int resId) {
        // Flags flip to the image side, so later hide and show calls leave the text button alone.
        rightTextShown = false;
        rightImageShown = true;
        rightImageButton.setImageResource(resId);
        rightImageButton.setVisibility(VISIBLE);
        rightTextButton.setVisibility(GONE);
    }

    private void showRightNormalText(int resId, Object tag) {
        rightTextShown = true;
        rightImageShown = false;
        Typeface typeface = TypefaceUtils.load(getContext().getAssets(), "fonts/ProximaNova-Reg.otf");
        rightTextButton.setTypeface(typeface, Typeface.NORMAL);
        setRightText(resId, tag);
    }

    private void setRightText(int resId, Object tag) {
        rightTextButton.setText(resId);
        // The tag is replaced on every call; the public show methods pass null.
        rightTextButton.setTag(tag);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Forwards the same listener to the bar and to every child control, including the bookmark
        // and title. Calling this after setTitleOnClickListener overwrites the title's listener,
        // so that method must come later to give the title its own handler.
        super.setOnClickListener(l);
        leftTextButton.setOnClickListener(l);
        leftImageButton.setOnClickListener(l);
        rightTextButton.setOnClickListener(l);
        rightImageButton.setOnClickListener(l);
        bookmarkView.setOnClickListener(l);
        titleView.setOnClickListener(l);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    /**
     * Shows the sign title container with the given text in place of the normal title.
     *
     * @param title Title to be displayed.
     */
    public void setSignTitle(String title) {
        // setTitle makes titleView visible again but leaves this container shown; hiding it takes
        // showSignContainer(false).
        titleView.setVisibility(GONE);
        signTitleContainer.setVisibility(VISIBLE);
        signTitleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitleOnClickListener(OnClickListener onClickListener) {
        if (titleView != null) {
            titleView.setOnClickListener(onClickListener);
        }
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    /**
     * Left visibility changes only through showLeftButtonAsNormal and showLeftButtonAsImage; this
     * method and hideLeftButton change nothing.
     */
    public void showLeftButton() {
        // No-op.
    }

    public void hideLeftButton() {
        // No-op.
    }

    public void showRightButton() {
        // If no right show method has been called yet, both flags are false and nothing becomes
        // visible.
        if (rightTextShown) {
            rightTextButton.setVisibility(VISIBLE);
        }
        if (rightImageShown) {
            rightImageButton.setVisibility(VISIBLE);
        }
    }

    public void enableRightButton(boolean enable) {
        // Only the text button is enabled or disabled; the image button keeps its state.
        rightTextButton.setEnabled(enable);
        if (!enable) {
            // A disabled button is greyed with mxGrey20; re-enabling restores the same colour that
            // init chose for the current branding mode.
            rightTextButton.setTextColor(ContextCompat.getColor(getContext(), R.color.mxGrey20));
        } else {
            if (OrgBranding.getInstance().isNavCustomizeEnabled()) {
                rightTextButton.setTextColor(OrgBranding.getInstance().getNavFgColor());
            } else {
                rightTextButton.setTextColor(OrgBranding.getInstance().getBrandingColor());
            }
        }
    }

    public void hideRightButton() {
        // Hides only the control last chosen on the right, so showRightButton can later restore
        // it.
        if (rightTextShown) {
            rightTextButton.setVisibility(GONE);
        }
        if (rightImageShown) {
            rightImageButton.setVisibility(GONE);
        }
    }

    public void setBookmarkActivated(boolean activated) {
        if (bookmarkView != null) {
            bookmarkView.setActivated(activated);
        }
    }

    public void showBookmarkButton(boolean show) {
        // Both bookmark methods check for null; visibility uses GONE, so the bar's layout closes
        // the gap.
        if (bookmarkView != null) {
            bookmarkView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void showSignContainer(boolean show) {
        // Unlike setSignTitle, this does not touch titleView, so the caller decides whether the
        // plain title stays visible.
        signTitleContainer.setVisibility(show ? VISIBLE : GONE);
    }
}
