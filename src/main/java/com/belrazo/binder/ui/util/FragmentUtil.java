package com.belrazo.binder.ui.util;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Adding and finding fragments in a container.
 */
public final class FragmentUtil {
    private FragmentUtil() {
    }

    public static Fragment findFragmentById(FragmentManager fm, int containerId) {
        return fm.findFragmentById(containerId);
    }

    /** Adds fragment with args (when not null) into the container. */
    public static void addFragmentById(FragmentManager fm, Fragment fragment, Bundle args, int containerId) {
        if (args != null) {
            fragment.setArguments(args);
        }
        fm.beginTransaction().add(containerId, fragment).commit();
    }
}
