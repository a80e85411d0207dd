/*
 * Counts started activities across the app through lifecycle callbacks registered once on the
 * Application. When the count rises from zero it fires onBecameForeground, and when it drops back
 * to zero it fires onBecameBackground. Moving from one activity to another starts the new one
 * before the old one stops, so no event fires.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the app has a started activity, with listeners told when the first one starts
 * (foreground) and the last one stops (background).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground sInstance;

    /**
     * A copy-on-write list, so a listener may be added while events are being delivered.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int started;

    public static synchronized Foreground init(Application application) {
        if (sInstance == null) {
            sInstance = new Foreground();
            application.registerActivityLifecycleCallbacks(sInstance);
        }
        return sInstance;
    }

    /**
     * Goes through the application context, so any Context of the app reaches the single instance.
     */
    public static Foreground get(Context context) {
        return init((Application) context.getApplicationContext());
    }

    public boolean isForeground() {
        return started > 0;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (started++ == 0) {
            for (Listener listener : listeners) {
                listener.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop that arrives while the count is already zero, such as one from an activity
        // started before init, is ignored, so the count never goes negative.
        if (started > 0 && --started == 0) {
            for (Listener listener : listeners) {
                listener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
