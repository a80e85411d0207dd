/*
 * Creates four notification channels by fixed id, each only if missing, then starts the default
 * Firebase app if none exists. Later calls change nothing once the channels and the app exist.
 */
package helpers;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.google.firebase.FirebaseApp;
import com.prisavik.ucang.R;
import com.prisavik.ucang.wrapper;

/**
 * Gets push ready each time the shell starts: the notification channels that pushes and calls post
 * to, and the Firebase app that push registration needs (from the google_* resources).
 */
public final class PushInitializer {

    private PushInitializer() {
    }

    public static void initialize(wrapper activity) {
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        createChannel(manager, "primary", activity.getString(R.string.notification_channel_primary),
                NotificationManager.IMPORTANCE_DEFAULT);
        createChannel(manager, "high_importance", activity.getString(R.string.notification_channel_high_importance),
                NotificationManager.IMPORTANCE_HIGH);
        createChannel(manager, "com.prisavik.ucang.messages_channel_1",
                activity.getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_HIGH);
        createChannel(manager, "silent", activity.getString(R.string.notification_channel_silent),
                NotificationManager.IMPORTANCE_MIN);
        // This keeps initializeApp from running twice in one process.
        if (FirebaseApp.getApps(activity).isEmpty()) {
            FirebaseApp.initializeApp(activity);
        }
    }

    private static void createChannel(NotificationManager manager, String id, String name, int importance) {
        // Existing ids are skipped, so changed names or importance never reach channels that were
        // already created.
        if (manager.getNotificationChannel(id) == null) {
            manager.createNotificationChannel(new NotificationChannel(id, name, importance));
        }
    }
}
