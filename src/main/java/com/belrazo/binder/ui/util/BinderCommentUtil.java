package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderComment;

/**
 * The text of a comment.
 */
public final class BinderCommentUtil {
    private BinderCommentUtil() {
    }

    /** The plain text, or the rich text when the plain text is empty; "" for no comment. */
    public static String getComment(BinderComment comment) {
        if (comment == null) {
            return "";
        }
        String text = comment.getText();
        if (TextUtils.isEmpty(text)) {
            text = comment.getRichText();
        }
        return text == null ? "" : text;
    }
}
