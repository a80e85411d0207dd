/*
 * Carries proxy settings as public fields that callers fill in directly, and renders them as text
 * for logs.
 */
package com.belrazo.isdk;

/**
 * Plain holder of the proxy settings passed to init and reconnectWithProxy.
 */
public class BinderSdkProxyConfig {
    public boolean httpEnabled;
    public boolean socket5Enabled;
    public boolean httpsEnabled;
    public boolean isSuccessed;
    public boolean authentication;
    public int tryCounts;
    public String proxy;
    public int port;
    public String name;
    public String pass;

    @Override
    public String toString() {
        // The password is left out.
        StringBuilder b = new StringBuilder();
        // Each value is bracketed, so null or empty values stay visible, for example proxy=[null],
        // port=[0]; isSuccessed and tryCounts are not printed.
        b.append("proxy=[").append(proxy)
                .append("], port=[").append(port)
                .append("], http=[").append(httpEnabled)
                .append("], https=[").append(httpsEnabled)
                .append("], socket5=[").append(socket5Enabled)
                .append("], authentication=[").append(authentication)
                .append("], name=[").append(name)
                .append("]");
        return b.toString();
    }
}
