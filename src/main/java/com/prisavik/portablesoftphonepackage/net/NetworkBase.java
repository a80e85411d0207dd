/*
 * Declares an abstract class that has no fields or methods.
 */
package com.prisavik.portablesoftphonepackage.net;

public abstract class NetworkBase {}
