/*
 * Stand-in for the transport library's proxy description (libmxtp's Java side, not to be had
 * here): the fields the app copies into the SDK's proxy settings.
 */
package com.belrazo.mxtp;

public class NetworkProxy {
    public String proxy;
    public int port;
    public String name;
    public String pass;
    public boolean httpEnabled;
    public boolean httpsEnabled;
    public boolean socket5Enabled;
    public boolean authorization;
}
