/*
 * Searches a view tree depth-first, root before children, and returns the first view the predicate
 * accepts, or null when none does.
 */
package com.belrazo.binder.ui.pageview;

import android.view.View;
import android.view.ViewGroup;

import java.util.function.Predicate;

/** The first view of a tree that matches. */
final class ViewGroupWalker {
    private ViewGroupWalker() {
    }

    static View find(View root, Predicate<View> wanted) {
        if (wanted.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // Children are tried in index order, so a match in an earlier sibling's subtree wins
            // over any later sibling.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), wanted);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
