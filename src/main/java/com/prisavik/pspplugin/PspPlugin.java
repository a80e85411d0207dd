/*
 * Bridges a JavaScript app running in a host WebView with the PSP engine, and also keeps Android
 * services and alarms running for it. JavaScript calls to start or stop the engine or send a
 * message are posted to a Handler, and handleMessage runs them on the Handler's thread through
 * CallManager. Engine output comes back through newMessageReceived, onMessageReceived, sendStarted
 * and sendStopped. Each is logged, with configuration payloads masked, and then passed to the page
 * as a PSP_PLUGIN.callback script. Init must run before most methods, because they use the context
 * it stores; onDestroy stops the engine and services and then clears context, callback and the
 * static instance.
 */
package com.prisavik.pspplugin;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.prisavik.portablesoftphonepackage.calls.NativeCallManager;
import com.prisavik.portablesoftphonepackage.engine.NativeInitializer;
import com.prisavik.portablesoftphonepackage.media.video.VideoEngineHandler;
import com.prisavik.portablesoftphonepackage.mes.IMessageIds;
import com.prisavik.portablesoftphonepackage.util.ITraceOutputHandler;
import com.toumetis.plugin.Plugin;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import viewplugins.PluginHost;
import app.cloudlink.push.FileLogger;
import power.WakeLockHelper;

/** Plugin that connects the JavaScript app with the PSP engine. */
public class PspPlugin implements Plugin,
                                  Plugin.LifecycleListener,
                                  Plugin.ConfigurationListener,
                                  NativeInitializer.PspMessageListener,
                                  CallManager.EngineListener,
                                  Handler.Callback,
                                  View.OnClickListener,
                                  ITraceOutputHandler,
                                  Plugin.PermissionsListener {

    /**
     * Creates an instance lazily if none exists; Init replaces the static instance with the
     * host-initialized object, and onDestroy clears it.
     */
    @JavascriptInterface
    public static PspPlugin getInstance() {
        if (instance == null) {
            instance = new PspPlugin();
        }
        return instance;
    }

    /**
     * Reports whether the static instance is set, which it is between Init or getInstance and
     * onDestroy.
     */
    static boolean hasInstance(){
        return instance != null;
    }

    static boolean isPushFeatureEnabled() { return pushFeatureEnabled; }

    /**
     * Builds the path of the psplogs folder under the app's files directory, for example filesDir
     * + "/psplogs"; a null context gives an empty string instead of throwing.
     */
    public static String getPspLogFileDirPath(Context context){
        return context != null ? context.getFilesDir().getAbsolutePath() + File.separator + LOG_FILE_DIR_NAME : "";
    }

    // Commands to Handler
    private final int sendWhat = 3;
    /**
     * These what codes tag the messages that startEngine, stopEngine and sendMessage post, and
     * handleMessage switches on them to pick the action.
     */
    private final int startWhat = 1;
    private final int stopWhat = 2;

    private Context     context;
    /**
     * Fragment handed to the host by getView and cropped by setSelfVideo; Init creates a new one
     * on every call.
     */
    private VideoFragment view;
    /**
     * Host used to run JavaScript; sendEvent and evaluateJs drop events while it is null, as it is
     * after onDestroy.
     */
    private PluginHost  callback;

    /**
     * Uses the callback constructor, so messages are handled by this object's handleMessage on the
     * looper of the thread that constructed the plugin.
     */
    private final Handler handler = new Handler(this);
    private WakeLockHelper keepAlive = null;
    /**
     * Holds the one pending wakeup alarm, so it can be cancelled before rescheduling and in
     * onDestroy.
     */
    private PendingIntent wakeupIntent;

    /**
     * Per-instance guard, so the wake lock, service start, crash log folder and video engine are
     * set up once per object even if Init runs again.
     */
    private boolean initialized = false;

    private static PspPlugin instance;
    private static boolean pushFeatureEnabled;

    @Override
    public void Init(Context context, PluginHost callback) {
        // Context, callback, instance and view are refreshed on every Init, while the block below
        // runs only the first time.
        this.context    = context;
        this.callback   = callback;
        instance = this;

        view    = new VideoFragment(this, this);

        if (!initialized) {

            FileLogger.log3(0, TAG, "Init()");

            // init the keep alive object so we don't go to sleep
            keepAlive = new WakeLockHelper(context, PowerManager.PARTIAL_WAKE_LOCK, "PspPlugin");
            // Marks the plugin active in CallManager before the foreground service starts.
            CallManager.getInstance().setPluginActive(true);

            // start the foreground service
            Intent intent = new Intent(context, PspService.class);
            intent.setAction("com.ucang.prisavik:ACTION_START_FOREGROUND");
            // The extra tells PspService that this start comes from Init; startForegroundService
            // in this class omits it.
            intent.putExtra("com.ucang.prisavik:EXTRA_ACTIVITY_START", true);
            try {
                // A failure here is only logged, so Init goes on to mark itself initialized and
                // start the video engine.
                context.startForegroundService(intent);
            } catch (Exception e) {
                FileLogger.logError(TAG, "Init() failed to start PspService:", e);
            }

            initialized = true;

            // ensures the crashlogs directory exists
            File dir = new File(context.getFilesDir().getAbsolutePath() + File.separator + "crashlogs");
            if (!dir.exists()) {
                dir.mkdirs();
            }

            VideoEngineHandler.initVideoEngine(context);
        }

        // Battery level is logged on every Init, including repeated ones.
        logBatteryLevel();
    }

    @Override
    @JavascriptInterface
    public void onStart() {

    }

    @Override
    @JavascriptInterface
    public void onRestart() {

    }

    @Override
    @JavascriptInterface
    public void onResume() {

    }

    @Override
    @JavascriptInterface
    public void onPause() {

    }

    @Override
    @JavascriptInterface
    public void onStop() {

    }

    @Override
    @JavascriptInterface
    public void onDestroy() {
        FileLogger.info(TAG, "onDestroy()");
        // Callback is cleared first, so any events produced while the engine stops are not
        // forwarded to the page.
        callback = null;
        // The engine is stopped with false, unlike doStopEngine, which passes true.
        CallManager.getInstance().stopEngine(context, false);

        try{
            // Alarm cancel and wake lock release share one try, so a failure in either is silently
            // ignored and teardown goes on.
            AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            if(wakeupIntent != null){
                am.cancel(wakeupIntent);
                wakeupIntent = null;
            }
            keepAlive.release();
        } catch (Exception e) { /* ignore */ }

        try {
            // Asks the service to leave the foreground first, then stops it outright below.
            stopForegroundService();
        } catch (Exception e) {
            FileLogger.logError(TAG, "onDestroy() - Exception when executing stopForegroundService(): ", e);
        }

        try {
            Intent intent = new Intent(context, PspService.class);
            context.stopService(intent);
        } catch (Exception e) {
            FileLogger.logError(TAG, "onDestroy() - Exception when trying to stop PspService: ", e);
        }
        // Context is cleared only after every step that needs it, and after this, methods that use
        // the context cannot run as before.
        context = null;
        instance = null;
        FileLogger.info(TAG, "onDestroy() finished");
    }

    @Override
    public void requestRestart(boolean allowRestart){
        // With a live callback and permission, the page is asked to restart itself; otherwise the
        // whole process exits with status 0.
        if(callback != null && allowRestart){
            String restartString = "if (window.tmts) tmts.app.restartProcess();";
            callback.evaluate(restartString);
        }else{
            Log.e(TAG, "requestRestart("+allowRestart+") can't restart! Nuking the Process");
            System.exit(0);
        }
    }

    @Override
    @JavascriptInterface
    public void onConfigurationChanged(Configuration configuration) {

    }

    @JavascriptInterface
    public boolean isReady() {
        // Ready only when both the pipe writer and the pipe reader report running.
        return PipeWriter.getInstance().isRunning() && PipeReader.getInstance().isReaderRunning();
    }

    private void handleStartEngine(int flags){

        // If the engine already runs, the page gets an immediate started event flagged as a fast
        // start, and the listener is attached to receive later updates.
        if(CallManager.getInstance().isEngineRunning()){
            sendStarted(true);

            CallManager.getInstance().setEngineListener(this);
        } else {

            // The listener is attached before startEngine, so started or message callbacks raised
            // during start-up reach this plugin.
            CallManager.getInstance().setEngineListener(this);

            CallManager.getInstance().startEngine(context, flags);
        }
    }


    @JavascriptInterface
    public void startEngine(int flags) {
        // the engine is started/stopped by posting a command to the handler
        Message msg = handler.obtainMessage(startWhat, flags,0);
        // Returns at once; handleStartEngine runs later on the Handler's thread with flags in
        // arg1.
        msg.sendToTarget();
    }

    @JavascriptInterface
    public void doStopEngine(String resetData, String stopOptions) {
        // A stop request for an engine that is not running is answered at once with a stopped
        // event, so the page never waits.
        if(!CallManager.getInstance().isEngineRunning()){
            sendStopped();
        } else {
            CallManager.getInstance().stopEngine(context, true);
        }
    }

    @JavascriptInterface
    public void stopEngine(String resetData, String stopOptions) {
        String[] data = new String[]{resetData,stopOptions};
        // Both strings travel in msg.obj as a two-element array that handleMessage unpacks in the
        // same order.
        Message msg = handler.obtainMessage(stopWhat, data);
        msg.sendToTarget();
    }

    @JavascriptInterface
    public void sendMessage(String message) {
        // The raw JSON string is queued unchanged and forwarded by handleMessage.
        Message msg = handler.obtainMessage(sendWhat, message);
        msg.sendToTarget();
    }

    @Override
    @JavascriptInterface
    public void onClick(View v) {
        // A click on the view is reported to the page as event code 7 with no message body.
        sendEvent(7, null);
    }

    @JavascriptInterface
    public void startForegroundService() {
        Intent intent = new Intent(context, PspService.class);
        // Unlike Init, no activity-start extra is added, so the service can tell the two starts
        // apart.
        intent.setAction("com.ucang.prisavik:ACTION_START_FOREGROUND");
        try {
            context.startForegroundService(intent);
        } catch (Exception e) {
            FileLogger.logError(TAG, "startForegroundService() failed to start PspService:", e);
        }
    }

    @JavascriptInterface
    public void stopForegroundService() {
        Intent intent = new Intent(context, PspService.class);
        intent.setAction("com.ucang.prisavik:ACTION_STOP_FOREGROUND");
        // Uses startService with the stop action rather than stopService, so the service handles
        // leaving the foreground itself.
        context.startService(intent);
    }

    @JavascriptInterface
    public void setEarlyHoldOnGsm(boolean flag) {
        CallManager.getInstance().setEarlyHoldOnGsm(context, flag);
    }

    @JavascriptInterface
    public void setPushFeature(boolean flag){
        FileLogger.log3(2, TAG, "PSP_PLUGIN setPushFeature("+flag+")");
        // Stored statically so isPushFeatureEnabled reports it even without an instance, then
        // passed on to CallManager.
        pushFeatureEnabled = flag;
        CallManager.getInstance().setPushFeature(context, flag);
    }

    @JavascriptInterface
    public void setUseDeviceRingtone(boolean flag){
        CallManager.getInstance().setUseDeviceRingtone(context, flag);
    }

    @Override
    public void permissionsRequestResult(int requestCode, String[] permissions, int[] grantResults){
        FileLogger.debug(TAG, "permissionsRequestResult - requestCode = "+requestCode);
        CallManager.getInstance().onPermissionsResult(context, requestCode, permissions, grantResults);
    }

    @Override
    @JavascriptInterface
    public Fragment getView(String id) {
        // The id is ignored; the same VideoFragment is returned for any id.
        return view;
    }

    @Override
    public Context getContext() { return context; }

    @JavascriptInterface
    public void setSelfVideo(double left, double top, double right, double bottom) {
        // JavaScript passes left, top, right, bottom, but setCropInsets takes top, right, bottom,
        // left, so the arguments are reordered here.
        view.setCropInsets(top, right, bottom, left);
    }

    @JavascriptInterface
    public boolean canMakeNativeEmergencyCalls(){
        if(context != null){
            // Without READ_PHONE_STATE, or without a context, the answer defaults to true rather
            // than asking NativeCallManager.
            if(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED){
                FileLogger.error(TAG, "canMakeNativeEmergencyCalls() missing permission! defaulting to true.");
                return true;
            } else {
                return NativeCallManager.canMakeNativeEmergencyCalls(context);
            }
        } else {
            FileLogger.error(TAG, "canMakeNativeEmergencyCalls() context is null! defaulting to true.");
            return true;
        }
    }

    @JavascriptInterface
    public void schedulePspDisconnect(int shouldReg) {
        // shouldReg is passed unchanged to CallManager together with the stored context.
        CallManager.getInstance().schedulePspDisconnect(context, shouldReg);
    }

    @Override
    @JavascriptInterface
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case startWhat:     // Start Engine
                handleStartEngine(msg.arg1);
                break;
            case stopWhat:
                // Cast matches the two-element array built in stopEngine: index 0 is resetData,
                // index 1 is stopOptions.
                String[] data = (String[]) msg.obj;
                doStopEngine(data[0], data[1]);
                break;
            case sendWhat:
                String jsonMessage = (String) msg.obj;
                // outgoing messages with messageId 1000 or 1001 are logged as **config** instead of their properties
                Log.d(TAG, "<<<<<< "+ ((jsonMessage.startsWith("{\"messageId\":100") && (jsonMessage.charAt(16) == '0' || jsonMessage.charAt(16) == '1')) ? jsonMessage.substring(0,18) + "**config**" : jsonMessage));
                CallManager.getInstance().sendMessage(jsonMessage);
                break;

            default:
                // Unknown what codes return false, so the Handler treats the message as not
                // handled.
                return false;
        }
        return true;
    }

    @Override
    @JavascriptInterface
    public void log(int level, byte[] tag, byte[] message) {

        // Maps Android priorities to FileLogger levels: VERBOSE (2) gives 1, DEBUG (3) gives 0,
        // INFO (4), WARN (5) and ERROR (6) give 2, 3 and 4, and any other value stays 0.
        int newLevel = 0;
        switch (level) {
            case Log.VERBOSE:
                newLevel = 1;
                break;
            case Log.DEBUG:
                newLevel = 0;
                break;
            case Log.INFO:
            case Log.WARN:
            case Log.ERROR:
                newLevel = level - 2;
                break;
        }

        try {
            // Bytes are decoded with the platform default charset; any failure is logged instead
            // of being thrown back to the trace source.
            String fileTag = new String(tag);
            String line = new String(message);
            FileLogger.log2(newLevel, fileTag, line, false);
        } catch (Exception e) {
            FileLogger.logException2(TAG, "log(): Exception when processing trace handler input: ", e);
        }
    }

    @Override
    @JavascriptInterface
    public void newMessageReceived(JSONObject jsonMessage) {
        // Takes the partial wake lock created in Init with 5000, keeping the device awake while
        // the message is logged and forwarded.
        keepAlive.acquire(5000);
        int messageId = 0;

        try {
            // A missing or non-numeric messageId leaves it at 0, so the message falls through to
            // the plain logging branch.
            messageId = jsonMessage.getInt("messageId");
        } catch (JSONException e) {

            Log.e(TAG, "newMessageReceived() exception:", e);

        }

        String properties = jsonMessage.toString();

        // don't report the configuration and don't report config download if more than 420 characters
        if(messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvConfigRedirectServerReceived.numericValue()){
            Log.d(TAG, ">>>>>> {\"messageId\":1003,\"properties\":\"**config**\"}");
        } else if(messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvConfigRedirectServerFailed.numericValue()) {
            // Each run of 32 lowercase hex characters is replaced by a placeholder before logging.
            Log.d(TAG, ">>>>>> " + properties.replaceAll("[a-f0-9]{32}", "[secret configToken]"));
        } else if (messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvConfigDirectoryDownload.numericValue() && properties.length() > 420){
            Log.d(TAG, ">>>>>> {\"messageId\":"+messageId+",\"properties\":\"**manyProperties**\"}");
        } else {
            Log.d(TAG, ">>>>>> " + properties);

            int numSeconds = 0;

            // Only lost or failed registrations are checked for a retry-after value. For example,
            // "30" schedules a wakeup 30 seconds out, while an empty string, zero or a negative
            // number schedules nothing.
            if(messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvRegistrationRegLost.numericValue()
                || messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvRegistrationRegFailed.numericValue()) {
                try {

                    JSONObject msgObject = jsonMessage.getJSONObject("properties");
                    // retry after (registration failed)
                    if (msgObject.has(IMessageIds.PropertyId.ePropertySipFailedRetryAfter.stringValue())) {
                        String retryStr = msgObject.getString(IMessageIds.PropertyId.ePropertySipFailedRetryAfter.stringValue());
                        if(!retryStr.isEmpty()){
                            numSeconds = Integer.parseInt(retryStr);
                            // if the retry is specified, schedule a wakeup
                            if(numSeconds > 0) {
                                scheduleWakeup2(numSeconds);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A parse error is only logged, and the message is still forwarded below.
                    Log.e(TAG, "newMessageReceived(" +messageId +") exception:", e);
                }
            }
        }
        // Every message is forwarded as event code 3, whatever branch was used for logging.
        sendEvent(3, properties);
    }

    @Override
    public void onMessageReceived(int messageId, String properties)
    {
        keepAlive.acquire(5000);
        // Without properties, the event carries only the messageId, for example
        // {"type":"psp","code":3,"msg":{"messageId":5}}.
        if(properties == null || properties.isEmpty()) {
            Log.d(TAG, "2>>>>>> {\"messageId\":"+messageId+"}");
            evaluateJs("{\"type\":\"psp\",\"code\":3,\"msg\":{\"messageId\":" + messageId + "}}");
        } else {
            if(messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvConfigRedirectServerReceived.numericValue()){
                Log.d(TAG, "2>>>>>> {\"messageId\":1003,\"properties\":\"**config**\"}");
            } else if(messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvConfigRedirectServerFailed.numericValue()) {
                Log.d(TAG, "2>>>>>> {\"messageId\":1004,\"properties\":"+ properties.replaceAll("[a-f0-9]{32}", "[secret configToken]") +"}" );
            } else if (messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvConfigDirectoryDownload.numericValue() && properties.length() > 400){
                Log.d(TAG, "2>>>>>> {\"messageId\":"+messageId+",\"properties\":\"**manyProperties**\"}");
            } else {

                Log.d(TAG, "2>>>>>> {\"messageId\":" + messageId + ",\"properties\":" + properties + "}" );

                int numSeconds = 0;
                if(messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvRegistrationRegLost.numericValue()
                        || messageId == IMessageIds.MessageIdBottomUp.eMessageIdEvRegistrationRegFailed.numericValue()) {

                    try {
                        // Properties arrive as a string here, so they are parsed, where
                        // newMessageReceived reads them from the object it is given.
                        JSONObject msgObject = new JSONObject(properties);
                        // retry after (registration failed)
                        if(msgObject.has(IMessageIds.PropertyId.ePropertySipFailedRetryAfter.stringValue())){

                            String retryStr = msgObject.getString(IMessageIds.PropertyId.ePropertySipFailedRetryAfter.stringValue());

                            if(!retryStr.isEmpty()) {
                                numSeconds = Integer.parseInt(retryStr);
                                // if the retry is specified, schedule a wakeup
                                if(numSeconds > 0) {
                                    scheduleWakeup2(numSeconds);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onMessageReceived(" +messageId +") exception:", e);
                    }
                }
            }
            // Properties are spliced into the script as raw JSON text, so they must already be a
            // valid JSON value.
            evaluateJs("{\"type\":\"psp\",\"code\":3,\"msg\":{\"messageId\":" + messageId + ",\"properties\":" + properties + "}}");
        }
    }

    private void scheduleWakeup2(int delaySeconds){

        FileLogger.log3(0, TAG, "scheduleWakeup("+delaySeconds+")");

        try {
            // A wakeup is scheduled for any positive delay, converted from seconds to the
            // milliseconds that elapsedRealtime() counts.
            if (context != null && delaySeconds > 0) {
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent intent = new Intent(context, PspService.class);
                intent.setAction("com.ucang.prisavik:ACTION_WAKEUP");
                intent.putExtra("com.ucang.prisavik:EXTRA_DELAY", delaySeconds);

                if (wakeupIntent != null) {
                    try {
                        // Any earlier alarm is cancelled first, so at most one wakeup stays
                        // pending through this field.
                        am.cancel(wakeupIntent);
                    } catch (Exception e) {
                        // ignored
                    }
                }

                wakeupIntent = PendingIntent.getService(context, 90126, intent, PendingIntent.FLAG_IMMUTABLE);

                // ELAPSED_REALTIME_WAKEUP with setAndAllowWhileIdle lets the alarm wake the device
                // even while it is idle.
                am.setAndAllowWhileIdle( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+ delaySeconds * 1000L, wakeupIntent);
            }
        }catch (Exception e){
            FileLogger.logException2(TAG, "scheduleWakeup() error:", e);
        }
    }

    @Override
    public void sendStarted(boolean isCheckEngishPath){
        // The started event tells the page whether the connection service is in use and whether
        // this was the already-running fast path, which passes true from handleStartEngine.
        sendEvent(1, "{\"connectionService\":" + (NativeCallManager.isUsingConnectionService() ? "true" : "false") + ",\"isFastStart\":" + (isCheckEngishPath ? "true" : "false") + "}");
    }

    @Override
    public void sendStopped(){
        sendEvent(2, null);

        // stop listening for engine updates
        CallManager.getInstance().setEngineListener(null);
    }

    private void logBatteryLevel(){
        BatteryManager bm = (BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY returns the remaining charge as a whole percentage.
        int batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        FileLogger.log3(2, TAG, "BatteryLevel("+batLevel+"%)");
    }

    protected void sendEvent(int code, String msg) {
        if (callback != null) {
            // For code 2 with no message, this builds {"type":"psp", "code":2}; a message is
            // appended as raw JSON after "msg":.
            String result = "{\"type\":\"psp\", \"code\":" + code;
            if(msg != null){
                result += ", \"msg\":" + msg;
            }
            result += "}";
            evaluateJs(result);
        }
    }

    private void evaluateJs(final String msg) {
        if (callback != null) {
            // Wraps the event in a try so a failing page callback is logged on the page side
            // instead of being thrown.
            String result = "try {PSP_PLUGIN.callback(" + msg + ");} catch(e) {tmts.log(e);}";
            callback.evaluate(result);
        }
    }

    private static final String TAG = "PspManager::PSPPlugin";

    private static final String LOG_FILE_DIR_NAME = "psplogs";
}
