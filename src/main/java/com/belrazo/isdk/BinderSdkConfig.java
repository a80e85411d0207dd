package com.belrazo.isdk;

/**
 * Plain settings holder passed to init. There are no defaults beyond Java's own, so any string
 * left unset is null and any flag left unset is false.
 */
public class BinderSdkConfig {
    public String appName; // Application name
    public String domainUrl; // Belrazo server address
    public String domainWss; // Belrazo websocket address
    public String domainResourceURL_CN; // Optional, resource downloading server address

    public String domainResourceURL_US; // Optional, resource downloading server address
    public boolean isLongConnectionPushNotificationOff; // Optional, Nofitication off of client push connection
    public boolean isSubscriptionDataOff;

    public String domainEmail; // Optional, report usage / error to specific email address
    public boolean isCrossDCEnable; // Enable app to sync data from multiple server s in one account
    public boolean hasProxy; // Whether to use proxy
    public String nativeLibraryDir; // SDK native libary path
    public String cachePath; // Cache folder path
    public BinderSdkProxyConfig proxyConfig; // Configuration for using proxy
    public BinderSdkCertConfig certConfig; // Configuration for using certificate
    public BinderSdkSslCertConfig sslCertConfig; // Configuration for SSL certificate

    @Override
    public String toString() {
        // Builds a one-line summary of the settings with each value wrapped in brackets.
        StringBuilder b = new StringBuilder();
        b.append("appName=[").append(appName).
                append("], cachePath=[").append(cachePath).
                append("], domainWss=[").append(domainWss).
                append("], domainUrl=[").append(domainUrl).
                append("], isCrossDCEnable=[").append(isCrossDCEnable).
                append("], domainResourceURL_CN=[").append(domainResourceURL_CN).
                append("], domainResourceURL_US=[").append(domainResourceURL_US).
                append("], isLongConnectionPushNotificationOff=[").append(isLongConnectionPushNotificationOff).
                append("], isSubscriptionDataOff=[").append(isSubscriptionDataOff).
                append("], domainEmail=[").append(domainEmail).
                append("], hasProxy=[").append(hasProxy).
                append("], proxy config=[").append(null == proxyConfig ? "n/a" : proxyConfig.toString()).
                append("]nativeLibraryDir=[").append(nativeLibraryDir).
                append("]sslCertConfig=[").append(null == sslCertConfig ? "n/a" : sslCertConfig.toString()).
                append("]");

        return b.toString();
    }
}
