package com.belrazo.sdk.common.impl;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.sdk.chat.model.TransactionData;

/**
 * Turns model objects into the public API's data.
 */
public final class MethodWrapper {
    private MethodWrapper() {
    }

    /** The click of the button with that id and payload on the step of the transaction. */
    public static TransactionData getTransactionData(BinderTransaction transaction, BinderTransaction.Step step,
                                                     String buttonId, String payload) {
        return new TransactionData(transaction.getObjectId(), transaction.getId(),
                step == null ? null : step.getId(), buttonId, payload, transaction.getCallbackUrl());
    }
}
