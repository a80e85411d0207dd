/*
 * Non-instantiable holder of static call-statistics helpers, including native jitter and
 * packet-loss queries that take a caller-supplied double array.
 */
package com.prisavik.portablesoftphonepackage.util;

import android.content.Context;

public final class CallStatistics {
	private static final String LOG_TAG = "CallStatistics";

	/**
	 * Private constructor blocks instantiation; every member is static.
	 */
	private CallStatistics() {}

	public static void storeVideoStatistics(Context context) {
	}

	private static native void getLastCallJitterStats(double[] stats);
	private static native void getLastCallPacketLossStats(double[] stats);
}
