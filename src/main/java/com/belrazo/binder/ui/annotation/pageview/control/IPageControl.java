package com.belrazo.binder.ui.annotation.pageview.control;

import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Date;

/**
 * What the annotation layer and its drawers ask of the page screen: the element menu, the sign
 * action bar button, audio and text bubbles, and the signer's signature and initials.
 */
public interface IPageControl {
    void hideSelectContextMenu();

    void showSelectContextMenu(RectF bounds, int menuType, boolean forGroup);

    void showActionBarRightButton(boolean show);

    void showBubblePlayIndicator(boolean show, RectF bounds);

    void showBubbleText(String text, float centerX, float centerY, int textColor, float fontSize,
                        int fillColor, float strokeWidth, Typeface typeface);

    String getSignaturePath();

    String getInitialsPath();

    void editSignature();

    void editInitials();

    String formatDate(Date date);
}
