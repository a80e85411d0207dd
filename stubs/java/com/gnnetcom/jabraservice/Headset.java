/*
 * Stand-in for the headset vendor's service SDK (a device's companion app, not to be had here):
 * only the members that JabraConnector reads.
 */
package com.gnnetcom.jabraservice;

import java.io.Serializable;

public class Headset implements Serializable {

    public enum ConnectStatus { CONNECTED, DISCONNECTED }

    public ConnectStatus connected;
    public String bluetoothAddress;
}
