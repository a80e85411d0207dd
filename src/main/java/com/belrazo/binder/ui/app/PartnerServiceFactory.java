package com.belrazo.binder.ui.app;

import com.belrazo.binder.ui.provider.PushNotificationProvider;

/**
 * Services of the host's partners, such as its push provider.
 */
public interface PartnerServiceFactory {
    PushNotificationProvider getPushNotificationProvider();
}
