/*
 * Stand-in for the meet engine's proxy watcher (meetsdk), a vendor part not to be had here: tells
 * its delegate when the system broadcasts a change of the proxy settings.
 */
package com.belrazo.meetsdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Proxy;

public class ProxyChangeListener {
    public interface Delegate {
        void proxySettingsChanged();
    }

    private final Context context;
    private final Delegate delegate;
    private BroadcastReceiver receiver;

    private ProxyChangeListener(Context context, Delegate delegate) {
        this.context = context;
        this.delegate = delegate;
    }

    public static ProxyChangeListener create(Context context, Delegate delegate) {
        return new ProxyChangeListener(context, delegate);
    }

    public void start() {
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                delegate.proxySettingsChanged();
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Proxy.PROXY_CHANGE_ACTION), Context.RECEIVER_NOT_EXPORTED);
    }
}
