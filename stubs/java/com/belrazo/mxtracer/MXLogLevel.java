/*
 * Stand-in for the native tracer's log levels (libmxtracer, not to be had here): the level the
 * SDK sets.
 */
package com.belrazo.mxtracer;

public enum MXLogLevel {
    Info
}
