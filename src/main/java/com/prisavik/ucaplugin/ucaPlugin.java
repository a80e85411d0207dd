/*
 * Connects a web page running in the host's script engine to Android services. The page calls the
 * methods marked @JavascriptInterface, and answers go back as JavaScript evaluated through the
 * static engine, mostly calls on ANDROID_PLUGIN or tmts. Init must run first: it stores the
 * context, which must be an Activity, and sets up the system clients, the shared proximity wake
 * lock, the phone-state listener, location updates and a connectivity receiver; onDestroy removes
 * the listeners, receiver and updates again. Geofences go from page JSON into GeofenceEntry
 * objects, through the geofencing client, and into the static geofenceData list, and each region's
 * saved last transition is kept in shared preferences under its region key. Lifecycle callbacks
 * keep the resumed and resuming flags that gate bringMainActivityToForeground, and
 * makeNotification builds chat, warning and incoming-call notifications.
 */
package com.prisavik.ucaplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.prisavik.portablesoftphonepackage.calls.NativeCallManager;
import com.prisavik.portablesoftphonepackage.media.audio.AudioHandler;
import com.prisavik.pspplugin.PspService;
import com.prisavik.ucang.R;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.common.ApiCallback;
import com.prisavik.ucang.wrapper;
import com.toumetis.plugin.Plugin;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import viewplugins.PluginHost;
import power.WakeLockHelper;
import app.cloudlink.push.FileLogger;
import util.HeadsetHelper;
import app.cloudlink.push.PermissionsManager;

/**
 * Implements the host's plugin, lifecycle, permission and audio callbacks on one object. Static
 * fields hold state that static callbacks need when no instance is at hand: the engine, the
 * proximity wake lock and the geofence data. Every instance shares them.
 */
public class ucaPlugin extends Activity implements Plugin, Plugin.LifecycleListener, AudioHandler.AudioStateListener, Plugin.AudioListener, Handler.Callback, Plugin.PermissionsListener {

    /**
     * Guards creation, acquisition and release of the static proximityWakeLock, so Init and the
     * activate and deactivate helpers never interleave on it.
     */
    private static final java.lang.Object proximityLock = new java.lang.Object();

    /**
     * Guards reads and additions of geofenceData across threads.
     */
    private static final java.lang.Object geofenceLock = new java.lang.Object();

    /**
     * The page's latest request from setProximityMonitoring. onPause releases the lock without
     * clearing this flag, and onResume reads it to take the lock again.
     */
    private static boolean proximityMonitoring; // default false
    /**
     * Built once per process in Init, and only when the device supports the proximity level. It
     * stays null otherwise, and activateProximityMonitoring then only logs.
     */
    private static PowerManager.WakeLock proximityWakeLock;

    /**
     * Set in Init. Most methods cast it to Activity, and makeNotification casts it to wrapper, so
     * Init must be given that activity before any other call.
     */
    private Context context;

    NotificationManager notificationManager;

    private GeofencingClient geofencingClient;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;

    private PowerManager powerManager;
    /**
     * Timed wake locks. The push one is a 10 s partial lock taken on a push launch. The PSP one is
     * a 20 s screen-waking lock for an incoming alert, and cancelPspAlert can end it early.
     */
    private WakeLockHelper pushWakeUpNotifier;
    private WakeLockHelper pspAlertNotifier;
    /**
     * Entries whose geofences the platform accepted. updateGeofences replaces it with an empty
     * list after old geofences are removed, and the next update reads it for the request ids to
     * remove.
     */
    public static ArrayList<GeofenceEntry> geofenceData;
    /**
     * Written by setServerUriAndAuth, which updateServiceGeofences calls first on every update.
     */
    public static String geofenceUrl;
    public static String geofenceAuth;
    /**
     * Banner texts from belrazoSetLocaleStrings; they stay null until the page sends them.
     */
    public static String minimiseSharingLocaleString;
    public static String returnToCallLocaleString;

    /**
     * Follows onHeadsetFocusGained and onHeadsetFocusLost.
     */
    private boolean headsetFocused = false;
    private HeadsetHelper headsetHelper = null;

    /**
     * Static copies of the context and engine, so static callbacks such as onNetworkState,
     * phoneStateChanged and reportLink can reach the page. setEngine writes the engine under the
     * class lock.
     */
    private static Context appContext;
    private static PluginHost engine;

    /**
     * Set when bringMainActivityToForeground launches the activity, so the next onResume sends
     * onForcedToForeground to the page. It is cleared there, or when the launch throws.
     */
    private boolean forcedToForeground = false;

    /**
     * Message id for the watchdog that clears resuming when no onResume or onPause arrives within
     * 4000 ms of a forced launch.
     */
    private static final int MSG_RESET_RESUMING = 4096;
    /**
     * resumed holds between onResume and onPause. resuming covers the time from a forced launch or
     * onRestart until onResume or onPause. While either is true, bringMainActivityToForeground
     * does nothing.
     */
    private boolean resumed = false;
    private boolean resuming = false;
    /**
     * Bound to the looper of the thread that constructs this object, with this object as its
     * callback, so MSG_RESET_RESUMING reaches handleMessage.
     */
    private final Handler handler;

    /**
     * Call-state callback for API 31 and above, registered with the context's main executor. It
     * forwards to the same static path as the legacy listener.
     */
    private static class TelephonyCallbackListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {

        @Override
        public void onCallStateChanged(int phoneState) {
            notifyCallStateChanged(phoneState);
        }
    }

    /**
     * Call-state listener for APIs below 31. The incoming number is ignored and only the state is
     * forwarded.
     */
    private static class LegacyPhoneStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            notifyCallStateChanged(state);
        }
    }

    /**
     * At most one of these is set, chosen by API level. A non-null value marks the listener as
     * registered, so registerPhoneStateListener does not add a second one and onDestroy knows what
     * to remove.
     */
    private TelephonyCallbackListener telephonyCallbackListener = null;
    private LegacyPhoneStateListener legacyPhoneStateListener = null;

    private Timer closeAppTimer = null;
    private ConnectionReceiver connectionReceiver = null;

    /**
     * Set by onStart from the launch intent's URI and read by the page. Only the call flag can be
     * reset, through resetLaunchForCallPush.
     */
    private boolean launchedForSipPush = false;
    private boolean launchedForCallPush = false;

    /**
     * One circular region sent by the page, with optional ids for enter and leave events. A null
     * id means no geofence is built for that transition.
     */
    static class GeofenceEntry {
        private final String name;
        private final String enterRequestId;
        private final String leaveRequestId;
        private final double latitude;
        private final double longitude;
        private final float radius;

        public GeofenceEntry(String name, String enterRequestId, String leaveRequestId, double latitude, double longitude, float radius) {
            this.name = name;
            this.enterRequestId = enterRequestId;
            this.leaveRequestId = leaveRequestId;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        /**
         * Builds the platform request id as transition:region:suffix. For example, ENTER (1) with
         * name Office at 51.5, -0.1, radius 100.0 and enter id 7 gives 1:Office,51.5,-0.1,100.0:7.
         * Any transition other than ENTER uses the leave id, and a null id gives null. The three
         * geofence...FromRequestId methods split this format apart again.
         */
        private String getRequestId(int transitionType) {
            String suffix = (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) ? this.enterRequestId :
                    this.leaveRequestId;
            if (suffix == null) {
                return null;
            }
            return transitionType + ":" + describeRegion() + ":" + suffix;
        }

        /**
         * Region key: name, latitude, longitude and radius joined by commas. It is also the
         * preference key for the region's saved transition and the save id parsed back out of
         * request ids, so these three uses must keep the same format.
         */
        private String describeRegion() {
            return this.name + "," + this.latitude + "," + this.longitude + "," + this.radius;
        }

        /**
         * Reuses the shared builder, changing only the transition type and request id before each
         * build. The circular region and the never-expire setting from buildGeofences carry over
         * into each built geofence.
         */
        private Geofence createGeofence(Geofence.Builder builder, String suffix, int transitionType) {
            String requestId = getRequestId(transitionType);
            return builder
                    .setTransitionTypes(transitionType)
                    .setRequestId(requestId).build();
        }

        /**
         * Returns zero, one or two geofences, one for each non-null id. An entry with neither id
         * yields an empty list, and addGeofences still sends a request for it.
         */
        public ArrayList buildGeofences() {
            Geofence.Builder builder = new Geofence.Builder()
                    .setCircularRegion(this.latitude, this.longitude, this.radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE);

            ArrayList geofences = new ArrayList<>();

            if (this.enterRequestId != null) {
                geofences.add(createGeofence(builder, this.enterRequestId, Geofence.GEOFENCE_TRANSITION_ENTER));
            }
            if (this.leaveRequestId != null) {
                geofences.add(createGeofence(builder, this.leaveRequestId, Geofence.GEOFENCE_TRANSITION_EXIT));
            }
            return geofences;
        }
    }

    /**
     * geofenceData is static, so only the first instance creates it and later instances keep the
     * existing entries. The handler is built here, so the constructing thread must have a looper.
     */
    public ucaPlugin() {
        if (ucaPlugin.geofenceData == null) {
            ucaPlugin.geofenceData = new ArrayList();
        }
        handler = new Handler(this);
    }


    @Override
    @JavascriptInterface
    public void Init(Context ctx, PluginHost engine) {
        // ctx is cast to Activity below, so it must be the host activity. The static appContext
        // lets shouldShowRequestPermissionRationale and scanBarcode use it without an instance
        // field.
        this.context = ctx;
        ucaPlugin.appContext = ctx;

        ucaPlugin.setEngine(engine);
        FileLogger.initialize(ctx);

        // The battery, wake lock and notification methods use these managers later, so they depend
        // on Init having run.
        this.powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Below API 31 the listener is registered at once. From 31 on it waits for
        // READ_PHONE_STATE, and permissionsRequestResult registers it once the permission is
        // granted.
        if (Build.VERSION.SDK_INT < 31 || PermissionsManager.hasPermission(this.context, Manifest.permission.READ_PHONE_STATE)) {
            registerPhoneStateListener();
        }

        // The helper comes from getInstance, is started here and is stopped and dropped in
        // onDestroy.
        this.headsetHelper = HeadsetHelper.getInstance(this.context);
        this.headsetHelper.start();

        // The collaboration SDK, set up against the server the settings name; the page links a
        // user with belrazoLink before it joins a meet.
        ChatClient.initialize(((Activity) ctx).getApplication(), ctx.getString(R.string.belrazo_server_url), "ucang");

        ((Activity) this.context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        ((Activity) this.context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        ((Activity) this.context).getWindow().setStatusBarColor(this.context.getResources().getColor(R.color.micollab_statusbar_color, null));

        // Updates requested by an earlier Init are removed before new ones are requested.
        if (this.fusedLocationClient != null && this.locationCallback != null) {
            this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
            this.locationCallback = null;
        }

        // Both clients are built from the application context. addGeofences and updateGeofences
        // need the geofencing client, so Init must run before updateServiceGeofences.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this.context.getApplicationContext());
        this.geofencingClient = LocationServices.getGeofencingClient(this.context.getApplicationContext());

        try {
            //get location when ready
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    if (locationResult == null) {
                        FileLogger.log3(0, "ucaPlugin", "Failed to get location.");
                    }
                }
            };

            // createLocationRequest asks for high accuracy every 30 s, at most every 10 s. A null
            // looper delivers results on the calling thread's looper, and the callback only logs a
            // null result.
            fusedLocationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
        } catch (Exception exc) {
            FileLogger.log3(4, "ucaPlugin", "Location services failed to initialise: " + exc);
        }

        // The wake lock is static and built only once per process. Reference counting is off, so
        // one release undoes any number of earlier acquires.
        synchronized (proximityLock) {
            if (proximityWakeLock == null) {
                if (this.powerManager != null) {
                    if (this.powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                        proximityWakeLock = this.powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "com.prisavik.ucang:ProximityWakeLock");
                        proximityWakeLock.setReferenceCounted(false);
                    } else {
                        FileLogger.log3(2, "ucaPlugin", "Init() - error: device does not support PROXIMITY_SCREEN_OFF_WAKE_LOCK");
                    }
                } else {
                    FileLogger.log3(2, "ucaPlugin", "Init() - error: could not access PowerManager");
                }
            } else {
                FileLogger.log3(0, "ucaPlugin", "Init() - PROXIMITY_SCREEN_OFF_WAKE_LOCK already instantiated");
            }
        }

        // Connectivity changes reach a receiver registered at run time only; the sticky broadcast
        // reports the current state at once.
        this.connectionReceiver = new ConnectionReceiver();
        this.context.registerReceiver(this.connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    }


    public String JsonToResultMsg(JSONObject result, int mid) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. For example, {"a":1} with mid 5 becomes the literal
        // "{\"messageId\":5, \"data\":{\"a\":1}}". In JS that evaluates to the string
        // {"messageId":5, "data":{"a":1}}, the form belrazoReportResult expects.
        String ret = result.toString().replace("\\", "\\\\").replace("\"", "\\\"");
        ret = "\"{\\\"messageId\\\":"+mid+", \\\"data\\\":"+ret+"}\"";
        return ret;
    }

    /**
     * During a call the hardware volume keys control the voice-call stream; otherwise the system
     * picks the stream. This shares one setting with setAudioPath, so the later call of the two
     * wins.
     */
    @JavascriptInterface
    public void adjustVolumeControl(boolean inCall) {
        if (inCall) {
            ((Activity) this.context).setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        } else {
            ((Activity) this.context).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }

    /**
     * true sends the volume keys to the music stream, and false hands the choice back to the
     * system.
     */
    @JavascriptInterface
    public void setAudioPath(boolean media) {
        if (media) {
            ((Activity) this.context).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        } else {
            ((Activity) this.context).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
        }
    }

    /**
     * Always reports true to the page, whatever the device.
     */
    @JavascriptInterface
    public boolean deviceSupportsBatteryOptimizations() {
        return true;
    }

    @JavascriptInterface
    public boolean isPrisavikSupportingPushOnDevice() {
        boolean pushSupported = true;

        return pushSupported;

    }

    /**
     * Opens the system request to exempt this package from battery optimizations, with a package:
     * URI naming the app. Any exception, such as no activity handling the action, is logged and
     * not thrown to the page.
     */
    @JavascriptInterface
    public void triggerRequestIgnoreBatteryOptimizations() {
        try {
            String requestAction = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS;
            Intent intent = new Intent(requestAction, Uri.parse("package:" + this.context.getPackageName()));
            this.context.startActivity(intent);
        } catch (Exception exc) {
            FileLogger.logException2("ucaPlugin", "triggerRequestIgnoreBatteryOptimizations() - Exception: ", exc);
        }
    }

    /**
     * true when the package is not yet exempt. Any exception, including a null powerManager before
     * Init, yields false.
     */
    @JavascriptInterface
    public boolean needsRequestIgnoreBatteryOptimizations() {
        boolean needs = false;
        try {
            needs = !this.powerManager.isIgnoringBatteryOptimizations(this.context.getPackageName());
        } catch (Exception exc) {
            FileLogger.logException2("ucaPlugin", "needsRequestIgnoreBatteryOptimizations() - Exception: ", exc);
        }
        return needs;
    }

    @JavascriptInterface
    public void startVibration() {
    }

    @JavascriptInterface
    public void stopVibration() {
    }

    /**
     * Starts the wrapper activity from the application context, which needs NEW_TASK, together
     * with CLEAR_TOP and no animation. resuming blocks repeat calls until onResume or onPause, and
     * a 4000 ms message clears it if neither comes. A failed launch rolls back all three: the
     * forced flag, resuming and the pending message.
     */
    @JavascriptInterface
    public void bringMainActivityToForeground() {
        if (!this.resumed && !this.resuming) {
            FileLogger.log3(0, "ucaPlugin", "bringMainActivityToForeground()");

            if (!this.resumed) {
                this.forcedToForeground = true;
            }

            this.resuming = true;
            this.handler.sendMessageDelayed(this.handler.obtainMessage(MSG_RESET_RESUMING), 4000);
            try {
                Context appContext = context.getApplicationContext();
                Intent backToAppIntent = new Intent(appContext, wrapper.class);
                backToAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                appContext.startActivity(backToAppIntent);
                // The static engine is read into a local once, so the null check and the call use
                // the same value.
                PluginHost currentEngine = ucaPlugin.engine;
                if (currentEngine != null) {
                    ((Activity) currentEngine).setVisible(true);
                }
            } catch (Exception exc) {
                FileLogger.logException2("ucaPlugin", "bringMainActivityToForeground() - exception occurred: ", exc);
                this.forcedToForeground = false;
                this.resuming = false;
                this.handler.removeMessages(MSG_RESET_RESUMING);
            }
        } else {
            FileLogger.log3(0, "ucaPlugin", "bringMainActivityToForeground() ignoring since already in foreground (" + (this.resuming ? "resuming" : "resumed") + ")");
        }
    }

    /**
     * Hands a BelrazoMeet result to the page. result is already a JS string literal that holds
     * the JSON {"messageId":..., "data":...}, as JsonToResultMsg makes it.
     */
    public static void belrazoReportResult(String result) {
        // Nothing is sent when no engine is set. The script's try/catch passes a page-side error
        // to tmts.log instead of letting it escape.
        if (ucaPlugin.engine != null) {
            ucaPlugin.engine.evaluate("try {ANDROID_PLUGIN.belrazoReportResult(" + result + ");} catch(e) {tmts.log(e);}");
        }
    }

    /**
     * Links the user to the collaboration SDK, on the main thread; the page hears
     * ANDROID_PLUGIN.belrazoLinkResult(errorCode, message), 0 meaning linked.
     */
    @JavascriptInterface
    public void belrazoLink(final String email, final String password) {
        // Posted to the main looper, so the SDK call runs on the main thread whichever thread the
        // page calls from. The outcome reaches the page through reportLink, with 0 and an empty
        // message on success.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ChatClient.linkWithAccount(email, password, new ApiCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        reportLink(0, "");
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        reportLink(errorCode, errorMsg);
                    }
                });
            }
        });
    }

    private static void reportLink(int errorCode, String message) {
        if (ucaPlugin.engine != null) {
            // JSONObject.quote wraps the message in quotes and escapes quotes and backslashes, so
            // it stays one JS string literal; an empty message becomes an empty literal.
            ucaPlugin.engine.evaluate("try {ANDROID_PLUGIN.belrazoLinkResult(" + errorCode + ", " + JSONObject.quote(message) + ");} catch(e) {tmts.log(e);}");
        }
    }

    /** Opens the meet: BelrazoMeet joins it and reports 25 (joined) or 26 (failed). */
    @JavascriptInterface
    public void belrazoJoinMeet(String meetId) {
        // BelrazoMeet reads the action and meetId extras. The page hears the outcome later, not
        // through this call's return.
        Intent intent = new Intent(this.context, BelrazoMeet.class);
        intent.putExtra("action", "join");
        intent.putExtra("meetId", meetId);
        this.context.startActivity(intent);
    }

    @JavascriptInterface
    public void belrazoShowMeet() {
        // The work is delegated to BelrazoMeet with this plugin's context.
        BelrazoMeet.showMeet(this.context);
    }

    /** The page's texts of the meet banner: the minimise hint and the return-to-call prefix. */
    @JavascriptInterface
    public void belrazoSetLocaleStrings(String minimiseSharing, String returnToCall) {
        ucaPlugin.minimiseSharingLocaleString = minimiseSharing;
        ucaPlugin.returnToCallLocaleString = returnToCall;
    }

    /** The page's answer to getActiveCallStartedTime: the call's start, in ms since the epoch. */
    @JavascriptInterface
    public void belrazoStartCallTimer(long startTime) {
        // The start time is passed through unchanged.
        BelrazoMeet.startCallTimer(startTime);
    }

    @JavascriptInterface
    public void belrazoStopCallTimer() {
        BelrazoMeet.stopCallTimer();
    }

    @JavascriptInterface
    public void belrazoSetVoIPConnected(final boolean connected) {
        // Posted to the main looper like belrazoLink, so BelrazoMeet always sees the change on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BelrazoMeet.setVoIPConnected(connected);
            }
        });
    }

    public static void getActiveCallStartedTime() {
        // Asks the page, through a broadcast message, for the active call's start time; the page
        // answers through belrazoStartCallTimer. There is no null check, so an engine must be set.
        String js = "tmts.app.sendBroadcastMessage({name:'getActiveCallStartedTime'});";
        ucaPlugin.engine.evaluate(js);
    }

    @JavascriptInterface
    public boolean isAndroid10OrAbove() {
        // Q is API 29 and TIRAMISU is API 33; the page uses these answers to pick behaviour by
        // platform level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public boolean isAndroid13OrAbove() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else {
            return false;
        }
    }

    @JavascriptInterface
    public void purgeNotifications() {
        // Cancels every notification this app has posted, including those from makeNotification.
        this.notificationManager.cancelAll();
    }


    @JavascriptInterface
    public void clearNotification(String tag, int id) {
        notificationManager.cancel(tag, id);
        // tag and id must match the pair makeNotification passed to notify, which uses notifType
        // as the tag. Clearing an incoming notification also releases the PSP alert wake lock.
        if (tag.equals("incoming")) {
            this.cancelPspAlert();
        }
    }

    @JavascriptInterface
    public void overrideLockScreen(boolean override) {

        // Lock-screen and window flag changes are posted through runOnUiThread, so they do not run
        // on the page's calling thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    // When the wrapper or its window is missing, it logs what was present and
                    // changes nothing. Any exception from these checks is caught and logged below.
                    boolean logExtraForRareNullError = (wrapper.getInstance() == null) || (wrapper.getInstance().getWindow() == null);
                    if (logExtraForRareNullError) {
                        FileLogger.log3(0, "ucaPlugin", "overrideLockScreen(" + override + ") wrapper? " + (wrapper.getInstance() != null) +
                                ", window? " + (wrapper.getInstance().getWindow() != null) + ", powermanager? " + (ucaPlugin.this.powerManager != null));
                        return;
                    }

                    FileLogger.debug("ucaPlugin", "overrideLockScreen(" + override + ")");
                    // Turning the override on lets the wrapper show over the lock screen, turn the
                    // screen on and keep it on. Turning it off clears all three.
                    if (override) {
                        wrapper.getInstance().setShowWhenLocked(true);
                        wrapper.getInstance().setTurnScreenOn(true);
                        wrapper.getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        wrapper.getInstance().setShowWhenLocked(false);
                        wrapper.getInstance().setTurnScreenOn(false);
                        wrapper.getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } catch (Exception exc) {
                    FileLogger.logException2("ucaPlugin", "overrideLockScreen() - exception occurred: ", exc);
                }
            }
        });
    }

    @JavascriptInterface
    public void pspAlert() {
        // Each call builds a new helper and holds a 20 s (20*1000 ms) lock that wakes the screen
        // bright. cancelPspAlert reaches only the most recent helper.
        this.pspAlertNotifier = new WakeLockHelper(this.context, PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "PspAlert");
        pspAlertNotifier.acquire(20*1000);
    }

    @JavascriptInterface
    public void cancelPspAlert() {
        // Does nothing when no alert was raised or its lock has already timed out.
        if (pspAlertNotifier != null) {
            if (pspAlertNotifier.isHeld()) {
                pspAlertNotifier.release();
            }
        }
    }

    public void pushWakeUpAtLaunch() {
        // A 10 s (10*1000 ms) partial lock that also causes a wake-up. onStart takes it for both
        // SIP and call push launches.
        this.pushWakeUpNotifier = new WakeLockHelper(this.context, PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK, "PushWakeUpAtLaunch");
        pushWakeUpNotifier.acquire(10*1000);
    }

    @Override
    @JavascriptInterface
    public void onJabraServiceMissing() {
        // Forwards the missing-service event to the page when an engine is set.
        PluginHost engine = ucaPlugin.engine;
        if (engine != null) {
            engine.evaluate("try {ANDROID_PLUGIN.onJabraServiceMissing();} catch(e) {tmts.log(e);}");
        }
    }

    @Override
    @JavascriptInterface
    public void onSpeakerphoneAvailable(boolean available) {
    }


    /**
     * Static and synchronized on the class, so concurrent callers reach the page one at a time.
     * The state number is passed through unchanged.
     */
    @JavascriptInterface
    public static synchronized void onNetworkState(int state) {
        if (ucaPlugin.engine != null) {
            String js = "try {ANDROID_PLUGIN.networkStateChanged(" + state + ");} catch(e) {tmts.log(e);}";
            ucaPlugin.engine.evaluate(js);
        }
    }

    private static synchronized void notifyCallStateChanged(int state) {
        // Any state other than IDLE, such as ringing or off-hook, counts as active.
        boolean phoneActive = (state != TelephonyManager.CALL_STATE_IDLE);
        FileLogger.log3(0, "ucaPluginPhoneReceiver", "onCallStateChanged() phone is " + (phoneActive ? "in use" : "idle"));
        phoneStateChanged(phoneActive);
    }

    @JavascriptInterface
    public static synchronized void phoneStateChanged(boolean active) {
        if (ucaPlugin.engine != null) {
            // Sends 1 or 0, plus whether NativeCallManager is using a connection service. Without
            // an engine the event is logged and dropped.
            String js = "try {ANDROID_PLUGIN.phoneStateChanged(" + (active ? "1" : "0") +
                    ", " + NativeCallManager.isUsingConnectionService() + ");} catch(e) {tmts.log(e);}";
            ucaPlugin.engine.evaluate(js);
        } else {
            FileLogger.log3(2, "ucaPlugin", "phoneStateChanged() error - missing engine");
        }
    }

    @JavascriptInterface
    @SuppressLint("MissingPermission")
    public boolean getPhoneActiveState() {
        boolean phoneActive = false;

        // From API 31 the telecom in-call check needs READ_PHONE_STATE, and without it the answer
        // is false. Older APIs read the call state directly, where anything not idle means active.
        if (Build.VERSION.SDK_INT >= 31) {
            if (PermissionsManager.hasPermission(this.context, Manifest.permission.READ_PHONE_STATE)) {
                TelecomManager telecomManager = (TelecomManager) this.context.getSystemService(Context.TELECOM_SERVICE);
                phoneActive = ((telecomManager != null) && telecomManager.isInCall());
            } else {
                FileLogger.error("ucaPlugin", "getPhoneActiveState() - Error: missing permission READ_PHONE_STATE!");
            }
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneActive = ((telephonyManager != null) && (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE));
        }
        return phoneActive;
    }

    @JavascriptInterface
    public boolean nativeCallAvailable() {
        boolean simCardInserted = false;
        TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int simCardState = telephonyManager.getSimState();
            // Any SIM state other than absent or unknown counts as present, so a locked or
            // not-yet-ready SIM also returns true. A missing telephony service gives false.
            if (simCardState != TelephonyManager.SIM_STATE_ABSENT &&
                    simCardState != TelephonyManager.SIM_STATE_UNKNOWN) {
                simCardInserted = true;
            }
        }

        return simCardInserted;
    }

    @JavascriptInterface
    public boolean isLocationEnabled() {
        boolean enabled = false;
        try {
            // Any exception, such as a null location service, gives false.
            LocationManager locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
            enabled = locationManager.isLocationEnabled();
        } catch (Exception exc) {
            FileLogger.logException2("ucaPlugin", "isLocationEnabled() - Exception: ", exc);
        }
        return enabled;
    }

    /**
     * Static and synchronized like the other page callbacks. A null scan is sent as an empty
     * string, and nothing is sent without an engine.
     */
    @JavascriptInterface
    public static synchronized void onBarcodeRecognized(String data) {
        if (ucaPlugin.engine != null) {
            // The scanned text is quoted and escaped so it stays a plain string literal
            String js = "try { if(window.tmts && tmts.barcodeCallback) tmts.barcodeCallback(" + JSONObject.quote(data == null ? "" : data) + ");} " +
                    "catch(e) {tmts.log(e);}";
            ucaPlugin.engine.evaluate(js);
        }
    }

    @JavascriptInterface
    public void closeAppAfterPSPRegistration() {
        // requireNonNull throws at once when no wrapper instance exists, before anything is
        // finished. Otherwise the wrapper is finished and the process is killed.
        Activity activity = wrapper.getInstance();
        Objects.requireNonNull(activity);
        activity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    @JavascriptInterface
    public void terminateProcess(boolean restart) {
        // With restart, the launcher intent is started from the application context after every
        // activity of the task is finished. The process exits with status 0 in both cases, even
        // when the restart failed and was logged.
        if (restart) {
            try {
                Intent launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ((AppCompatActivity) this.context).finishAffinity();
                this.context.getApplicationContext().startActivity(launchIntent);
            } catch (Exception exc) {
                FileLogger.logError("ucaPlugin", "terminateProcess(true) failed to restart the main activity:", exc);
            }
        }
        System.exit(0);
    }

    @JavascriptInterface
    public boolean checkForCrashLog() {
        return FileLogger.hasCrashLogs();
    }

    @JavascriptInterface
    public void removeCrashLogs() {
        FileLogger.clearCrashLogs();
    }

    @JavascriptInterface
    public void log(int level, String where, String msg) {
        FileLogger.log3(level, where, msg);
    }

    @JavascriptInterface
    public String makeLogArchive() {
        String ret = FileLogger.getReportJson();
        return ret;
    }

    @JavascriptInterface
    public void clearLogFiles() {
        FileLogger.resetLogs();
    }

    @JavascriptInterface
    public void setLogMask(int bits) {
        // bits goes straight to FileLogger.setMinLevel.
        FileLogger.setMinLevel(bits);
    }

    @JavascriptInterface
    public void sendDiagnosticsEmail(String subject, String description, boolean attachLogs, String details, String extra) {
        if (this.context != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("message/rfc822");
            // The header written into the log archive collects subject, description and details;
            // the mail body takes description and details, separated by three line breaks. For
            // example, subject Crash, description App froze and details v1 give the header
            // Subject: Crash\nDescription: App froze\nDetails: v1\n and the body App
            // froze\n\n\nv1. Empty or null parts are left out of both.
            String emailBody = "";
            String archiveHeader;
            if (subject != null && !subject.isEmpty()) {
                archiveHeader = "Subject: " + subject + "\n";
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            } else {
                archiveHeader = "";
            }
            if (description != null && !description.isEmpty()) {
                archiveHeader = archiveHeader + "Description: " + description + "\n";
                emailBody = "" + description;
            }
            if (details != null && !details.isEmpty()) {
                archiveHeader = archiveHeader + "Details: " + details + "\n";
                emailBody = emailBody + "\n\n\n" + details;
            }
            if (!emailBody.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, emailBody);
            }

            String archivePath = null;
            // A failed archive only leaves the mail without an attachment; the mail is still
            // offered.
            if (attachLogs) {
                try {
                    archivePath = FileLogger.getDebugZipPath(archiveHeader, true);
                } catch (Exception exc) {
                    FileLogger.logException2("ucaPlugin", "sendDiagnosticsEmail() - Exception: ", exc);
                    archivePath = null;
                }
            }

            if (archivePath != null) {
                Uri attachmentUri;
                try {
                    // FileProvider needs the authority packageName + ".fileprovider". If it
                    // throws, a plain file Uri is attached instead.
                    attachmentUri = FileProvider.getUriForFile(this.context, this.context.getApplicationContext().getPackageName() + ".fileprovider", new File(archivePath));
                } catch (Exception exc) {
                    FileLogger.logException2("ucaPlugin", "sendDiagnosticsEmail() - Exception: ", exc);
                    attachmentUri = Uri.fromFile(new File(archivePath));
                }
                if (attachmentUri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                }
            }
            // The system resolves a handler for message/rfc822. Nothing is reported back to the
            // page, and a null context sends nothing at all.
            this.context.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void setProximityMonitoring(boolean enable) {
        FileLogger.log3(0, "ucaPlugin", "setProximityMonitoring(" + enable + ")");
        // The flag is stored before acting, so onPause and onResume follow the page's latest
        // request.
        ucaPlugin.proximityMonitoring = enable;
        if (enable) {
            activateProximityMonitoring();
        } else {
            deactivateProximityMonitoring();
        }
    }


    @JavascriptInterface
    public void saveFile(String filename, String base64Data) {
        // From API 29 (Q) the file goes through MediaStore, which asks for no storage permission
        // here. Older versions need WRITE_EXTERNAL_STORAGE, and without it the page gets
        // saveFileCallback(false) at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveFileToDownloadsMediaStore(filename, base64Data);
        } else {
            if (PermissionsManager.hasPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveFileToDownloadsLegacy(filename, base64Data);
            } else {
                String js = "try {ANDROID_PLUGIN.saveFileCallback(" + false + ");} catch(e) {tmts.log(e);}";
                ucaPlugin.engine.evaluate(js);
            }
        }
    }

    private void saveFileToDownloadsMediaStore(String filename, String base64Data) {
        boolean savedSuccessfully = false;
        String mimeType = null;
        try {
            // The lower-cased extension picks the MIME type. Without a match the row is inserted
            // with no MIME type, and the name is still used as the display name.
            String extension = FilenameUtils.getExtension(filename);
            if (extension != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(extension.toLowerCase());
            }

            FileLogger.debug("ucaPlugin", "saveFileToDownloadsMediaStore() - filename: " + filename + ", detected mimeType: " + mimeType);

            ContentResolver resolver = this.context.getContentResolver();
            ContentValues fileData = new ContentValues();
            fileData.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            if (mimeType != null) {
                fileData.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            // insert creates the Downloads entry first, and the decoded bytes are then written
            // through the returned URI. A null URI, bad base64 or a failed write leaves the result
            // false.
            Uri targetUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, fileData);
            if (targetUri != null) {
                byte[] decodedFileData = Base64.decode(base64Data, Base64.DEFAULT);
                try (OutputStream outputStream = resolver.openOutputStream(targetUri)) {
                    outputStream.write(decodedFileData);
                    outputStream.flush();
                }
                savedSuccessfully = true;
            } else {
                FileLogger.error("ucaPlugin", "saveFileToDownloadsMediaStore() - failure, no output URI!");
            }
        } catch (Exception exc) {
            FileLogger.logError("ucaPlugin", "saveFileToDownloadsMediaStore() - Exception occurred:", exc);
        }

        // Reports exactly once, with true or false, after every path through the method.
        String js = "try {ANDROID_PLUGIN.saveFileCallback(" + savedSuccessfully + ");} catch(e) {tmts.log(e);}";
        ucaPlugin.engine.evaluate(js);
    }

    private void saveFileToDownloadsLegacy(String filename, String base64Data) {
        boolean savedSuccessfully = false;
        try {
            FileLogger.debug("ucaPlugin", "saveFileToDownloadsOld() - file: " + filename);
            File rootDownloadDirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File outFile = new File(rootDownloadDirPath.getAbsolutePath() + File.separator + filename);

            String extension = FilenameUtils.getExtension(filename);
            String baseFilename = FilenameUtils.getBaseName(filename);

            int fNameIndex = 0;
            // Picks the first free name by adding a counter before the extension. For example, if
            // report.pdf exists, report(0).pdf is tried next, then report(1).pdf.
            while (outFile.exists()) {
                outFile = new File(rootDownloadDirPath.getAbsolutePath() + File.separator + baseFilename + "(" + fNameIndex + ")." + extension);
                fNameIndex++;
            }

            // Blocks names such as ../x whose canonical path leaves the downloads folder. It
            // reports false and writes nothing.
            if (!isInsideDirectory(rootDownloadDirPath, outFile)) {
                FileLogger.error("ucaPlugin", "saveFileToDownloadsLegacy() - file name resolves outside the downloads folder: " + filename);
                ucaPlugin.engine.evaluate("try {ANDROID_PLUGIN.saveFileCallback(false);} catch(e) {tmts.log(e);}");
                return;
            }

            // The write below opens without append, so the file holds only the decoded bytes.
            outFile.createNewFile();

            byte[] decodedFileData = Base64.decode(base64Data, Base64.DEFAULT);
            try (FileOutputStream outputStream = new FileOutputStream(outFile, false)) {
                outputStream.write(decodedFileData);
                outputStream.flush();
            }
            // Success means the file exists after the write. Any exception, including bad base64,
            // reports false instead.
            savedSuccessfully = outFile.exists();

            String js = "try {ANDROID_PLUGIN.saveFileCallback(" + savedSuccessfully + ");} catch(e) {tmts.log(e);}";
            ucaPlugin.engine.evaluate(js);
        } catch (Exception exc) {
            ucaPlugin.engine.evaluate("try {ANDROID_PLUGIN.saveFileCallback(false);} catch(e) {tmts.log(e);}");
        }
    }

    /**
     * Canonical paths resolve .. and symbolic links. A separator is appended to the directory, so
     * /sdcard/Download2/a does not count as inside /sdcard/Download while /sdcard/Download/a does.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String dirPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    @JavascriptInterface
    public boolean supportsPhotoPicker() {
        boolean supported = false;
        // Asks AndroidX whether the system photo picker can be used on this device.
        supported = ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this.context);
        return supported;
    }

    @JavascriptInterface
    public boolean is24HourFormat() {
        return DateFormat.is24HourFormat(this.context);
    }

    @JavascriptInterface
    public String currentTimeZone() {
        // The id of the JVM's default zone, for example Europe/London.
        return TimeZone.getDefault().getID();
    }

    @JavascriptInterface
    public void setServerUriAndAuth(String url, String auth) {
        // Only whether auth is non-empty is logged, never its value; a null auth throws here.
        FileLogger.log3(0, "ucaPlugin", "setServerUriAndAuth(uri: " + url + ", auth: " + !auth.isEmpty() + ")");
        ucaPlugin.geofenceUrl = url;
        ucaPlugin.geofenceAuth = auth;
    }

    public static String loadPreference(Context context, String key) {
        // The three preference helpers share the private file "plugin", keyed by region in the
        // geofence code. A missing key loads as null.
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("plugin", Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        FileLogger.log3(4, "ucaPlugin", "loadedPreference:" + key + ": " + value);
        return value;
    }

    public static void savePreference(Context context, String key, String value) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("plugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        FileLogger.log3(4, "ucaPlugin", "savedPreference:" + key + ": " + value);
        // commit writes synchronously before returning, so a following loadPreference sees the new
        // value.
        editor.commit();
    }

    public static void removePreference(Context context, String key) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("plugin", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        FileLogger.log3(4, "ucaPlugin", "removedPreference:" + key);
        editor.commit();
    }

    /**
     * Reads only the first character, which holds the transition for single-digit types. With
     * 1:Office,51.5,-0.1,100.0:7 it returns 1. A non-digit gives null, and an empty id throws.
     */
    public static Integer geofenceEventFromRequestId(String requestId) {
        Integer value;
        String eventString = requestId.substring(0, 1);
        try {
            value = Integer.parseInt(eventString);
        } catch (NumberFormatException err) {
            FileLogger.log3(4, "ucaPlugin", "geofenceEventFromRequestId() - non numeric event: " + eventString);
            value = null;
        }
        return value;
    }

    /**
     * Returns the region key between the first and last colons, so 1:Office,51.5,-0.1,100.0:7
     * gives Office,51.5,-0.1,100.0. With one colon, as in 1:abc, the start (2) passes the end (1)
     * and the result is null. With no colon the end is -1, which also gives null.
     */
    public static String geofenceSaveIdFromRequestId(String requestId) {
        String saveId = null;
        int location1 = requestId.indexOf(":") + 1;
        int location2 = requestId.lastIndexOf(":");
        if (location1 >= 0 && location2 >= 0 && location2 >= location1) {
            saveId = requestId.substring(location1, location2);
        }
        return saveId;
    }

    /**
     * Returns the text after the last colon, kept only when it parses as an int: 7 in the example.
     * A non-numeric suffix gives null. With no colon, lastIndexOf gives -1, so the whole id is
     * tested.
     */
    public static String geofenceStatusFromRequestId(String requestId) {
        String status;
        int location1;

        status = null;
        location1 = requestId.lastIndexOf(":") + 1;
        if (location1 >= 0) {
            String statusText = requestId.substring(location1);

            try {
                Integer.parseInt(statusText);
                status = statusText;
            } catch (NumberFormatException err) {
                FileLogger.log3(4, "ucaPlugin", "geofenceStatusFromRequestId() - non numeric status: " + statusText);
            }
        }
        return status;
    }


    /**
     * The server details are stored before parsing. JSON that is not an array leaves the geofences
     * as they were.
     */
    @JavascriptInterface
    public void updateServiceGeofences(String url, String auth, String geofencesJson) {
        setServerUriAndAuth(url, auth);
        JSONArray geofencesJsonArray = null;

        try {
            geofencesJsonArray = new JSONArray(geofencesJson);

        } catch (JSONException e) {
            FileLogger.logException2("ucaPlugin", "updateServiceGeofences() - Exception: ", e);
        }

        if (geofencesJsonArray == null) {
            return;
        }

        // Request ids of every registered entry are gathered under the lock, so the old geofences
        // can be removed by id.
        ArrayList geofenceRequestsToRemove = new ArrayList();
        synchronized (geofenceLock) {
            for (GeofenceEntry geofence : ucaPlugin.geofenceData) {
                String enterRequestId = geofence.getRequestId(Geofence.GEOFENCE_TRANSITION_ENTER);
                if (enterRequestId != null) {
                    geofenceRequestsToRemove.add(enterRequestId);
                }
                String exitRequestId = geofence.getRequestId(Geofence.GEOFENCE_TRANSITION_EXIT);
                if (exitRequestId != null) {
                    geofenceRequestsToRemove.add(exitRequestId);
                }
            }
        }

        ArrayList geofences = new ArrayList();
        // An element with a missing or mistyped field is logged and skipped; the rest are still
        // used.
        for (int index = 0; index < geofencesJsonArray.length(); index++) {

            String name = null;
            String enterID = null;
            String leaveID = null;
            double latitude = 0;
            double longitude = 0;
            float radius = 0;

            try {
                JSONObject jsonGeofence = geofencesJsonArray.getJSONObject(index);
                name = jsonGeofence.getString("name");
                enterID = jsonGeofence.getString("enter");
                leaveID = jsonGeofence.getString("leave");
                latitude = jsonGeofence.getDouble("latitude");
                longitude = jsonGeofence.getDouble("longitude");
                radius = (float) jsonGeofence.getDouble("radius");
                geofences.add(new GeofenceEntry(name, enterID, leaveID, latitude, longitude, radius));

            } catch (JSONException e) {
                FileLogger.logException2("ucaPlugin", "updateServiceGeofences() - Exception: ", e);
            }

        }

        // With nothing registered, the new set is added directly. Otherwise removal must succeed
        // before anything is added, so an empty new array still clears the old geofences.
        if (geofenceRequestsToRemove.size() > 0) {
            updateGeofences(geofenceRequestsToRemove, geofences);
        } else {
            addGeofences(geofences);
        }
    }

    /**
     * If removal fails, geofenceData and the saved transitions stay as they were and nothing new
     * is added.
     */
    private void updateGeofences(List activeRequests, List newRequests) {
        FileLogger.log3(0, "ucaPlugin", "updateGeofences() - Removing geofences: " + TextUtils.join(", ", activeRequests));
        this.geofencingClient.removeGeofences(activeRequests)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exc) {
                        FileLogger.log3(4, "ucaPlugin", "updateGeofences() - Failed to remove geofences, will not add new geofences: " + exc.toString());
                    }
                })
                .addOnSuccessListener(new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object o) {
                        FileLogger.log3(0, "ucaPlugin", "updateGeofences() - Removed geofences");
                        // The list is reset because addGeofences adds each entry back only as its
                        // own request succeeds.
                        ucaPlugin.geofenceData = new ArrayList();
                        HashSet<String> keptRegions = new HashSet<>();
                        // Ids the new set re-creates are dropped from activeRequests, and every
                        // new region key goes into keptRegions. For example, old ids 1:A:7 and
                        // 2:B:8 with a new set holding only A (enter 7) leave 2:B:8, whose saved
                        // transition for B is then deleted.
                        for (Object object : newRequests) {
                            GeofenceEntry geofence = (GeofenceEntry) object;
                            keptRegions.add(geofence.describeRegion());
                            String enterRequestId = geofence.getRequestId(Geofence.GEOFENCE_TRANSITION_ENTER);
                            activeRequests.remove(enterRequestId);
                            String exitRequestId = geofence.getRequestId(Geofence.GEOFENCE_TRANSITION_EXIT);
                            activeRequests.remove(exitRequestId);
                        }

                        // An id still on the list whose region is not in the new set belongs to a
                        // region that is no longer used. Its saved transition is deleted, using the
                        // region key taken from the id.
                        for (Object object : activeRequests) {
                            String requestId = (String) object;
                            String saveId = geofenceSaveIdFromRequestId(requestId);
                            if (!keptRegions.contains(saveId)) {
                                removePreference(ucaPlugin.this.context, saveId);
                            }
                        }

                        ucaPlugin.this.addGeofences(newRequests);
                    }
                });
    }

    private void addGeofences(List geofences) {
        FileLogger.log3(0, "ucaPlugin", "addGeofences() - Adding new geofences:" + geofences);

        // One broadcast PendingIntent with request code 0 targets GeofenceReceiver for every
        // region. FLAG_MUTABLE lets location services add the event data when they fire it.
        Intent targetIntent = new Intent(this.context.getApplicationContext(), GeofenceReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this.context.getApplicationContext(),
                0,
                targetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // Each entry is sent as its own request, so its initial trigger can follow that region's
        // saved transition. An entry joins geofenceData only when the platform accepts it, and the
        // add is done under geofenceLock.
        for (Object object : geofences) {

            String regionId;

            GeofenceEntry geofenceEntry = (GeofenceEntry) object;
            ArrayList geofenceArray = geofenceEntry.buildGeofences();
            regionId = geofenceEntry.describeRegion();
            GeofencingRequest request = getGeofencingRequest(geofenceArray, regionId);

            this.geofencingClient.addGeofences(request, pendingIntent)
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exc) {
                            FileLogger.log3(4, "ucaPlugin", "addGeofences() - Failed to add geofence: " + exc);
                        }
                    })
                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void ignore) {
                            FileLogger.log3(0, "ucaPlugin", "addGeofences() - Successfully added geofence");
                            synchronized (geofenceLock) {
                                ucaPlugin.geofenceData.add(geofenceEntry);
                            }
                        }
                    });
        }
    }

    /**
     * The saved value is looked up under the region key, the same key updateGeofences removes when
     * a region is dropped.
     */
    private GeofencingRequest getGeofencingRequest(ArrayList geofences, String regionName) {
        // Check if previous transition is saved
        Integer transition;
        String transitionString = loadPreference(this.context, regionName);
        FileLogger.log3(0, "ucaPlugin", "getGeofencingRequest(): " + regionName + " loaded saved transition: " + transitionString);

        // A missing value also lands in the catch, because parseInt(null) throws
        // NumberFormatException. transition then stays null, which gives INITIAL_TRIGGER_ENTER.
        try {
            transition = Integer.parseInt(transitionString);
        } catch (NumberFormatException err) {
            FileLogger.log3(4, "ucaPlugin", "getGeofencingRequest() - did not load saved transition.");
            transition = (Integer) null;
        }

        // A saved transition of 1 makes the initial trigger EXIT instead of ENTER
        int initialTrigger = (transition != null && transition == 1) ?
                GeofencingRequest.INITIAL_TRIGGER_EXIT : GeofencingRequest.INITIAL_TRIGGER_ENTER;
        // The built request carries every geofence of one region with the trigger chosen above.
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        builder.setInitialTrigger(initialTrigger);
        builder.addGeofences(geofences);
        return builder.build();
    }

    /**
     * Only the token's length and the cloud are logged, and only when the token is non-empty. An
     * empty token is still stored.
     */
    @JavascriptInterface
    public void setCloudLinkTokenAndCloud(String token, String cloud) {
        try {
            if (token.length() > 0) {
                FileLogger.log3(4, "ucaPlugin", "setCloudLinkTokenAndCloud()" + " " + " token" + " length: " + token.length());
                FileLogger.log3(4, "ucaPlugin", "setCloudLinkTokenAndCloud()" + " " + " cloud" + " : " + cloud);
            }
            // These go to their own preferences file, separate from "plugin". apply writes in the
            // background, so the call returns before the disk write finishes.
            SharedPreferences readToken = context.getSharedPreferences("com.prisavik.ucang.clchat", MODE_PRIVATE);
            SharedPreferences.Editor logEditor = readToken.edit();
            logEditor.putString("CloudLinkToken", token);
            logEditor.putString("CloudLinkCloud", cloud);
            logEditor.apply();
        } catch (Exception e) {
            FileLogger.logException2("ucaPlugin", "setCloudLinkTokenAndCloud()" + " " + " Exception in writing CL Token to Native", e);
        }

    }

    @JavascriptInterface
    public boolean isLaunchedForSipPushEvent() {
        return launchedForSipPush;
    }

    @JavascriptInterface
    public boolean isLaunchedForCallPushEvent() {
        return launchedForCallPush;
    }

    /**
     * Only the call flag can be reset; launchedForSipPush stays set for this instance.
     */
    @JavascriptInterface
    public void resetLaunchForCallPush() {
        launchedForCallPush = false;
    }

    @JavascriptInterface
    public void scanBarcode() {
        // Without camera permission nothing starts and the page gets no reply. The scanner is
        // started from the static appContext.
        if (PermissionsManager.hasPermission(this.context, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(this.context, QRReaderActivity.class);
            ucaPlugin.appContext.startActivity(intent);
        }
    }
    @JavascriptInterface
    public boolean hasPermissions(String[] permissions) {
        return PermissionsManager.hasAllPermissions(this.context, permissions);
    }

    @JavascriptInterface
    public boolean hasCameraPermission() {
        return PermissionsManager.hasPermission(this.context, Manifest.permission.CAMERA);
    }

    @JavascriptInterface
    public boolean hasMicPermission() {
        return PermissionsManager.hasPermission(this.context, Manifest.permission.RECORD_AUDIO);
    }

    @JavascriptInterface
    public boolean hasContactReadPermission() {
        return PermissionsManager.hasPermission(this.context, Manifest.permission.READ_CONTACTS);
    }

    @JavascriptInterface
    public boolean hasContactWritePermission() {
        return PermissionsManager.hasPermission(this.context, Manifest.permission.WRITE_CONTACTS);
    }

    @Override
    @JavascriptInterface
    public boolean shouldShowRequestPermissionRationale(String permission) {
        // Uses the static appContext rather than the instance field.
        return PermissionsManager.shouldShowRationale(ucaPlugin.appContext, permission);
    }

    @JavascriptInterface
    public void requestUserPermissions(String[] permissions, int requestCode) {
        // requestCode is passed through unchanged; permissionsRequestResult only acts on
        // READ_PHONE_STATE.
        PermissionsManager.requestPermissions(this.context, permissions, requestCode);
    }

    /**
     * Without read permission the page's callback is called with no argument, the same answer as a
     * contact that is not found.
     */
    @JavascriptInterface
    public void readContact(String contactId) {
        if (!hasContactReadPermission()) {
            ucaPlugin.engine.evaluate("if (window.tmts && tmts.readContact) tmts.readContact();");
            return;
        }

        // Queries run on a new thread so the calling thread is not held up, and the result returns
        // through engine.evaluate.
        new Thread() {
            @Override
            public void run() {
                try {
                    JSONObject contactObject = null;
                    // Only a contact with this id that has a phone number matches, and only the
                    // first row is read.
                    final String query = "_id = ? AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + " = '1'";
                    JSONArray contactArray = new JSONArray();

                    ContentResolver contactResolver = ucaPlugin.this.context.getContentResolver();
                    Cursor cursor = contactResolver.query(ContactsContract.Contacts.CONTENT_URI, null, query,
                            new String[]{String.valueOf(contactId)}, null);
                    if (cursor.getCount() > 0) {
                        cursor.moveToNext();

                        contactObject = new JSONObject();
                        String contactIdentity = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                        contactObject.put("id", contactIdentity);

                        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        contactObject.put("displayName", name);

                        // The photo is the blob in the contact's photo directory. It is
                        // base64-encoded without line breaks and labelled as a jpg data URL.
                        Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactIdentity)),
                                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                        Cursor photoCursor = contactResolver.query(photoUri,
                                new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
                        if (photoCursor != null) {
                            try {
                                if (photoCursor.moveToFirst()) {
                                    byte[] data = photoCursor.getBlob(0);
                                    if (data != null) {
                                        String base64Data = Base64.encodeToString(data, Base64.NO_WRAP);
                                        contactObject.put("imageDataUrl", "data:image/jpg;base64," + base64Data);
                                    }
                                }
                            } finally {
                                photoCursor.close();
                            }
                        }

                        // The query required a phone number, so this is 1 here and numbers and
                        // emails are always read for a found contact.
                        String hasPhoneNumber = cursor.getString(
                                cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                        if ((Integer.parseInt(hasPhoneNumber)) > 0) {
                            String contactIdQuery = contactIdentity;
                            Cursor phoneNumberCursor = contactResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactIdQuery}, null);
                            JSONArray phoneNumbers = new JSONArray();
                            while (phoneNumberCursor.moveToNext()) {
                                JSONObject phoneObj = new JSONObject();
                                String type = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                phoneObj.put("type", type);
                                String number = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                phoneObj.put("value", number);

                                phoneNumbers.put(phoneObj);
                            }
                            contactObject.put("phoneNumbers", phoneNumbers);
                            phoneNumberCursor.close();

                            JSONArray emails = new JSONArray();
                            Cursor emailCursor = contactResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{contactIdQuery}, null);
                            while (emailCursor.moveToNext()) {

                                String type = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                                String value = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

                                JSONObject emailObj = new JSONObject();
                                emailObj.put("type", type);
                                emailObj.put("value", value);

                                emails.put(emailObj);
                            }
                            contactObject.put("emails", emails);
                            emailCursor.close();
                        }
                    }
                    cursor.close();

                    // convert contact(s) to JSON stringify
                    String resultString = contactObject == null ? "" : contactObject + "";

                    // A found contact is placed in the call as a JSON object literal. With none
                    // the argument is empty, and the page gets undefined.
                    final String js = "if (window.tmts && tmts.readContact) tmts.readContact(" + resultString + ");";
                    ucaPlugin.engine.evaluate(js);

                } catch (JSONException exc) {
                    FileLogger.logException2("ucaPlugin", "readContact() - Exception: ", exc);
                    // still need to let UI thread know that we finished thread work - use empty resolution
                    ucaPlugin.engine.evaluate("if (window.tmts && tmts.readContact) tmts.readContact();");
                }
            }
        }.start();
    }

    /**
     * Without read permission the page gets an empty array straight away.
     */
    @JavascriptInterface
    public void readContacts() {
        if (!hasContactReadPermission()) {
            ucaPlugin.engine.evaluate("if (window.tmts && tmts.readContacts) tmts.readContacts([]);");
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    JSONArray contactArray = new JSONArray();

                    ContentResolver contactResolver = ucaPlugin.this.context.getContentResolver();
                    // Reads every contact in provider order, each with its photo and its
                    // deduplicated numbers and emails. A null cursor gives an empty array.
                    Cursor cursor = contactResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            while (cursor.moveToNext()) {
                                JSONObject contactObject = new JSONObject();
                                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                                contactObject.put("id", id);

                                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                contactObject.put("displayName", name);

                                Uri photoUri = Uri.withAppendedPath(ContentUris.withAppendedId(
                                        ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)),
                                        ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                                Cursor photoCursor = contactResolver.query(photoUri,
                                        new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
                                if (photoCursor != null) {
                                    try {
                                        if (photoCursor.moveToFirst()) {
                                            byte[] data = photoCursor.getBlob(0);
                                            if (data != null) {
                                                String base64Data = Base64.encodeToString(data, Base64.NO_WRAP);
                                                contactObject.put("imageDataUrl", "data:image/jpg;base64," + base64Data);
                                            }
                                        }
                                    } finally {
                                        photoCursor.close();
                                    }
                                }

                                // Numbers are read only when the contact has one; emails are read
                                // for every contact.
                                String hasPhoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                                if (Integer.parseInt(hasPhoneNumber) > 0) {
                                    try (Cursor phoneNumberCursor = contactResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                            new String[]{id}, null)) {
                                        HashSet<String> uniqueNumbers = new HashSet<>();
                                        JSONArray phoneNumbers = new JSONArray();
                                        // data4 is the phone row's normalized number. A null
                                        // normalized value is also a set member, so after the
                                        // first such row, later rows with null are skipped.
                                        while (phoneNumberCursor != null && phoneNumberCursor.moveToNext()) {
                                            // numbers are de-duplicated by their normalized form
                                            String normalizedNumber = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex("data4"));
                                            JSONObject phoneObj = new JSONObject();
                                            if (uniqueNumbers.add(normalizedNumber)) {
                                                String type = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                                phoneObj.put("type", type);
                                                String number = phoneNumberCursor.getString(phoneNumberCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                phoneObj.put("value", number);

                                                phoneNumbers.put(phoneObj);
                                            }
                                        }
                                        contactObject.put("phoneNumbers", phoneNumbers);
                                    }
                                }

                                try (Cursor emailCursor = contactResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null)) {
                                    HashSet<String> uniqueEmails = new HashSet<>();
                                    JSONArray emails = new JSONArray();
                                    while (emailCursor != null && emailCursor.moveToNext()) {
                                        // data1 is the email address column, so duplicates are
                                        // matched on the exact string and case variants both
                                        // appear.
                                        String normalizedEmail = emailCursor.getString(emailCursor.getColumnIndex("data1"));
                                        if (uniqueEmails.add(normalizedEmail)) {
                                            JSONObject emailObj = new JSONObject();

                                            String type = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                                            String value = normalizedEmail;

                                            emailObj.put("type", type);
                                            emailObj.put("value", value);

                                            emails.put(emailObj);
                                        }
                                    }
                                    contactObject.put("emails", emails);
                                }

                                contactArray.put(contactObject);
                            }
                        }
                        cursor.close();

                    }

                    // convert Contact JSON string
                    final String js = "if (window.tmts && tmts.readContacts) tmts.readContacts(" + contactArray + ");";
                    // The array's toString is valid JSON, so it serves directly as the JS array
                    // literal in the call.
                    ucaPlugin.engine.evaluate(js);

                } catch (JSONException exc) {
                    FileLogger.logException2("ucaPlugin", "readContacts() - Exception: ", exc);
                    // still need to let UI thread know that we finished thread work - use empty resolution
                    ucaPlugin.engine.evaluate("if (window.tmts && tmts.readContacts) tmts.readContacts([]);");
                }
            }
        }.start();
    }

    /**
     * Throws JSONException for bad JSON or a missing firstName, lastName or base64Picture. Returns
     * false without write permission or when the batch fails, and true once it applies.
     */
    @JavascriptInterface
    public boolean writeContact(String contactString) throws JSONException {

        if (!hasContactWritePermission()) {
            return false;
        }

        ArrayList operationsList = new ArrayList();

        JSONObject jsonObject = new JSONObject(contactString);
        // rawContactInsertIndex is 0, the raw contact insert. The later rows point at it by back
        // reference, whether through the variable or the literal 0, so they attach to the new raw
        // contact.
        int rawContactInsertIndex = operationsList.size();
        operationsList.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        operationsList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, jsonObject.getString("firstName") + " " + jsonObject.getString("lastName"))
                .build());

        // Add emails
        if (jsonObject.has("emails")) {
            JSONArray emails;
            // Accepts either an array or an object wrapping the array under email. Each element
            // needs an address field.
            if (jsonObject.get("emails") instanceof JSONArray) {
                emails = jsonObject.getJSONArray("emails");
            } else {
                emails = jsonObject.getJSONObject("emails").getJSONArray("email");
            }
            for (int i = 0; i < emails.length(); i++) {
                JSONObject emailObject = emails.getJSONObject(i);
                operationsList.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, emailObject.getString("address"))
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Email.TYPE, "2")
                        .build());
            }
        }

        // add phones
        if (jsonObject.has("phones")) {
            JSONArray phones;
            // The same two shapes as emails, with the array under phone and a number field in each
            // element.
            if (jsonObject.get("phones") instanceof JSONArray) {
                phones = jsonObject.getJSONArray("phones");
            } else {
                phones = jsonObject.getJSONObject("phones").getJSONArray("phone");
            }
            for (int i = 0; i < phones.length(); i++) {
                JSONObject phoneObject = phones.getJSONObject(i);
                operationsList.add(ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneObject.getString("number"))
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, "1")
                        .build());
            }
        }

        // Extract base64 image and convert to byte array to write
        String base64Picture = jsonObject.getString("base64Picture");
        if (base64Picture.length() > 0) {
            // Everything up to the first comma, such as a data URL prefix, is dropped:
            // data:image/png;base64,AAAA decodes AAAA. With no comma, indexOf gives -1 and the
            // whole string is decoded.
            byte photoByteArray[] = Base64.decode(base64Picture.substring(base64Picture.indexOf(',') + 1), Base64.NO_PADDING);
            operationsList.add(ContentProviderOperation
                    .newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactInsertIndex)
                    .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoByteArray)
                    .build());
        }
        try {
            // Every row goes in one applyBatch call on the contacts authority, and a failure is
            // logged and reported as false.
            this.context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationsList);
            return true;
        } catch (RemoteException | OperationApplicationException exc) {
            FileLogger.logException2("ucaPlugin", "writeContact() - Exception: ", exc);
            return false;
        }
    }

    @JavascriptInterface
    public void makeCall(String phoneNumber) {
        // Needs CALL_PHONE. The string becomes the dial intent's data URI as it is; no scheme is
        // added here.
        if (PermissionsManager.hasPermission(this.context, Manifest.permission.CALL_PHONE)) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(phoneNumber));
            this.context.startActivity(intent);
        } else {
            FileLogger.log3(0, "ucaPlugin", "makeCall(): Permission has not been granted to make the phonecall");
        }
    }

    @JavascriptInterface
    public void setStatusBarHexColour(String hexCode) {
        // parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws on anything else,
        // before anything is posted.
        final int newColor = Color.parseColor(hexCode);
        runOnUiThread(() -> ucaPlugin.this.setStatusBarColor(newColor));
    }

    /**
     * Any failure, such as a context that is not an Activity, is ignored.
     */
    private void setStatusBarColor(int newColor) {
        try {
            ((Activity) this.context).getWindow().setStatusBarColor(newColor);
        } catch (Exception exc) {
            // ignore
        }
    }

    protected LocationRequest createLocationRequest() {
        final int MILLISECONDS_PER_SECOND = 1000;
        final int UPDATE_INTERVAL_IN_SECONDS = 30;
        final int FASTEST_UPDATE_INTERVAL_IN_SECONDS = 10;
        // 30 * 1000 = 30000 ms between updates and 10 * 1000 = 10000 ms at the fastest.
        final int UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
        final int FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND *
                FASTEST_UPDATE_INTERVAL_IN_SECONDS;
        LocationRequest.Builder builder = new LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL_IN_MILLISECONDS);
        builder.setMinUpdateIntervalMillis(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        return builder.build();
    }

    ///// Plugin implementation /////
    @Override // Plugin
    public Fragment getView(String location) {
        // This plugin supplies no view, for any location.
        return null;
    }

    /**
     * Synchronized on the class like the static page callbacks, which read the engine.
     */
    private static synchronized void setEngine(PluginHost eng) {
        ucaPlugin.engine = eng;
    }

    @Override
    public void onHeadsetButtonLongClick() {
    }

    @Override
    public void onHeadsetButtonClick() {

    }

    @Override
    public void onHeadsetFocusGained() {
        // The headset focus callbacks only record the state.
        this.headsetFocused = true;
    }

    @Override
    public void onHeadsetFocusLost() {
        this.headsetFocused = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
    }

    /**
     * Only READ_PHONE_STATE is acted on. A grant registers the phone-state listener that Init
     * skipped on API 31+, and permissions and grantResults are read at the same index.
     */
    @Override
    public void permissionsRequestResult(int requestCode, String[] permissions, int[] grantResults) {
        FileLogger.debug("ucaPlugin", "permissionsRequestResult - requestCode = " + requestCode);
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    FileLogger.debug("ucaPlugin", "permissionsRequestResult - READ_PHONE_STATE permission was granted");
                    registerPhoneStateListener();
                } else {
                    FileLogger.error("ucaPlugin", "permissionsRequestResult - READ_PHONE_STATE permission was denied!");
                }
            }
        }
    }

    private void registerPhoneStateListener() {

        // && binds tighter than ||, so this reads: on API 31+ with no callback yet, or below 31
        // with no legacy listener yet. A second call therefore changes nothing.
        if (Build.VERSION.SDK_INT >= 31 && this.telephonyCallbackListener == null ||
                Build.VERSION.SDK_INT < 31 && this.legacyPhoneStateListener == null) {
            FileLogger.debug("ucaPlugin", "registerPhoneStateListener() - now registering PhoneStateListener");
            try {
                TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= 31) {
                    this.telephonyCallbackListener = new TelephonyCallbackListener();
                    // Callbacks run on the context's main executor. Any registration failure is
                    // logged, and the field stays set.
                    telephonyManager.registerTelephonyCallback(this.context.getMainExecutor(), this.telephonyCallbackListener);
                } else {
                    this.legacyPhoneStateListener = new LegacyPhoneStateListener();
                    telephonyManager.listen(this.legacyPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            } catch (Exception exc) {
                FileLogger.logException2("ucaPlugin", "registerPhoneStateListener() - Exception occurred: ", exc);
            }
        }

    }

    /**
     * Releases the proximity wake lock and removes location updates, the audio listener, phone
     * listeners, the headset helper and the receiver. Each field is nulled, so a second call skips
     * what was already removed.
     */
    @Override
    public void onDestroy() {

        stopVibration();
        deactivateProximityMonitoring();

        if (this.fusedLocationClient != null && this.locationCallback != null) {
            this.fusedLocationClient.removeLocationUpdates(this.locationCallback);
            this.locationCallback = null;
        }

        AudioHandler.unregisterAudioStateListener(this);

        if (this.context != null) {

            if (this.legacyPhoneStateListener != null) {
                TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(this.legacyPhoneStateListener, PhoneStateListener.LISTEN_NONE);
                this.legacyPhoneStateListener = null;
            }

            if (Build.VERSION.SDK_INT >= 31 && this.telephonyCallbackListener != null) {
                TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.unregisterTelephonyCallback(this.telephonyCallbackListener);
                this.telephonyCallbackListener = null;
            }

            if (this.headsetHelper != null) {
                headsetHelper.stop();
                this.headsetHelper = null;
            }

            if (this.connectionReceiver != null) {
                this.context.unregisterReceiver(this.connectionReceiver);
                this.connectionReceiver = null;
            }

        } else {
            FileLogger.error("ucaPlugin", "onDestroy() mContext is null!");
        }
    }

    @Override
    public void onPause() {
        FileLogger.debug("ucaPlugin", "onPause()");
        // Pausing ends any resuming window and its watchdog message. The proximity lock is
        // released, but proximityMonitoring stays set so onResume can take it again.
        this.resumed = false;
        this.resuming = false;
        this.handler.removeMessages(MSG_RESET_RESUMING);
        if (proximityMonitoring) {
            deactivateProximityMonitoring();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {

        FileLogger.debug("ucaPlugin", "onRestart()");

        // A restart counts as resuming until onResume arrives, so bringMainActivityToForeground
        // holds off in the meantime.
        this.resuming = true;
        super.onRestart();

        if (this.closeAppTimer != null) {
            cancelAppClosedTimer();
        }
    }

    /**
     * Flags are updated first. The forced-to-foreground callback fires at most
     * once per forced launch, because the flag is cleared before it is sent.
     */
    @Override
    public void onResume() {
        FileLogger.debug("ucaPlugin", "onResume()");

        this.resumed = true;
        this.resuming = false;
        this.handler.removeMessages(MSG_RESET_RESUMING);

        // Takes the proximity lock again if the page still wants monitoring after a pause.
        if (proximityMonitoring) {
            activateProximityMonitoring();
        }

        if (this.forcedToForeground) {
            this.forcedToForeground = false;
            ucaPlugin.engine.evaluate("try { ANDROID_PLUGIN.onForcedToForeground(); } catch(e) { tmts.log(e); }");
        }

    }

    /**
     * Push data is read first. The data is cleared after use so the same intent is
     * not handled again on a later start. The SIP wake-up check runs first; any other URI
     * containing "call" counts as a call push. onStart, onResume and onDestroy call no super: the
     * shell creates this Activity by reflection and never attaches it, so Activity's own lifecycle
     * would throw before the work here is done.
     */
    @Override
    public void onStart() {
        // Check if the mActivity has started due to push intent
        Activity myActivity = (Activity) this.context;
        // The push data is read from the host activity's intent, which the context holds, not from
        // this object's intent.
        Intent sentIntent = myActivity.getIntent();

        if (sentIntent != null) {
            Uri pushUri = sentIntent.getData();

            if (pushUri != null) {
                FileLogger.log3(0, "ucaPlugin", " onStart() push notification uri = " + pushUri);
                String uriData = pushUri.toString();
                // A SIP wake-up stays out of sight: the task goes to the back and the lock screen
                // is not overridden, unlike a call push.
                if (uriData.contains("sip_reg_wake_up_notification")) {
                    this.launchedForSipPush = true;
                    pushWakeUpAtLaunch();

                    // Move the task/mActivity to back without showing any UI
                    myActivity.moveTaskToBack(true);

                    // Clear the push intent
                    sentIntent.setData(null);
                } else if (uriData.contains("call")) {
                    // Any other URI containing "call" wakes the device and shows the wrapper over
                    // the lock screen.
                    this.launchedForCallPush = true;
                    pushWakeUpAtLaunch();

                    overrideLockScreen(true);

                    // Clear the push intent
                    sentIntent.setData(null);
                }
            }

        }

        // Registered on every start and unregistered in onDestroy.
        AudioHandler.registerAudioStateListener(this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Only reached when neither onResume nor onPause removed the message within 4000 ms.
        // Returning false lets the Handler's own handleMessage run as well.
        if (message.what == MSG_RESET_RESUMING) {
            FileLogger.error("ucaPlugin", "handleMessage(MSG_RESET_RESUMING) had to reset the resuming flag! (resuming: " + this.resuming + ")");
            this.resuming = false;
        }
        return false;
    }

    /**
     * The lock is timed at 5 * 60 * 60 * 1000 = 18,000,000 ms, five hours, so it ends even if no
     * release comes. With reference counting off, a repeat acquire only renews it.
     */
    private void activateProximityMonitoring() {
        synchronized (proximityLock) {
            if (proximityWakeLock != null) {
                FileLogger.log3(0, "ucaPlugin", "activateProximityMonitoring()");
                proximityWakeLock.acquire(5 * 60 * 60 * 1000L);
            } else {
                FileLogger.log3(2, "ucaPlugin", "activateProximityMonitoring() - PROXIMITY_SCREEN_OFF_WAKE_LOCK not available");
            }
        }
    }

    private void deactivateProximityMonitoring() {
        synchronized (proximityLock) {
            FileLogger.log3(0, "ucaPlugin", "deactivateProximityMonitoring()");
            if (proximityWakeLock != null) {
                // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until nothing is near
                // the sensor any more.
                proximityWakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            }
        }
    }

    private void cancelAppClosedTimer() {
        FileLogger.log3(0, "ucaPlugin", "Cancelled App closed timer.");
        // Callers check closeAppTimer for null first, as onRestart does.
        this.closeAppTimer.cancel();
        this.closeAppTimer = null;
    }

    @JavascriptInterface
    public void makeNotification(final String notifType, final int notifId, final String title, final String body, final String data) {

        FileLogger.debug("ucaPlugin", "makeNotification(" +
                notifType + ", " + body + ", " + body +
                ") isResumed? " + this.resumed);

        String uri = "";
        String conversationId = null;
        String callId = "";
        boolean isPSPNotification = false;
        boolean isWarning = false;
        boolean allowForeground = false;
        boolean maxPriority = false;
        JSONObject dataJson;
        // data must be a JSON object. Bad JSON is logged and every flag keeps its default, so the
        // notification is then posted only while the wrapper is paused.
        try {
            dataJson = new JSONObject(data);
            if (dataJson.has("isPSP") && dataJson.getBoolean("isPSP")) {
                isPSPNotification = true;
            }
            if (dataJson.has("isWarning") && dataJson.getBoolean("isWarning")) {
                isWarning = true;
            }
            if (dataJson.has("allowForeground") && dataJson.getBoolean("allowForeground")) {
                allowForeground = true;
            }
            if (dataJson.has("maxPriority") && dataJson.getBoolean("maxPriority")) {
                maxPriority = true;
            }
            if (dataJson.has("uri")) {
                uri = dataJson.getString("uri");
            }
            if (dataJson.has("conversationId")) {
                conversationId = dataJson.getString("conversationId");
            }
            if (dataJson.has("pspCallId")) {
                callId = dataJson.getString("pspCallId");
            }
        } catch (JSONException exc) {
            FileLogger.logError("ucaPlugin", "makeNotification() error:", exc);
            dataJson = new JSONObject();
        }

        // Unless data marks a warning or allows foreground display, a notification is posted only
        // while the wrapper is paused. The cast requires the context to be the wrapper activity.
        if (!isWarning && !allowForeground && !((wrapper) this.context).paused) {
            return;
        }

        String contentTitle = title == null ? "" : title;
        String contentText = body == null ? "" : body;

        // The default channel. maxPriority chooses high_importance only for types that are neither
        // PSP incoming nor chat.
        String channelId = "primary";

        // Only an incoming PSP call uses the call channel
        if ("incoming".equals(notifType) && isPSPNotification) {
            channelId = "com.ucang.prisavik:NOTIF_CHANNEL_CALL";
        } else if ("chat".equals(notifType) ||
                "CloudLinkChat".equals(notifType) ||
                "CloudLinkStream".equals(notifType) ||
                "chat-single".equals(notifType) ||
                "CLChat-single".equals(notifType)) {
            channelId = "com.prisavik.ucang.messages_channel_1";
        } else {
            if (maxPriority) {
                channelId = "high_importance";
            }
        }

        // Auto-cancel removes the notification when it is tapped, and the accent colour comes from
        // resources.
        Notification.Builder notificationBuilder = new Notification.Builder(this.context, channelId)
                .setAutoCancel(true)
                .setColor(this.context.getResources().getColor(R.color.micollab_notification_bg_color, null));

        // The ticker joins title and text: title Meeting with text Starts now gives Meeting:
        // Starts now. Either part alone is used as it is, and with neither, no ticker is set.
        if (!contentTitle.isEmpty()) {
            notificationBuilder.setContentTitle(contentTitle);
            if (!contentText.isEmpty()) {
                notificationBuilder.setTicker(contentTitle + ": " + contentText);
            } else {
                notificationBuilder.setTicker(contentTitle);
            }
        } else if (!contentText.isEmpty()) {
            notificationBuilder.setTicker(contentText);
        }

        if (!contentText.isEmpty()) {
            notificationBuilder.setContentText(contentText);

            // If the message text is too long, include a BigTextStyle
            if (contentText.length() > 28) {
                // Too long means more than 28 characters; the collapsed view still shows
                // contentText.
                Notification.BigTextStyle style = new Notification.BigTextStyle();
                style.bigText(contentText);
                notificationBuilder.setStyle(style);
            }
        }

        if (isWarning) {
            notificationBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
        } else {
            notificationBuilder.setSmallIcon(R.drawable.notification_icon);
        }

        // A PSP notification of any type also wakes the screen for 20 s through pspAlert.
        if (isPSPNotification) {
            pspAlert();
        }

        notificationBuilder.setShowWhen(true);

        // Create intent to launch first screen when user touches notification
        try {
            Intent intent;
            // Without a uri, the intent reopens this activity class with data
            // "com.prisavik.<notifType>?convId=<conversationId>", for example
            // "com.prisavik.chat?convId=42".
            if (uri == null || uri.isEmpty()) {
                intent = new Intent(this.context, this.context.getClass())
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse("com.prisavik." + notifType + "?convId=" + (conversationId == null ? notifId : conversationId)));
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            }
            // notifId is the request code, so each id keeps its own PendingIntent, and
            // FLAG_UPDATE_CURRENT replaces the data of an earlier one with the same id.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, notifId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

            // PSP Actions
            if (isPSPNotification && "incoming".equals(notifType)) {
                // Answer and decline actions are added only when the data carried a pspCallId.
                if (!callId.isEmpty()) {
                    // Both intents go to PspService with the call id. Fixed request codes 2 and 3
                    // keep the answer and decline PendingIntents apart, and a later incoming call
                    // updates the same pair.
                    Intent acceptCallIntent = new Intent(this.context, PspService.class)
                            .setAction("com.ucang.prisavik:ACTION_CALL_ANSWER")
                            .putExtra("com.ucang.prisavik:EXTRA_CALL_ID", callId);

                    Intent declineCallIntent = new Intent(this.context, PspService.class)
                            .setAction("com.ucang.prisavik:ACTION_CALL_DECLINE")
                            .putExtra("com.ucang.prisavik:EXTRA_CALL_ID", callId);

                    // API 33+ uses the system call style with a Person. The caller shown is the
                    // body text, or the title when the body is empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        String caller = contentText.isEmpty() ? contentTitle : contentText;
                        Person participant = new Person.Builder().setName(caller).setImportant(true).build();
                        Notification.CallStyle callStyle = Notification.CallStyle.forIncomingCall(participant,
                                PendingIntent.getService(this.context, 3, declineCallIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT),
                                PendingIntent.getService(this.context, 2, acceptCallIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                                .setDeclineButtonColorHint(this.context.getResources().getColor(R.color.notification_action_dismiss, null))
                                .setAnswerButtonColorHint(this.context.getResources().getColor(R.color.notification_action_accept, null));
                        notificationBuilder.setStyle(callStyle);
                    } else {
                        // Older versions get two plain actions with coloured labels instead of the
                        // call style.
                        notificationBuilder.addAction(new Notification.Action.Builder(
                                R.drawable.accept_call_btn_plain, com.prisavik.pspplugin.CallManager.getColoredString(this.context, R.string.accept, R.color.notification_action_accept),
                                PendingIntent.getService(this.context, 2, acceptCallIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());

                        notificationBuilder.addAction(new Notification.Action.Builder(
                                R.drawable.decline_call_btn_plain, com.prisavik.pspplugin.CallManager.getColoredString(this.context, R.string.decline, R.color.notification_action_dismiss),
                                PendingIntent.getService(this.context, 3, declineCallIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
                    }
                } else {
                    FileLogger.error("ucaPlugin", "makeNotification() missing pspCallId!");
                }

                // The full-screen intent reuses the tap intent, so it opens the same target. It is
                // set even when pspCallId is missing.
                notificationBuilder.setCategory(Notification.CATEGORY_CALL);
                notificationBuilder.setFullScreenIntent(pendingIntent, true);
            }
        } catch (Exception exc) {
            FileLogger.logException2("ucaPlugin", "makeNotification() - Exception: ", exc);
        }

        try {
            // notifType as the tag plus notifId identify the notification, matching
            // clearNotification(tag, id), and a later call with the same pair replaces it.
            this.notificationManager.notify(notifType, notifId, notificationBuilder.build());
        } catch (Exception exc) {
            FileLogger.logException2("ucaPlugin", "Issuing notification - Exception: ", exc);
        }

    }

}
