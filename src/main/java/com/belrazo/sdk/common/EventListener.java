package com.belrazo.sdk.common;

/**
 * A host's handler of an SDK event.
 */
public interface EventListener<T> {
    void onEvent(T param);
}
