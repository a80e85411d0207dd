/*
 * Stand-in for the native tracer's log listener type (libmxtracer, not to be had here); the SDK
 * only passes it on.
 */
package com.belrazo.mxtracer;

public interface OnNativeLogListener {
}
