package com.prisavik.pspplugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.prisavik.portablesoftphonepackage.calls.NativeCallManager;
import com.prisavik.portablesoftphonepackage.engine.NativeInitializer;
import com.prisavik.portablesoftphonepackage.mes.IMessageIds.MessageIdBottomUp;
import com.prisavik.portablesoftphonepackage.mes.IMessageIds.MessageIdTopDown;
import com.prisavik.portablesoftphonepackage.mes.IMessageIds.PropertyId;
import com.prisavik.portablesoftphonepackage.util.ITraceOutputHandler;
import com.prisavik.portablesoftphonepackage.util.LogHandler;
import com.prisavik.ucang.wrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

import app.cloudlink.push.FileLogger;
import power.WakeLockHelper;

/**
 * Runs the softphone engine for the plug-in, the service and the push worker: starts and stops it,
 * sends it the page's messages and the call commands, and passes its messages to the engine
 * listener while following the registration state they report. A message whose properties name
 * the engine's pipes (PipePathUp, PipePathDown) opens them: from then on the engine's messages
 * come through PipeReader and the page's go through PipeWriter.
 */
public class CallManager implements NativeInitializer.PspMessageListener, PipeReader.MessageListener,
        PipeWriter.WriterListener {

    /** The plug-in side of the engine. */
    public interface EngineListener extends PipeReader.MessageListener, NativeInitializer.PspMessageListener {
        void sendStarted(boolean isFastStart);

        void sendStopped();

        void requestRestart(boolean allowRestart);

        Context getContext();
    }

    private static final String TAG = "PspManager::CallManager";
    private static final String PREFS = "psp";
    private static CallManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private EngineListener listener;
    private boolean pluginActive;
    private volatile boolean engineRunning;
    private volatile boolean registered;
    private boolean registerPending;
    private Bundle pushBundle;
    private WakeLockHelper wakeLock;
    /** Set by register(): the registration's outcome tells PspService that the push work is finished. */
    private Context finishContext;
    private String pipeUp;

    public static synchronized CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    /** Colours a string resource, for notification action titles. */
    public static CharSequence getColoredString(Context context, int stringRes, int colorRes) {
        SpannableString text = new SpannableString(context.getString(stringRes));
        text.setSpan(new ForegroundColorSpan(context.getColor(colorRes)), 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public void setPluginActive(boolean active) {
        pluginActive = active;
    }

    public boolean isEngineRunning() {
        return engineRunning;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setEngineListener(EngineListener engineListener) {
        listener = engineListener;
    }

    /**
     * Starts the engine with its state file in the app's files; the listener hears sendStarted, or
     * sendStopped when the engine can't start.
     */
    public void startEngine(Context context, int flags) {
        FileLogger.info(TAG, "startEngine(" + flags + ")");
        boolean started = false;
        try {
            // NativeInitializer loads the engine library, which LogHandler's natives are in.
            NativeInitializer.setListener(this);
            LogHandler.initialize(PspPlugin.getPspLogFileDirPath(context));
            LogHandler.setTraceOutputHandler(listener instanceof ITraceOutputHandler ? (ITraceOutputHandler) listener : null);
            started = NativeInitializer.initialize(context.getFilesDir() + "/psp.state", "ucang", Build.VERSION.RELEASE);
        } catch (LinkageError e) {
            FileLogger.logError(TAG, "startEngine() engine not available", e);
        }
        engineRunning = started;
        if (started) {
            NativeCallManager.getInstance(context);
        }
        EngineListener l = listener;
        if (l != null) {
            if (started) {
                l.sendStarted(false);
            } else {
                l.sendStopped();
            }
        }
        if (started && registerPending) {
            register(context);
        }
    }

    /** @param notify whether the listener hears sendStopped */
    public void stopEngine(Context context, boolean notify) {
        FileLogger.info(TAG, "stopEngine(" + notify + ")");
        if (engineRunning) {
            engineRunning = false;
            registered = false;
            try {
                NativeInitializer.destroy("ucang", Build.MODEL);
                LogHandler.finish();
            } catch (LinkageError e) {
                FileLogger.logError(TAG, "stopEngine()", e);
            }
            NativeInitializer.setListener(null);
            if (context != null) {
                NativeCallManager.release(context);
            }
            PipeReader.getInstance().closeReader2(pipeUp);
            PipeWriter.getInstance().stop();
        }
        EngineListener l = listener;
        if (notify && l != null) {
            l.sendStopped();
        }
    }

    /** Sends a page message, a JSON object with its messageId, to the engine. */
    public void sendMessage(String json) {
        if (PipeWriter.getInstance().isRunning()) {
            PipeWriter.getInstance().sendMessage2(json);
            return;
        }
        try {
            int messageId = new JSONObject(json).getInt("messageId");
            if (!engineRunning || !NativeInitializer.sendJsonMessage(messageId, json)) {
                FileLogger.warn(TAG, "sendMessage(" + messageId + ") not delivered");
            }
        } catch (JSONException e) {
            FileLogger.logError(TAG, "sendMessage() bad message", e);
        }
    }

    public void setEarlyHoldOnGsm(Context context, boolean flag) {
        NativeCallManager.getInstance(context).configure(
                Collections.<String, Object>singletonMap(NativeCallManager.PROPERTY_KEY_EARLY_HOLD, flag));
    }

    public void setPushFeature(Context context, boolean flag) {
        prefs(context).edit().putBoolean("pushFeature", flag).apply();
    }

    public void setUseDeviceRingtone(Context context, boolean flag) {
        prefs(context).edit().putBoolean("useDeviceRingtone", flag).apply();
    }

    public void onPermissionsResult(Context context, int requestCode, String[] permissions, int[] grantResults) {
        NativeCallManager.permissionsRequestResult(context, requestCode, permissions, grantResults);
    }

    /** @param shouldReg nonzero registers again once disconnected */
    public void schedulePspDisconnect(Context context, int shouldReg) {
        handler.post(() -> {
            forceDisconnect(false);
            if (shouldReg != 0) {
                register(context);
            }
        });
    }

    /** Only while the app is in front, or before Android 12, may a foreground service be started. */
    public boolean canUseForegroundService(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !isAppInBackground();
    }

    /** Registers with the engine, with the last push's data; waits for the engine if it isn't running. */
    public void register(Context context) {
        finishContext = context.getApplicationContext();
        if (!engineRunning) {
            registerPending = true;
            FileLogger.info(TAG, "register() waits for the engine");
            return;
        }
        registerPending = false;
        JSONObject properties = new JSONObject();
        try {
            if (pushBundle != null) {
                JSONObject push = new JSONObject();
                for (String key : pushBundle.keySet()) {
                    push.put(key, pushBundle.getString(key));
                }
                properties.put("push", push);
                pushBundle = null;
            }
        } catch (JSONException e) {
            FileLogger.logError(TAG, "register()", e);
        }
        send(MessageIdTopDown.eMessageIdRegistrationRegister, properties);
    }

    public void onActivityStarted(Context context) {
        if (pluginActive && registerPending) {
            register(context);
        }
    }

    public boolean isAppInBackground() {
        wrapper shell = wrapper.getInstance();
        return shell == null || shell.paused;
    }

    /** Keeps the data of a call push for the next registration. */
    public void handlePushBundle(Bundle bundle) {
        pushBundle = bundle;
    }

    /** Keeps the CPU awake for ms and pings the engine. */
    public void wakeUp(Context context, int ms) {
        synchronized (this) {
            if (wakeLock == null) {
                wakeLock = new WakeLockHelper(context, PowerManager.PARTIAL_WAKE_LOCK, "CallManager");
            }
        }
        wakeLock.acquire(ms);
        if (engineRunning) {
            send(MessageIdTopDown.eMessageIdPmesPing, new JSONObject());
        }
    }

    /** Unregisters from the server; restart asks the page to restart the app afterwards. */
    public void forceDisconnect(boolean restart) {
        if (engineRunning) {
            send(MessageIdTopDown.eMessageIdRegistrationUnregister, new JSONObject());
        }
        registered = false;
        EngineListener l = listener;
        if (restart && l != null) {
            l.requestRestart(true);
        }
    }

    public void answerCall(Context context, String callId) {
        callCommand(MessageIdTopDown.eMessageIdCallAnswer, callId);
    }

    public void declineCall(String callId) {
        callCommand(MessageIdTopDown.eMessageIdCallReject, callId);
    }

    public void terminateCall(String callId) {
        callCommand(MessageIdTopDown.eMessageIdCallTerminate, callId);
    }

    public void muteMicrophone() {
        send(MessageIdTopDown.eMessageIdCallMuteMicrophone, new JSONObject());
    }

    /** Follows the registration events, opens the pipes they name and hands every engine message to the listener. */
    @Override
    public void onMessageReceived(int messageId, String messageJson) {
        follow(messageId);
        try {
            JSONObject properties = new JSONObject(messageJson);
            String up = properties.optString(PropertyId.ePropertyPipePathUp.stringValue(), null);
            String down = properties.optString(PropertyId.ePropertyPipePathDown.stringValue(), null);
            if (up != null) {
                pipeUp = up;
                PipeReader.getInstance().setListener(this);
                PipeReader.getInstance().openReader2(up);
            }
            if (down != null) {
                PipeWriter.getInstance().open(down, this);
            }
        } catch (JSONException | RuntimeException e) {
            // not an object of properties: no pipes named
        }
        EngineListener l = listener;
        if (l != null) {
            l.onMessageReceived(messageId, messageJson);
        }
    }

    /** A message from the engine's pipe, on the reader thread. */
    @Override
    public void newMessageReceived(JSONObject message) {
        follow(message.optInt("messageId"));
        EngineListener l = listener;
        if (l != null) {
            l.newMessageReceived(message);
        }
    }

    @Override
    public void onReady() {
        FileLogger.info(TAG, "pipe writer ready");
    }

    @Override
    public void onClosed() {
        FileLogger.info(TAG, "pipe writer closed");
    }

    @Override
    public void onOpenFailed() {
        FileLogger.warn(TAG, "pipe writer failed to open");
    }

    private void follow(int messageId) {
        boolean outcome = true;
        if (messageId == MessageIdBottomUp.eMessageIdEvRegistrationRegistered.numericValue()) {
            registered = true;
        } else if (messageId == MessageIdBottomUp.eMessageIdEvRegistrationUnregistered.numericValue()
                || messageId == MessageIdBottomUp.eMessageIdEvRegistrationRegFailed.numericValue()
                || messageId == MessageIdBottomUp.eMessageIdEvRegistrationRegLost.numericValue()) {
            registered = false;
        } else {
            outcome = false;
        }
        Context context = finishContext;
        if (outcome && context != null) {
            finishContext = null;
            try {
                context.startService(new Intent(context, PspService.class).setAction(PspService.ACTION_FINISHED));
            } catch (RuntimeException e) {
                FileLogger.logError(TAG, "register() can't report the outcome to PspService", e);
            }
        }
    }

    private void callCommand(MessageIdTopDown id, String callId) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(PropertyId.ePropertyCallId.stringValue(), callId);
        } catch (JSONException e) {
            return;
        }
        send(id, properties);
    }

    private void send(MessageIdTopDown id, JSONObject properties) {
        JSONObject message = new JSONObject();
        try {
            message.put("messageId", id.numericValue());
            message.put("properties", properties);
        } catch (JSONException e) {
            return;
        }
        sendMessage(message.toString());
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
