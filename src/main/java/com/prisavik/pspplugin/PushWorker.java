/*
 * Runs one push-handling job as a WorkManager worker that holds a timed wake lock and shows a
 * silent foreground notification until the job ends. startWork creates a future and stores its
 * completer in a static listener slot, then runs the command from the input data. Later commands
 * reach the static execCommand2, which acts only while that slot is filled. STOP and FINISHED
 * complete the future with success, and the spinner timer's timeout completes it as cancelled. All
 * static fields are shared by every worker instance, so a new start cancels any future still
 * pending.
 */
package com.prisavik.pspplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.prisavik.ucang.R;
import com.prisavik.ucang.wrapper;

import java.util.Timer;
import java.util.TimerTask;

import app.cloudlink.push.FileLogger;
import androidx.work.ForegroundInfo;
import com.google.common.util.concurrent.ListenableFuture;
import power.WakeLockHelper;

public class PushWorker extends ListenableWorker {

    /**
     * Built at most once per worker instance, so whichever of getForegroundInfoAsync or
     * startForegroundNotification runs first fixes the spinner timeout that later calls reuse.
     */
    private ForegroundInfo foregroundInfo = null;
    
    /**
     * Static timer that limits how long the spinner notification may run; at most one is kept,
     * because building a new one cancels the old.
     */
    private static Timer spinnerTimer;
    /**
     * True while the spinner timeout is still armed; stopWorkerForeground sets it false so a late
     * timeout only logs.
     */
    private static boolean spinnerActive;

    private WakeLockHelper wakeLock = null;

    interface StopListener {
        void onSuccess2();
        void onCancel2();
    }

    /**
     * Holds the completer of the worker currently running; null means no worker is active.
     */
    static StopListener pendingStopListener;

    public PushWorker(Context appContext, WorkerParameters params) {
        super(appContext, params);

        // call FileLogger initialize here so we would have the context init ready
        FileLogger.initialize(appContext);

        // The worker also sets up the notification channel and the main executor context
        PspService.setupNotificationChannel(appContext);

        if(wakeLock == null) {
            wakeLock = new WakeLockHelper(appContext, PowerManager.PARTIAL_WAKE_LOCK, "PushWorker");
        }
    }

    @Override
    public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
        if (foregroundInfo == null) {
            // This also arms a 60 s spinner timer, because building the info with a spinner starts
            // the timer.
            foregroundInfo = buildForegroundInfo(getApplicationContext(), true, 60 * 1000);
        }

        return CallbackToFutureAdapter.getFuture(completer -> {
            completer.set(foregroundInfo);
            return "PushWorker getForegroundInfoAsync";
        });
    }

    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        FileLogger.debug("PspManager::PushWorker", "startWork()");

        // Keep the device awake for up to a minute
        setWakeLock(60 * 1000);

        // Any future still pending from an earlier start is completed as cancelled, so the slot
        // tracks only this worker.
        if (pendingStopListener != null) {
            pendingStopListener.onCancel2();
            pendingStopListener = null;
        }

        // getFuture calls the lambda right away, so the slot is already filled when
        // execCommandFromData runs below.
        ListenableFuture<ListenableWorker.Result> future = CallbackToFutureAdapter.getFuture(completer -> {
            pendingStopListener = new CompletionCallback(PushWorker.this, completer);

            // Cancelling the future stops the foreground state and releases the wake lock
            completer.addCancellationListener(() ->
                    onCancelElsewhere2(), Runnable::run);

            return "PushWorker async operation";
        });

        // The spinner timeout is 30 s in the background and 10 s otherwise, but it only takes
        // effect if the info was not already built.
        int timeLimit = CallManager.getInstance().isAppInBackground() ? 30000 : 10000;
        startForegroundNotification(getApplicationContext(), true, timeLimit);

        execCommandFromData(getApplicationContext(), getInputData());

        return future;
    }

    private void onCancelElsewhere2() {
        FileLogger.debug("PspManager::PushWorker", "onCancelElsewhere()");
        // Emptying the slot first keeps stopWorkerForeground from calling onCancel2 on an already
        // cancelled completer, so only the timer is stopped.
        pendingStopListener = null;
        stopWorkerForeground(false);
        releaseWakeLock();
    }

    final void releaseWakeLock() {
        FileLogger.debug("PspManager::PushWorker", "releaseWakeLocks() TID: " + Thread.currentThread().getId());
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    private void execCommandFromData(Context context, Data data) {
        String command = data.getString(PspService.EXTRA_ACTION);

        // A missing action is passed on as the text "null".
        execCommand2(context, command != null ? command : "null", data);
    }

    /**
     * Timeouts above two minutes are clamped, so 180000 becomes 120000; a non-positive timeout
     * only logs and acquires nothing.
     */
    final private void setWakeLock(int timeoutMs) {
        if (wakeLock != null && timeoutMs > 0) {
            if (timeoutMs > 2 * 60 * 1000) {
                timeoutMs = 2 * 60 * 1000;
            }
            FileLogger.debug("PspManager::PushWorker", "setWakeLock(" + timeoutMs + ") TID: " + Thread.currentThread().getId());
            wakeLock.acquire(timeoutMs);
        } else {
            FileLogger.error("PspManager::PushWorker", "setWakeLock(" + timeoutMs + ") mWakeLock is null!");
        }
    }

    private void startForegroundNotification(Context context, boolean spinner, int timeoutMs) {
        FileLogger.debug("PspManager::PushWorker", "startForeground(" + (spinner ? "withSpinner, " + timeoutMs : "static") + ")");

        try {
            if (foregroundInfo == null) {
                foregroundInfo = buildForegroundInfo(context, spinner, timeoutMs);
            }
            setForegroundAsync(foregroundInfo);
        } catch(IllegalStateException e) {
            FileLogger.logError("PspManager::PushWorker", "Failed to start foreground service", e);
        }
    }

    /**
     * Cancels the spinner timer, then completes any pending future: success gives a success
     * result, otherwise it is cancelled.
     */
    private static void stopWorkerForeground(boolean success) {
        FileLogger.debug("PspManager::PushWorker", "stopForeground("+success+")");

        spinnerActive = false;
        if(spinnerTimer != null) {
            spinnerTimer.cancel();
            spinnerTimer = null;
        }

        if(pendingStopListener != null) {
            if(success) pendingStopListener.onSuccess2(); else pendingStopListener.onCancel2();
        }
    }

    /**
     * Static so it can be called without a worker instance; it does nothing but log unless a
     * worker's completer is pending.
     */
    static void execCommand2(Context context, String command, Data data) {
        if (pendingStopListener != null) {
            FileLogger.info("PspManager::PushWorker", "execCommand(" + command + ") TID: " + Thread.currentThread().getId());

            if(PspService.ACTION_START.equals(command)) {
                CallManager.getInstance().register(context);

            } else if(PspService.ACTION_STOP.equals(command)) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(PspService.NOTIF_ID_CALL_INCOMING);
                notificationManager.cancel(PspService.NOTIF_ID_CALL_ONGOING);
                // Give SUCCESS to the worker
                stopWorkerForeground(true);

            } else if(PspService.ACTION_REREGISTER.equals(command)) {
                // The keys and values arrays are paired by index, and the loop runs over the
                // length of keys.
                if(data != null) {
                    String[] keys = data.getStringArray(PspService.EXTRA_PUSH_BUNDLE_KEYS);
                    String[] values = data.getStringArray(PspService.EXTRA_PUSH_BUNDLE);
                    if (keys != null && values != null) {
                        Bundle bundle = new Bundle();
                        for (int i = 0; i < keys.length; i++) {
                            bundle.putString(keys[i], values[i]);
                        }
                        CallManager.getInstance().handlePushBundle(bundle);
                    }
                }
                // Registration runs whether or not a push bundle was present.
                CallManager.getInstance().register(context);

            } else if(PspService.ACTION_FINISHED.equals(command)) {
                // All done, stop worker
                stopWorkerForeground(true);

            } else {
                FileLogger.warn("PspManager::PushWorker", "execCommand(" + command + ") unhandled action!");
            }

        } else {
            Log.w("PspManager::PushWorker", "execCommand(" + command + ") Worker isn't active!");
        }
    }

    private ForegroundInfo buildForegroundInfo(Context context, boolean spinner, int timeoutMs) {
        // A non-positive timeout becomes 60 s.
        if(timeoutMs <= 0) timeoutMs = 60000;

        Intent launchIntent = new Intent(context, wrapper.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With the same request code 1 and FLAG_UPDATE_CURRENT, an existing pending intent is
        // updated instead of a new one being made.
        PendingIntent mainIntent = PendingIntent.getActivity(context, 1,
                launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notifBuilder = new Notification.Builder(context, PspService.NOTIF_CHANNEL_SILENT);
        notifBuilder.setContentTitle("MiCollab")
                .setContentText("Push")
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(context.getResources().getColor(R.color.micollab_notification_bg_color, null))
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setWhen(0)
                .setOngoing(true)
                .setContentIntent(mainIntent);

        if(spinner) {
            // Maximum and progress 0 with indeterminate true shows an endless progress bar.
            notifBuilder.setProgress(0, 0, true);
            spinnerActive = true;
            if(spinnerTimer != null) spinnerTimer.cancel();
            spinnerTimer = new Timer();
            spinnerTimer.schedule(new TimerTask() {
                private static void onSpinnerTimeout() {
                    // A false flag means stopWorkerForeground already ran, so the timeout must not
                    // complete the future again.
                    if (spinnerActive) {
                        FileLogger.error("PspManager::PushWorker", "startForeground() had to self-stop the foreground service");
                        stopWorkerForeground(false);
                    } else {
                        FileLogger.error("PspManager::PushWorker", "startForeground() for some reason the timer was still running");
                    }
                    spinnerTimer = null;
                }
                 
                public void run() {
                    // TimerTask runs on the Timer's own thread; posting moves the timeout work
                    // onto the main thread.
                    new Handler(Looper.getMainLooper()).post(() -> onSpinnerTimeout());
                }
            }, timeoutMs);

        } else if(spinnerActive) {
            // Building without a spinner stops any running timeout so it cannot cancel the worker.
            if(spinnerTimer != null) {
                spinnerTimer.cancel();
                spinnerTimer = null;
            }
        }

        return new ForegroundInfo(-1161469906, notifBuilder.build());
    }

}
