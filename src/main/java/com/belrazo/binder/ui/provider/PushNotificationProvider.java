package com.belrazo.binder.ui.provider;

/**
 * The host's push service, told when a user is signed in and out.
 */
public interface PushNotificationProvider {
    void registered();

    void unregistered();
}
