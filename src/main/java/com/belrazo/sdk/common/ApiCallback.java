/*
 * Reports an asynchronous result either through onCompleted with the value or through onError with
 * a code and message.
 */
package com.belrazo.sdk.common;

public interface ApiCallback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String errorMsg);
}
