package com.belrazo.binder.ui.app;

/**
 * The host's calendar service; ApplicationDelegate only keeps it.
 */
public interface IcalFactory {
}
