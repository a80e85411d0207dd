/*
 * Turns headset-hook key events from ACTION_MEDIA_BUTTON broadcasts into click and long-click
 * notifications on AudioHandler, using shared static state. onKeyDown and onKeyUp time each press
 * against the platform long-press timeout. A short press goes to onClicked, which holds it back
 * for one timeout on a background thread. If a second click arrives inside that window, the pair
 * is reported as a long click instead. release stops the background thread.
 */
package com.prisavik.portablesoftphonepackage.media.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import com.prisavik.portablesoftphonepackage.util.LogHandler;

/***
 * @brief implements get long key press logic
 */
public class MediaButtonReceiver extends BroadcastReceiver {
    
    private static final String LOG_TAG = "MediaButtonReceiver";

    /**
     * The platform long-press timeout in milliseconds; it sets both the hold time for a long press
     * and the window for a double click.
     */
    private static final int LONG_PRESS_TIMEOUT = ViewConfiguration.getLongPressTimeout();
    private static final Object SEMAPHORE = new Object();
    /**
     * 0 means no press is in progress, -1 means a long click was already reported for this press,
     * and any other value is the start time of the press in milliseconds.
     */
    private static long sOnKeyDownStart = 0;
    private static boolean sClickIsPending = false;
    private static boolean sIsDelayExecTAlive = true;
    private static Thread sDelayExecT = null;

    public static void onClicked() {
        // A second click while the first is still pending is reported as a long click. The notify
        // wakes the thread, which then finds nothing pending and goes back to waiting without a
        // timeout.
        if (takePendingClick()) { // double click when click was already made
            sClickIsPending = false;
            synchronized (SEMAPHORE) {
                SEMAPHORE.notify();
            }
            LogHandler.d(LOG_TAG, "onClicked() double click triggered");
            AudioHandler.notifyHeadsetButtonLongClick();
            return;
        }
        sClickIsPending = true;
        // The existing thread is woken from its untimed wait and starts a new timed window for
        // this click.
        if (sDelayExecT != null && sDelayExecT.isAlive()) {
            synchronized (SEMAPHORE) {
                SEMAPHORE.notify();
            }
        } else {
            sIsDelayExecTAlive = true;
            sDelayExecT = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (sIsDelayExecTAlive) {
                        try {
                            synchronized (SEMAPHORE) {
                                // This timed wait is the double-click window; a notify from a
                                // second click ends it early.
                                SEMAPHORE.wait(LONG_PRESS_TIMEOUT);
                            }
                            if (takePendingClick()) {
                                LogHandler.d(LOG_TAG, "onClicked() click triggered");
                                AudioHandler.notifyHeadsetButtonClick();
                            }
                            if (sIsDelayExecTAlive) {
                                synchronized (SEMAPHORE) {
                                    // The check runs under the lock, so a click that set the flag
                                    // before this point skips the wait, and a click that comes
                                    // later notifies after the wait has begun.
                                    if (!sClickIsPending) {
                                        SEMAPHORE.wait();
                                    }
                                }
                            }
                        } catch (InterruptedException e) {
                            LogHandler.e(LOG_TAG, "onClick() thread exception: ", e);
                        }
                    }
                }
            });
            sDelayExecT.start();
        }
    }

    /**
     * Reads and clears the flag in one locked step, so a pending click is reported either by the
     * thread or by onClicked, never by both.
     */
    private static boolean takePendingClick() {
        synchronized (SEMAPHORE) {
            boolean pending = sClickIsPending;
            sClickIsPending = false;
            return pending;
        }
    }

    public static void onKeyDown() {
        // Repeated down events for a held key fire one long click once the timeout has passed. For
        // example, with a 500 ms timeout, a repeat at 600 ms reports it and sets -1.
        if (sOnKeyDownStart == 0) {
            sOnKeyDownStart = System.currentTimeMillis();
        } else if (sOnKeyDownStart != -1) {
            if ((System.currentTimeMillis() - sOnKeyDownStart) > LONG_PRESS_TIMEOUT) {
                LogHandler.d(LOG_TAG, "onKeyDown(KEYCODE_HEADSETHOOK) long click triggered");
                AudioHandler.notifyHeadsetButtonLongClick();
                sOnKeyDownStart = -1; //prevent long click trigger twice
            }
        }
    }

    public static void onKeyUp() {
        // Skipped when onKeyDown already reported a long click. Otherwise, a press with a timeout
        // of 500 ms that lasts 200 ms becomes a click, and one that lasts 600 ms becomes a long
        // click.
        if (sOnKeyDownStart != -1) {
            if ((System.currentTimeMillis() - sOnKeyDownStart) > LONG_PRESS_TIMEOUT) {
                LogHandler.d(LOG_TAG, "onKeyUp(KEYCODE_HEADSETHOOK) long click triggered");
                AudioHandler.notifyHeadsetButtonLongClick();
            } else {
                LogHandler.d(LOG_TAG, "onKeyUp(KEYCODE_HEADSETHOOK) click triggered");
                onClicked();
            }
        }
        sOnKeyDownStart = 0;
    }

    public static void release() {
        // The flag is cleared first; then notifyAll and interrupt wake the thread from either
        // wait, and its loop exits.
        sIsDelayExecTAlive = false;
        if (sDelayExecT != null && sDelayExecT.isAlive()) {
            synchronized (SEMAPHORE) {
                SEMAPHORE.notifyAll();
            }
            sDelayExecT.interrupt();
            sDelayExecT = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Only headset-hook events count; other key codes, and actions other than down and up,
            // are ignored.
            if (event.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onKeyDown();
                } else if (event.getAction() == KeyEvent.ACTION_UP) {
                    onKeyUp();
                }
            }
        }
    }

}
