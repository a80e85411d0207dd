package com.prisavik.portablesoftphonepackage.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is responsible for reading network status information at runtime.
 */
public class NetUtil {

    /** Log tag */
    private static final String LOG_TAG = "NetUtil";

    /**
     * Kept only to reach SharedPreferences for remembered DNS servers.
     */
    private final Context mContext;

    private final ConnectivityManager mConnectivityManager;

    /**
     * Get the singleton instance
     *
     * @return the singleton instance of NetUtil
     */
    public synchronized static NetUtil getInstance(Context context) {
        // The context is used only on the first call; later calls ignore it.
        if (InstanceHolder.sInstance == null) {
            InstanceHolder.sInstance = new NetUtil(context);
        }

        return InstanceHolder.sInstance;
    }

    private NetUtil(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Find out if the instance has already been created.
     * If it has not been created, this will asynchronously
     * ask the context executor to create an instance, making
     * it available after a short delay.
     *
     * @return {@code true} if the instance has already been
     *         created, {@code false} otherwise
     */
    private static synchronized boolean hasInstance() {
        // Creation is scheduled on the executor. The check is repeated after execute(), so true
        // only when the operation ran before execute() returned.
        if (InstanceHolder.sInstance == null) {
            ContextExecutor.getMainExecutor().execute(new ContextExecutor.ContextOperation() {
                @Override
                public void run(Context context) {
                    getInstance(context);
                }
            });
            return (InstanceHolder.sInstance != null);
        } else {
            return true;
        }
    }

    private static class InstanceHolder {
        private static NetUtil sInstance;
    }

    /**
     * Get the DNS servers that are currently set in the Android network configuration
     * of the device. If multiple DNS servers are set, priority is given to the ones
     * that are associated with the currently active network.<br>
     * In addition, this method remembers the detected DNS servers and returns the
     * stored ones when none can be detected.
     *
     * @return the detected DNS servers as strings of IP address values
     */
    public static String[] getDnsServers() {
        // Insertion order keeps the active network's servers first, and duplicates across networks
        // are dropped.
        final Set<String> defaultDnsList = new LinkedHashSet<>();

        // Without an instance, no lookup is done and only stored results can be returned.
        if (hasInstance()) {
            final ConnectivityManager connectivityManager = InstanceHolder.sInstance.mConnectivityManager;
            final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            if (networkInfo != null && networkInfo.isConnected()) {
                final LinkProperties defaultLinkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
                if (defaultLinkProperties != null) {
                    final List<InetAddress> dnsServers = defaultLinkProperties.getDnsServers();
                    for (InetAddress server : dnsServers) {
                        defaultDnsList.add(server.getHostAddress());
                    }
                }
            } else {
                LogHandler.w(LOG_TAG, "getDnsServers() - currently active default network is not connected, detailed state = " +
                        (networkInfo != null ? networkInfo.getDetailedState() : null));
            }

            // All connected networks are scanned only when the active one gave no servers.
            if (defaultDnsList.isEmpty()) {
                LogHandler.w(LOG_TAG, "getDnsServers() - no primary DNS servers found, scanning all available networks.");
                final Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    final NetworkInfo networkInfo2 = connectivityManager.getNetworkInfo(network);
                    if (networkInfo2 != null && networkInfo2.isConnected()) {
                        final LinkProperties linkProperties2 = connectivityManager.getLinkProperties(network);
                        if (linkProperties2 != null) {
                            final List<InetAddress> dnsServers = linkProperties2.getDnsServers();
                            for (InetAddress server : dnsServers) {
                                defaultDnsList.add(server.getHostAddress());
                            }
                        }
                    }
                }
            }
        }

        if (!defaultDnsList.isEmpty()) {
            // A non-empty list implies the instance exists. The result is remembered for later
            // calls that find none; apply() writes asynchronously.
            InstanceHolder.sInstance.mContext.getSharedPreferences(NetUtil.class.getName(), Context.MODE_PRIVATE)
                    .edit()
                    .putStringSet("DnsServers", defaultDnsList).apply();
        } else {
            // the instance may still be missing if its creation was postponed
            if (InstanceHolder.sInstance != null) {
                final SharedPreferences prefs = InstanceHolder.sInstance.mContext.getSharedPreferences(NetUtil.class.getName(), Context.MODE_PRIVATE);
                // The empty set itself serves as the default, so nothing stored adds nothing.
                // Stored sets do not keep the original order.
                final Set<String> storedDnsServers = prefs.getStringSet("DnsServers", defaultDnsList);

                if (!storedDnsServers.isEmpty())
                    defaultDnsList.addAll(storedDnsServers);
            }

            LogHandler.e(LOG_TAG, "getDnsServers() - could not find any DNS servers, trying stored results instead.");
        }

        // Empty array when neither detection nor stored results give any server.
        return defaultDnsList.toArray(new String[0]);
    }
}
