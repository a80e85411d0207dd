/*
 * Runs as a sticky foreground service. On every start command it creates a low-importance
 * notification channel, posts a sync-icon notification and goes foreground. When the intent
 * carries ACTION_START, it stores three domain extras, which the getters return.
 */
package com.belrazo.binder.ui.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.belrazo.binder.ui.app.ApplicationDelegate;

/**
 * The long connection for the SDK's notifications, run as a foreground service: started with
 * action belrazo.intent.action.START_NOTIFICATION and the server's domains as extras.
 */
public class MXRemoteNotificationService extends Service {
    public static final String ACTION_START = "belrazo.intent.action.START_NOTIFICATION";

    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String channelId = ApplicationDelegate.getInstance().getNotificationChannelID();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not make a second one, so running this
        // on every start command does no harm.
        nm.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
        // Started through startForegroundService, so it must go foreground at once.
        startForeground(1, notification);
        // After the system restarts a sticky service the intent is null, so the domains keep their
        // current values; in a fresh instance those are null.
        if (intent != null && ACTION_START.equals(intent.getAction())) {
            baseDomain = intent.getStringExtra("belrazo.push.base_domain");
            httpsDomain = intent.getStringExtra("belrazo.push.https_domain");
            wssDomain = intent.getStringExtra("belrazo.push.wss_domain");
        }
        // START_STICKY asks the system to recreate the service after it is killed, and it then
        // passes a null intent.
        return START_STICKY;
    }

    public String getBaseDomain() {
        // When the start intent had no base-domain extra, the HTTPS domain is returned instead;
        // both may be null if no start intent was handled.
        return baseDomain != null ? baseDomain : httpsDomain;
    }

    public String getWssDomain() {
        return wssDomain;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
