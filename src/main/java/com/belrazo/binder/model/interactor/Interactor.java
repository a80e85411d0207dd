package com.belrazo.binder.model.interactor;

/**
 * Base of the interactors, which run the model's jobs against the core and report their results
 * through callbacks.
 */
public interface Interactor {

    /**
     * Result of an asynchronous model request: exactly one of the two is called.
     */
    interface Callback<T> {
        void onCompleted(T result);

        void onError(int errorCode, String errorMessage);
    }
}
