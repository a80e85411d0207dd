package com.belrazo.binder.model.interactor;

public interface Interactor {

    /**
     * Result of an asynchronous model request: exactly one of the two is called.
     */
    interface Callback<T> {
        void onCompleted(T result);

        void onError(int errorCode, String errorMessage);
    }
}
