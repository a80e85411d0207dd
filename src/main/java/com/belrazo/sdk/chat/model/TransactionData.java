package com.belrazo.sdk.chat.model;

/**
 * A click on one of a transaction's buttons: which binder, transaction and step, the button's id
 * and payload, and where the transaction wants to hear of it.
 */
public class TransactionData {
    private final String binderId;
    private final String transactionId;
    private final String stepId;
    private final String buttonId;
    private final String payload;
    private final String callbackUrl;

    public TransactionData(String binderId, String transactionId, String stepId, String buttonId,
                           String payload, String callbackUrl) {
        this.binderId = binderId;
        this.transactionId = transactionId;
        this.stepId = stepId;
        this.buttonId = buttonId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
    }

    public String getBinderId() {
        return binderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getStepId() {
        return stepId;
    }

    public String getButtonId() {
        return buttonId;
    }

    public String getPayload() {
        return payload;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }
}
