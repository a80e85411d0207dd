/*
 * Receives push messages, turns their key/value pairs into either a chat notification, a localized
 * system notification, or a re-registration request. handlePush2 is the hub: a "payload" key goes
 * straight to the chat notifier; otherwise the pairs are packed into a payload string and,
 * depending on "type", shown through showLocalizedNotification and/or handed on for
 * re-registration. Re-registration runs as a PushWorker when the PSP client is registered, or by
 * starting PspService otherwise. showNotification builds the notification whose tap opens the
 * wrapper activity with the payload.
 */
package com.prisavik.ucaplugin;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.prisavik.pspplugin.PspService;
import com.prisavik.pspplugin.PushWorker;
import com.prisavik.pspplugin.PspClient;
import com.prisavik.ucang.R;
import com.prisavik.ucang.wrapper;

import app.cloudlink.push.CloudLinkChatNotifier;
import app.cloudlink.push.FileLogger;

import payload.PushPayload;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class MiPushReceiver extends BroadcastReceiver {

	private static String logTag = "PspManager::MiPushReceiver";

	/**
	 * Generates notification title based on localization key and args
	 *
	 * @param ctx Application context
	 * @param locKey Localization key
	 * @param locArgs Localization args
	 * @param message Notification message coming from PUSH payload
	 * @return the formatted title, or an empty string if the key is unknown
	 */
	private static String getNotificationTitle2(
			Context ctx,
			String locKey,
			String locArgs,
			String message
	) {
		// A key with no case gives 0, so the title becomes empty.
		int stringId = getLocalizedStringResId(locKey);
		if(stringId > 0) {
			try {
				// The resource string gets locArgs as its first argument and the message as its
				// second; for example loc-args " 1234 " arrives here trimmed to "1234".
				return String.format(ctx.getString(stringId), locArgs, message);
			} catch (Resources.NotFoundException e) {
				FileLogger.logError(logTag, "getNotificationTitle() exception:", e);
			}
		} else {
			FileLogger.log3(4, logTag, "Error! Localized key in Push notification is not found ");
		}
		return "";
	}



	/**
	 * Called when a push is received.
	 * If the PSP client is registered, a PushWorker is enqueued; otherwise PspService is started.
	 * @param context Application context
	 * @param content Push payload as key/value pairs
	 */
	public static void handlePush2(Context context, Map<String, String> content) {
		FileLogger.log3(0, logTag, "handlePush() TID: " + Thread.currentThread().getId());
		PushPayload pushPayloadBuilder = new PushPayload();
		String typeFlag = "";
		String title = "";
		String locKey = "";
		String locArgs = "";
		String text = "";

		Set<String> keys = content.keySet();
		// Logs only type, loc-key and loc-args, so other values such as the message text stay out
		// of the log.
		for (String key : keys) {
			if (key.equals("type") || key.equals("loc-key") || key.equals("loc-args")) {
				FileLogger.log3(0, logTag, "Key received in broadcast " + key + "=" + content.get(key));
			}

			try {
				// A "payload" key means a chat push: it is handed to the chat notifier and the
				// method returns at once, so no other notification or re-registration happens even
				// if other keys were already read.
				if (key.equals("payload")) {
					JSONObject payloadJson = new JSONObject(content.get(key));
					CloudLinkChatNotifier cloudPush = new CloudLinkChatNotifier(context);
					cloudPush.onPushReceived(payloadJson);
					return;
				} else {
					pushPayloadBuilder.put(key, content.get(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
				FileLogger.logError(logTag,
						"handlePush() exception while trying to parse " + key + ": " + content.get(key),
						e);
			}

			if (key.equalsIgnoreCase("loc-key")) {
				locKey = content.get(key);
			} else if (key.equalsIgnoreCase("loc-args")) {
				locArgs = content.get(key) != null ? content.get(key).trim() : null;
			} else if (key.equalsIgnoreCase("message")) {
				text = content.get(key);
			} else if (key.equalsIgnoreCase("type")) {
				typeFlag = content.get(key);
			}
		}

		String notificationPayload = pushPayloadBuilder.build();

		// Wake-up, fmc and call pushes never show a notification here; every other type does,
		// including pushes with no type.
		if (!typeFlag.equals("sip_reg_wake_up_notification") && !typeFlag.equals("fmc") && !typeFlag.equals("call")) {
			showLocalizedNotification(context, notificationPayload, locKey , locArgs , text, true);
		}

		/*
		 * Wakeup and call pushes trigger a re-registration
		 */
		if (typeFlag.equals("sip_reg_wake_up_notification") || typeFlag.equals("call")) {
			Intent startPspIntent = new Intent(context, PspService.class);
			startPspIntent.setAction("com.ucang.prisavik:ACTION_REREGISTER");

			if(typeFlag.equals("call")) {
				// Only call pushes get a title and a copy of all push pairs; for wake-ups the
				// title stays empty.
				title = getNotificationTitle2(context, locKey, locArgs, text);
				startPspIntent.putExtra("com.ucang.prisavik:EXTRA_NOTIF_TITLE", title);
				Bundle pushBundle = new Bundle();
				Set<Entry<String, String>> entrySet = content.entrySet();
				for (Entry<String, String> entry : entrySet) {
					pushBundle.putString(entry.getKey(), entry.getValue());
				}
				startPspIntent.putExtra("com.ucang.prisavik:EXTRA_PUSH_BUNDLE", pushBundle);
			}

			try {
				PspClient.getInstance().extendWakeLock(context, 30000); // Extend PSP client wake lock for 30s

				// A registered client re-registers through a one-off PushWorker, and
				// startPspIntent is not used; an unregistered client starts PspService with the
				// intent instead.
				if(PspClient.getInstance().isRegistered()){
					WorkManager workManager = WorkManager.getInstance(context);
					WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> newRegistrationWorkRequestBuilder =
							new OneTimeWorkRequest.Builder(PushWorker.class);

					if (typeFlag.equals("call")) {
						// Call pushes ask for expedited work and run as normal work if the
						// expedited quota is used up.
						newRegistrationWorkRequestBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
					}

					newRegistrationWorkRequestBuilder.setInputData(
							new Data.Builder()
									.putString("com.ucang.prisavik:EXTRA_ACTION", "com.ucang.prisavik:ACTION_REREGISTER")
									.putString("com.ucang.prisavik:EXTRA_NOTIF_TITLE", title)
									.putStringArray("com.ucang.prisavik:EXTRA_PUSH_BUNDLE_KEYS", content.keySet().toArray(new String[0]))
									.putStringArray("com.ucang.prisavik:EXTRA_PUSH_BUNDLE", content.values().toArray(new String[0]))
									.build()
					);

					workManager.enqueue(newRegistrationWorkRequestBuilder.build());
				}else{
					ComponentName cn = null;
					// From Android O on, a foreground start is tried first.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						try {
							/*
							 * Try to start service normally (foreground)
							 */
							cn = context.startForegroundService(startPspIntent);
						} catch (Exception e) {
							FileLogger.logError(logTag,
									"handlePush() exception trying to start the foreground service - falling back to background service:",
									e);
							/*
							 * Exception may be thrown if app is in Background
							 * and receives push
							 * => solution is to start service in background
							 */
							cn = context.startService(startPspIntent);
						}
					} else {
						cn = context.startService(startPspIntent);
					}
					if (cn != null) {
						FileLogger.info(logTag, "handlePush() PspService is starting or already started");
					} else {
						FileLogger.info(logTag, "handlePush() PspService not yet started");
					}
				}
			} catch (Exception e) {
				FileLogger.logError(logTag, "handlePush() exception:", e);
			}
		}
	}



	/**
	 * Generates notification with proper title, body and payload
	 *
	 * @param ctx
	 * @param locKey
	 * @param locArgs
	 * @param text
	 */
	private static void showLocalizedNotification(Context ctx, String notificationPayload, String locKey, String locArgs, String text, boolean highPriority) {
		// The message text becomes the body only for chat-message pushes; other pushes show just
		// the title.
		String title = getNotificationTitle2(ctx, locKey, locArgs, text);

		String body;
		if("new_chat_message".equals(locKey)){
			body = text;
		}else{
			body = "";
		}

		showNotification2(ctx, title, body, notificationPayload, highPriority);
	}

	/**
	 * Generates notification with customized sounds, icon, title and body
	 *
	 * @param ctx
	 * @param title
	 * @param notificationPayload
	 * @param highPriority whether the notification uses the high importance channel
	 */
	public static void showNotification2(Context ctx, String title, String body, String notificationPayload, boolean highPriority) {
		showNotification(ctx, title, body, notificationPayload, highPriority ? "high_importance" : "primary");
	}

	/**
	 * Same as showNotification2, on the given notification channel.
	 */
	public static void showNotification(Context ctx, String title, String body, String notificationPayload, String channelId) {
		// Parses the payload only for logging; body and fallbackText are removed from this parsed
		// copy so message text is not logged, while notificationPayload itself reaches the intent
		// unchanged.
		try {
			JSONObject obj = new JSONObject(notificationPayload);
			if(obj.has("payload")){
				JSONObject pushPayload = obj.getJSONObject("payload");
				JSONObject content = pushPayload.getJSONObject("content");
				if(content.has("body")){
					content.remove("body");
				}
			}

			if(obj.has("payload")){
				JSONObject pushPayload = obj.getJSONObject("payload");
				JSONObject content = pushPayload.getJSONObject("content");
				if(content.has("fallbackText")){
					content.remove("fallbackText");
				}
			}

			FileLogger.log3(0, logTag, "showNotification() '" + title + "' body: '" + obj);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder notificationBuilder = new Notification.Builder(ctx)
				.setContentTitle(title)
				.setContentText(body)
				.setAutoCancel(true)
				.setColor(ctx.getResources().getColor(R.color.micollab_notification_bg_color));

		// Channels exist from Android O on; older versions approximate the high-importance channel
		// with high priority and default sound, light and vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setChannelId(channelId);
		} else if ("high_importance".equals(channelId)) {
			notificationBuilder.setPriority(Notification.PRIORITY_HIGH).setDefaults(Notification.DEFAULT_ALL);
		}

		notificationBuilder.setSmallIcon(R.drawable.notification_icon);

		notificationBuilder.setSound(sound);

		try {
			Intent intent = new Intent(ctx, wrapper.class);
			intent.putExtra(wrapper.EXTRA_PUSH_MESSAGE, notificationPayload);
			intent.putExtra(wrapper.EXTRA_INTENT_TYPE, wrapper.INTENT_TYPE_PUSH);
			intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// A time-based request code gives each notification its own PendingIntent and extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(ctx,(int) System.currentTimeMillis(),intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			notificationBuilder.setContentIntent(pendingIntent);
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);

		Date now = new Date();
		// Millisecond-based IDs make each notification separate instead of replacing the last; two
		// posted in the same millisecond would share an ID.
		int id = (int) now.getTime();

		notificationManager.notify(id, notificationBuilder.build());
	}

	@Override
    @Deprecated
	public void onReceive(Context context, Intent intent) {
		FileLogger.initialize(context);
		FileLogger.log3(0, logTag, "onReceive()");

		// Push payload is packed in intent:extras
		Bundle pushDataBundle = intent.getExtras();

		if (pushDataBundle != null) {
			Map<String, String> pushMap = new HashMap<String, String>();
			// getString yields null for extras that are not strings, so such keys reach
			// handlePush2 with null values.
			for (String key : pushDataBundle.keySet()) {
				pushMap.put(key, pushDataBundle.getString(key));
			}
			handlePush2(context, pushMap);
		}
	}

	/**
	 * Gets the ID for custom notifications
	 *
	 * @param locKey value of "loc-key" parameter in PUSH payload
	 * @return ID of the string according to local key included in the PUSH
	 */
	private static int getLocalizedStringResId(String locKey) {

		// Maps loc-key values to string resources; only these twelve keys have titles.
		switch (locKey) {
			case "request_presence_from":
				return R.string.request_presence_from;
			case "new_missedcall_from":
				return R.string.new_missedcall_from;
			case "incoming_call_from":
				return R.string.incoming_call_from;
			case "new_adhoc_invite":
				return R.string.new_adhoc_invite;
			case "new_voicemail_from":
				return R.string.new_voicemail_from;
			case "new_fax":
				return R.string.new_fax;
			case "new_miteam_meet_invite":
				return R.string.new_miteam_meet_invite;
			case "new_miteam_meet_invite_from":
				return R.string.new_miteam_meet_invite_from;
			case "new_miteam_stream_invite_from":
				return R.string.new_miteam_stream_invite_from;
			case "call_through_complete":
				return R.string.call_through_complete;
			case "call_through_failed":
				return R.string.call_through_failed;
			case "new_chat_message":
				return R.string.new_chat_message;
			default:
				return 0;
		}
	}
}
