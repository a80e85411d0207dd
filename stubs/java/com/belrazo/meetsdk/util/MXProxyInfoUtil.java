/*
 * Stand-in for the meet engine's proxy lookup (meetsdk), a vendor part not to be had here: the
 * proxy the system uses for the target URL (java.net.ProxySelector), with the user name and
 * password the user gave for it.
 */
package com.belrazo.meetsdk.util;

import com.belrazo.mxtp.NetworkProxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

public class MXProxyInfoUtil {
    private static MXProxyInfoUtil sInstance;

    private String targetUrl;
    private NetworkProxy proxy;
    private String userName;
    private String password;

    public static synchronized MXProxyInfoUtil getInstance() {
        if (sInstance == null) {
            sInstance = new MXProxyInfoUtil();
        }
        return sInstance;
    }

    /** encoder would key the stored credentials; they are kept in memory here. */
    public void initWithTargetUrl(String url, String encoder) {
        targetUrl = url;
    }

    /** Looks the proxy up again; null when the target is reached directly. */
    public void resetProxyInfo() {
        proxy = null;
        if (targetUrl == null) {
            return;
        }
        List<Proxy> proxies;
        try {
            proxies = ProxySelector.getDefault().select(URI.create(targetUrl));
        } catch (IllegalArgumentException e) {
            return;
        }
        for (Proxy p : proxies) {
            if (p.type() != Proxy.Type.DIRECT && p.address() instanceof InetSocketAddress) {
                InetSocketAddress address = (InetSocketAddress) p.address();
                NetworkProxy found = new NetworkProxy();
                found.proxy = address.getHostString();
                found.port = address.getPort();
                found.httpEnabled = p.type() == Proxy.Type.HTTP;
                found.httpsEnabled = p.type() == Proxy.Type.HTTP;
                found.socket5Enabled = p.type() == Proxy.Type.SOCKS;
                applyCredentials(found);
                proxy = found;
                return;
            }
        }
    }

    public NetworkProxy getProxy() {
        return proxy;
    }

    public void setUserNamePass(String user, String pass) {
        userName = user;
        password = pass;
        if (proxy != null) {
            applyCredentials(proxy);
        }
    }

    public void clearPreference() {
        userName = null;
        password = null;
        if (proxy != null) {
            applyCredentials(proxy);
        }
    }

    private void applyCredentials(NetworkProxy p) {
        p.name = userName;
        p.pass = password;
        p.authorization = userName != null && !userName.isEmpty();
    }
}
