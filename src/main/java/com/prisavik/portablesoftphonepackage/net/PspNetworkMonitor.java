package com.prisavik.portablesoftphonepackage.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

/**
 * Singleton class which monitors the system default network through the
 * {@link ConnectivityManager} and logs changes of its state and capabilities.
 */
public class PspNetworkMonitor {

    /** Log tag */
    private static final String LOG_TAG = "PspNetworkMonitor";

    /**
     * Volatile because the callback thread writes it while other threads read it. -1 means no
     * default network.
     */
    private static volatile long sCurrentNetworkHandle = -1;

    private final Context mContext;

    private final SystemDefaultNetworkCallback mSystemDefaultNetworkCallback;

    private boolean mRegistered = false;

    /**
     * Get the handle of the current default network.
     *
     * @return the handle for the default network interface, or -1 if no network was detected
     */
    public static long getCurrentNetworkHandle() {
        return sCurrentNetworkHandle;
    }

    private PspNetworkMonitor(Context context) {
        mContext = context;
        mSystemDefaultNetworkCallback = new SystemDefaultNetworkCallback();
    }

    /**
     * Get the singleton instance for the network capability monitor.
     *
     * @return the singleton instance
     */
    public static PspNetworkMonitor getInstance() {
        // May return null: when the executor defers creation, the first callers get null until it
        // has run.
        if (InstanceHolder.sInstance == null) {
            ContextExecutor.getMainExecutor().execute(new ContextExecutor.ContextOperation() {
                @Override
                public void run(Context context) {
                    synchronized (InstanceHolder.class) {
                        if (InstanceHolder.sInstance == null) {
                            InstanceHolder.sInstance = new PspNetworkMonitor(context);
                        }
                    }
                }
            });
        }
        return InstanceHolder.sInstance;
    }

    private static class InstanceHolder {
        private static volatile PspNetworkMonitor sInstance;
    }

    /**
     * Get whether the default network callback is currently registered
     */
    public boolean isRegistered() {
        return mRegistered;
    }

    /**
     * Start monitoring the default network for changes.
     */
    public void start() {
        // start() always restarts: the callback is unregistered first, since registering an
        // already registered callback throws. Validation state is also reset, so the next
        // capabilities report is logged.
        stop();

        // Only true when stop() could not get a ConnectivityManager to unregister.
        if (isRegistered())
            return;

        final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Follows whatever network the system currently uses as default, not a specific one.
            connectivityManager.registerDefaultNetworkCallback(mSystemDefaultNetworkCallback);
            mRegistered = true;
        }
    }

    /**
     * Stop monitoring the default network for changes.
     */
    public void stop() {
        if (!isRegistered())
            return;

        final ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(mSystemDefaultNetworkCallback);
            mRegistered = false;
        }

        // Reset even if unregistering was skipped, so the first report after restarting is always
        // logged.
        mSystemDefaultNetworkCallback.isMobileValidated = -1;
        mSystemDefaultNetworkCallback.isNonMobileValidated = -1;
    }

    class SystemDefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
        /**
         * Tri-state per transport class so each class logs only changes of its validation state;
         * -1 forces the next report to log.
         */
        private int isMobileValidated = -1; // -1- unset, 0 false, 1 true
        private int isNonMobileValidated = -1; // -1- unset, 0 false, 1 true

        private void logCapabilities(Network network, NetworkCapabilities networkCapabilities) {
            final StringBuilder sb = new StringBuilder();
            sb.append("onCapabilitiesChanged - network: ");
            sb.append(network);

            boolean show = false;
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                sb.append(", type: mobile network");
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    sb.append("/VPN");
                }

                final int validated = (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) ? 1 : 0;
                // Logged only on change. E.g. repeated validated reports on mobile produce one
                // line.
                if (isMobileValidated != validated) {
                    show = true;
                    sb.append(", validated?: ");
                    sb.append(validated > 0);
                }

                isMobileValidated = validated;
                // The other class is reset, so switching from Wi-Fi back to mobile logs validation
                // again.
                isNonMobileValidated = -1;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                sb.append(", type: Wifi");
                final boolean isVpn = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                if (isVpn) {
                    sb.append("/VPN");
                }

                final int validated = (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) ? 1 : 0;
                if (isNonMobileValidated != validated) {
                    show = true;
                    sb.append(", validated?: ");
                    sb.append(validated > 0);
                }

                isMobileValidated = -1;
                isNonMobileValidated = validated;

                // if it's not a VPN network, get the detailed network info
                if (Build.VERSION.SDK_INT >= 29 && !isVpn) {
                    try {
                        final WifiInfo wifiInfo = (WifiInfo) networkCapabilities.getTransportInfo();
                        if (wifiInfo !=  null) {
                            final int rssi = wifiInfo.getRssi();
                            // MIN_VALUE is treated as no reading. Anything below -70 dBm, e.g.
                            // -75, is logged even when validation did not change.
                            if (rssi != Integer.MIN_VALUE && rssi < -70) {
                                show = true;
                                sb.append(", non-ideal signal strength: ");
                                sb.append(rssi);
                                sb.append(" dBm");
                            }
                        }
                    } catch (Exception e) {
                        LogHandler.e(LOG_TAG, "onCapabilitiesChanged - exception when trying to access WifiInfo: ", e);
                    }
                }
            } else {
                // Other transports always log their full capabilities and clear both validation
                // states.
                isMobileValidated = -1;
                isNonMobileValidated = -1;
                sb.append(", capabilities: ");
                sb.append(networkCapabilities);
                show = true;
            }

            if (show) {
                LogHandler.d(LOG_TAG, sb.toString());
            }
        }

        /**
         * Called when the framework connects to a new network to evaluate whether it satisfies this agent's request.
         *
         * @param network the network that has come up
         */
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            // The handle of the newest default network replaces the previous one.
            sCurrentNetworkHandle = network.getNetworkHandle();

            LogHandler.d(LOG_TAG, "onAvailable " + network);
        }

        /**
         * Called when access to the specified network is blocked or unblocked, or the reason for access being blocked changes.
         *
         * @param network the blocked network
         * @param blocked true when the network is blocked, false on unblock
         */
        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            super.onBlockedStatusChanged(network, blocked);
            LogHandler.d(LOG_TAG, "onBlockedStatusChanged - network: " + network + ", blocked?: " + blocked);
        }

        /**
         * Called when the network changes capabilities.
         *
         * @param network the changed network
         * @param networkCapabilities the new capabilities of the network
         */
        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            logCapabilities(network, networkCapabilities);
        }

        /**
         * Called when the link properties of the network change.
         *
         * @param network the network whose link properties have changed
         * @param linkProperties the new link properties of the network
         */
        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            LogHandler.d(LOG_TAG, "onLinkPropertiesChanged - network: " + network +
                    ",\nlinkProperties: " + linkProperties);
        }

        /**
         * Called when the framework notices that a network is about to be disconnected for graceful transition.
         *
         * @param network the network
         * @param maxMsToLive the number of milliseconds until the network is lost
         */
        @Override
        public void onLosing(Network network, int maxMsToLive) {
            super.onLosing(network, maxMsToLive);
            LogHandler.d(LOG_TAG, "onLosing " + network + ", " + maxMsToLive);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            // Stays -1 until the next onAvailable() reports a new default network.
            sCurrentNetworkHandle = -1;

            LogHandler.d(LOG_TAG, "onLost " + network);
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            LogHandler.d(LOG_TAG, "onUnavailable");
        }
    }
}
