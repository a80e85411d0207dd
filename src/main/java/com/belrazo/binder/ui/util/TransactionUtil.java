package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.BinderTransaction;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers of a transaction's steps.
 */
public final class TransactionUtil {
    private TransactionUtil() {
    }

    /** Sorts the steps in place by order number; steps with the same number keep their order. */
    public static void sort(List<BinderTransaction.Step> steps) {
        if (steps == null) {
            return;
        }
        Collections.sort(steps, new Comparator<BinderTransaction.Step>() {
            @Override
            public int compare(BinderTransaction.Step a, BinderTransaction.Step b) {
                return Integer.compare(a.getOrderNumber(), b.getOrderNumber());
            }
        });
    }
}
