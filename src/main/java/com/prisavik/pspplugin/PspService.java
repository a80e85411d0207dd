package com.prisavik.pspplugin;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.ucang.R;
import com.prisavik.ucang.wrapper;

import java.util.Timer;
import java.util.TimerTask;

import app.cloudlink.push.FileLogger;

/**
 * Foreground service that handles the ACTION_* intents, keeps a silent ongoing notification while
 * registration or call work runs, and passes commands on to CallManager and PushWorker.
 */
public class PspService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    static final String NOTIF_CHANNEL_CALL = "com.ucang.prisavik:NOTIF_CHANNEL_CALL";
    static final String NOTIF_CHANNEL_SILENT = "silent";

    public static final String ACTION_STOP = "com.ucang.prisavik:ACTION_STOP";
    public static final String ACTION_START = "com.ucang.prisavik:ACTION_START";
    public static final String ACTION_START_FOREGROUND = "com.ucang.prisavik:ACTION_START_FOREGROUND";
    public static final String ACTION_STOP_FOREGROUND = "com.ucang.prisavik:ACTION_STOP_FOREGROUND";
    public static final String ACTION_WAKEUP = "com.ucang.prisavik:ACTION_WAKEUP";
    public static final String ACTION_REREGISTER = "com.ucang.prisavik:ACTION_REREGISTER";
    public static final String ACTION_FINISHED = "com.ucang.prisavik:ACTION_FINISHED";
    public static final String ACTION_FORCED_DISCONNECT = "com.ucang.prisavik:ACTION_FORCED_DISCONNECT";

    public static final String ACTION_CALL_ANSWER = "com.ucang.prisavik:ACTION_CALL_ANSWER";
    public static final String ACTION_CALL_DECLINE = "com.ucang.prisavik:ACTION_CALL_DECLINE";
    public static final String ACTION_CALL_TERMINATE = "com.ucang.prisavik:ACTION_CALL_TERMINATE";
    public static final String ACTION_CALL_MIC_MUTE = "com.ucang.prisavik:ACTION_CALL_MIC_MUTE";

    public static final String EXTRA_ACTION = "com.ucang.prisavik:EXTRA_ACTION";
    public static final String EXTRA_ACTIVITY_START = "com.ucang.prisavik:EXTRA_ACTIVITY_START";
    public static final String EXTRA_PUSH_BUNDLE = "com.ucang.prisavik:EXTRA_PUSH_BUNDLE";
    public static final String EXTRA_PUSH_BUNDLE_KEYS = "com.ucang.prisavik:EXTRA_PUSH_BUNDLE_KEYS";
    public static final String EXTRA_DELAY = "com.ucang.prisavik:EXTRA_DELAY";
    public static final String EXTRA_CALL_ID = "com.ucang.prisavik:EXTRA_CALL_ID";

    public static final int NOTIF_ID_FOREGROUND = -1161469922;
    public static final int NOTIF_ID_CALL_INCOMING = 4821639;
    public static final int NOTIF_ID_CALL_ONGOING = 4821640;

    private PendingIntent reregisterIntent;
    private static boolean foregroundSpinner;
    private boolean foregroundRunning = false;
    private static Timer spinnerTimer;

    /**
     * Called by both the service and the worker. The call channel has high importance but no
     * sound, vibration or lights.
     */
    static void setupNotificationChannel(Context c) {
        // Store the context for the main executor.
        ContextExecutor.getMainExecutor().setContext(c);

        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel ringChannel = new NotificationChannel(NOTIF_CHANNEL_CALL,
                c.getString(R.string.notification_channel_calls), importance);
        ringChannel.setSound(null, null);
        ringChannel.enableVibration(false);
        ringChannel.enableLights(false);
        NotificationManager mn = c.getSystemService(NotificationManager.class);
        mn.createNotificationChannel(ringChannel);
    }

    /**
     * Keeps one re-registration alarm, due timeoutMs after now on the elapsed clock. It wakes the
     * device and may fire in idle. For example, 900 fires about 0.9 s later and sends
     * ACTION_REREGISTER back to this service. Failures are only logged.
     */
    private void scheduleReregistration(Context c, int timeoutMs) {
        try {
            FileLogger.log3(0, "PspManager::PspService", "scheduleRegistrationIntent() - timeoutMs=" +
                    timeoutMs + (reregisterIntent != null ? " - also clearing previously set alarm" : ""));
            AlarmManager alarmManager = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(c, PspService.class);
            intent.setAction(PspService.ACTION_REREGISTER);

            // Cancelling first leaves a single pending alarm. A failed cancel is ignored so the
            // new alarm is still set.
            if(reregisterIntent != null) {
                try {
                    alarmManager.cancel(reregisterIntent);
                }catch(Exception e) {}
            }

            // The request code and intent are fixed, so each call produces a PendingIntent that
            // matches the previous one.
            reregisterIntent = PendingIntent.getService(c, 90125, intent, PendingIntent.FLAG_IMMUTABLE);
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeoutMs, reregisterIntent);
        } catch (Exception e) {
            FileLogger.logException2("PspManager::PspService", "Exception when trying to schedule registration intent: ", e);
        }
    }

    /**
     * The 60 s timeout only applies when spinner is true.
     */
    private void startForegroundDefault(boolean spinner) {
        promoteToForeground(spinner, 60000);
    }

    /**
     * With spinner, shows an indeterminate bar and arms a timer that drops the foreground state
     * after timeoutMs unless it is stopped first. Without spinner, any running timer is cancelled.
     * A timeout of zero or less becomes 60000.
     */
    private void promoteToForeground(boolean spinner, int timeoutMs) {
        FileLogger.info("PspManager::PspService", "startForeground(" + (spinner ? "withSpinner, " + timeoutMs : "static") + ")");

        if(timeoutMs <= 0) timeoutMs = 60000;

        Intent launchIntent = new Intent(this, wrapper.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mainIntent = PendingIntent.getActivity(this, 1,
                launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notifBuilder = new Notification.Builder(this, PspService.NOTIF_CHANNEL_SILENT);
        notifBuilder.setContentTitle("MiCollab")
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(getResources().getColor(R.color.micollab_notification_bg_color, null))
                .setVisibility(Notification.VISIBILITY_SECRET)
                .setWhen(0)
                .setOngoing(true)
                .setContentIntent(mainIntent);

        if(spinner) {
            notifBuilder.setProgress(0, 0, true);
            foregroundSpinner = true;
            // The timer and flag are static and shared by every instance, so only the latest timer
            // may stay armed.
            if(spinnerTimer != null) spinnerTimer.cancel();
            spinnerTimer = new Timer();
            spinnerTimer.schedule(new TimerTask() {
                public void run() {
                    // The timer fires on its own thread. The check and stop are posted to the main
                    // looper so they run on the same thread as onStartCommand.
                    new Handler(Looper.getMainLooper()).post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Only stopForegroundService clears this flag. A static
                                    // restart cancels the timer but leaves the flag set.
                                    if (foregroundSpinner) {
                                        FileLogger.error("PspManager::PspService", "startForeground() had to self-stop the foreground service");
                                        stopForegroundService();
                                    } else {
                                        FileLogger.error("PspManager::PspService", "startForeground() for some reason the timer was still running");
                                    }
                                    spinnerTimer = null;
                                }
                            });
                }
            }, timeoutMs);
        } else if(foregroundSpinner) {
            if(spinnerTimer != null) {
                spinnerTimer.cancel();
                spinnerTimer = null;
            }
        }

        try {
            // Set before the call, so it stays true even when startForeground throws.
            foregroundRunning = true;
            // The id is fixed, so each call replaces the notification instead of adding another.
            startForeground(PspService.NOTIF_ID_FOREGROUND, notifBuilder.build());
        } catch(IllegalStateException e) {
            FileLogger.logError("PspManager::PspService", "Failed to start foreground service", e);
        }
    }

    /**
     * Clears both flags and the timer, then removes the notification. The service keeps running
     * until stopSelf.
     */
    public void stopForegroundService() {
        foregroundSpinner = false;
        foregroundRunning = false;
        if(spinnerTimer != null) {
            spinnerTimer.cancel();
            spinnerTimer = null;
        }
        stopForeground(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("PspManager::PspService", "onCreate()");
        setupNotificationChannel(this);
    }

    @Override
    public void onDestroy(){
        Log.i("PspManager::PspService", "onDestroy()");

        // The explicit stop only runs when CallManager reports that foreground use is not allowed.
        if(!CallManager.getInstance().canUseForegroundService(this)) {
                stopForegroundService();
        }

        try {
            // Without this cancel, the alarm would start the service again after it is destroyed.
            if(reregisterIntent != null) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(reregisterIntent);
                reregisterIntent = null;
            }
        } catch(Exception e) {
            FileLogger.logError("PspManager::PspService", "onDestroy() Exception:", e);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can hand a null intent to a restarted service. It is logged and ignored.
        if(intent != null) {
            FileLogger.debug("PspManager::PspService", "onStartCommand(" + intent.getAction() + ")");
            if(ACTION_START.equals(intent.getAction())) {
                // The service is promoted before registering, so registration runs in the
                // foreground.
                startForegroundDefault(false);
                CallManager.getInstance().register(this);

            } else if(ACTION_STOP.equals(intent.getAction())) {
                // The worker only acts on the stop if it is active. The service stops its own
                // foreground state either way.
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NOTIF_ID_CALL_INCOMING);
                notificationManager.cancel(NOTIF_ID_CALL_ONGOING);
                // Double stop for both Worker and Service
                PushWorker.execCommand2(PspService.this, PspService.ACTION_STOP, null);
                // Stop the foreground service without waiting for the worker to complete.
                stopForegroundService();
                // Finally, destroy/stop the service instance itself.
                stopSelf();

            } else if(ACTION_START_FOREGROUND.equals(intent.getAction())) {
                startForegroundDefault(false);
                if(intent.getBooleanExtra(EXTRA_ACTIVITY_START, false))
                    CallManager.getInstance().onActivityStarted(this);

            } else if(ACTION_STOP_FOREGROUND.equals(intent.getAction())) {
                stopForegroundService();

            } else if(ACTION_REREGISTER.equals(intent.getAction())) {
                // When foreground use is allowed, a backgrounded app gets a 60 s spinner and a
                // visible app gets 5 s. Otherwise the alarm retries in 900 ms and comes back here.
                // Registration is attempted in every case.
                if(CallManager.getInstance().canUseForegroundService(this)) {
                    if(CallManager.getInstance().isAppInBackground()) {
                        startForegroundDefault(true);
                    } else {
                        if (!foregroundRunning) {
                            FileLogger.debug("PspManager::PspService",
                                    "onStartCommand(ACTION_REREGISTER) foregrounding for only 5 seconds since MiCollab is running");
                            promoteToForeground(true, 5000);
                        } else {
                            FileLogger.debug("PspManager::PspService",
                                    "onStartCommand(ACTION_REREGISTER) foregrounding again as it is required");
                            // Passing the current flag keeps a static notification static and
                            // re-arms a spinner at 5 s.
                            promoteToForeground(foregroundSpinner, 5000);
                        }
                    }

                    if(intent.hasExtra(EXTRA_PUSH_BUNDLE)) {
                        CallManager.getInstance().handlePushBundle(intent.getBundleExtra(EXTRA_PUSH_BUNDLE));
                    }

                } else {
                    scheduleReregistration(this, 900);
                }
                CallManager.getInstance().register(PspService.this);

            } else if(ACTION_FINISHED.equals(intent.getAction())) {
                // Double stop for both Worker and Service
                PushWorker.execCommand2(PspService.this, PspService.ACTION_FINISHED, null);
                // Only a spinner foreground is dropped, so a static foreground started by
                // ACTION_START stays up.
                if(foregroundSpinner && CallManager.getInstance().canUseForegroundService(this)) {
                    stopForegroundService();
                }

            } else if(ACTION_WAKEUP.equals(intent.getAction())) {
                if(CallManager.getInstance().canUseForegroundService(this)) {
                    if(CallManager.getInstance().isAppInBackground()) {
                        startForegroundDefault(true);
                    }
                }
                CallManager.getInstance().wakeUp(PspService.this, 10000);
                // A missing delay extra counts as 0, which skips registration.
                if(intent.getIntExtra(EXTRA_DELAY, 0) > 0) {
                    CallManager.getInstance().register(this);
                }

            } else if(ACTION_FORCED_DISCONNECT.equals(intent.getAction())) {
                CallManager.getInstance().forceDisconnect(true);

            } else if(ACTION_CALL_ANSWER.equals(intent.getAction())) {
                // A missing call id extra arrives as null and is passed on unchanged.
                CallManager.getInstance().answerCall(this, intent.getStringExtra(EXTRA_CALL_ID));

            } else if(ACTION_CALL_DECLINE.equals(intent.getAction())) {
                CallManager.getInstance().declineCall(intent.getStringExtra(EXTRA_CALL_ID));

            } else if(ACTION_CALL_TERMINATE.equals(intent.getAction())) {
                CallManager.getInstance().terminateCall(intent.getStringExtra(EXTRA_CALL_ID));

            } else if(ACTION_CALL_MIC_MUTE.equals(intent.getAction())) {
                CallManager.getInstance().muteMicrophone();

            } else {
                FileLogger.warn("PspManager::PspService", "onStartCommand(" + intent.getAction() + ") unhandled action!");
            }
        } else {
            Log.d("PspManager::PspService", "onStartCommand(null) service received a null-intent");
        }

        // The returned value from super decides whether the system restarts the service after it
        // is killed.
        return super.onStartCommand(intent, flags, startId);
    }
}
