/*
 * Keeps one shared audio controller for calls: it tracks whether the app is idle, ringing or in a
 * call on speaker or earpiece, moves the platform audio route to match, and reports routes and
 * headset button presses to registered Java listeners and to native code. Two back ends are used:
 * when NativeCallManager reports a connection service, routes are set through it and read back
 * from its CallAudioState; otherwise the class drives AudioManager directly, claiming audio focus,
 * soloing the voice stream and reacting to Bluetooth, SCO and wired-headset broadcasts. The static
 * JNI entry points reach the instance through ClassLoaderDodge.sInstance, and most create it on
 * demand via hasInstance. A call normally moves through setRinging, setCallActive and setIdle, and
 * release unregisters the receivers and drops the instance. Audio paths are passed as small
 * integers: 0 idle, 1 earpiece, 2 speaker, 3 Bluetooth, 4 wired headset.
 */
package com.prisavik.portablesoftphonepackage.media.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telecom.CallAudioState;

import com.prisavik.portablesoftphonepackage.calls.NativeCallManager;
import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.DeviceDependentSettings;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton class tracking the audio state - particularly the ringer, speaker, and headsets
 */
public class AudioHandler extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener, JabraConnector.JabraBluetoothListener {

	private static final String LOG_TAG = "NativeCallManager#AudioHandler";
	private static final boolean RESET_SPEAKERPHONE = true;
	private static final boolean DEFAULT_SPEAKERPHONE_MODE = false;

	private static final boolean MXD_ENABLE_ADVANCED_JABRA_HEADSET_SUPPORT = false;

	/**
	 * Gates stopRinger; when false, stopRinger neither stops the call-waiting tone nor the Ringer.
	 */
	private static boolean RING_ACTIVE = true;

	/**
	 * Holds the singleton instance and whether the native audio system is in use
	 */
	private static class ClassLoaderDodge {
		/**
		 * Created lazily by getInstance and set back to null by release; the static JNI methods
		 * read it directly.
		 */
		private static AudioHandler sInstance;
		/**
		 * Starts true and is set to false by every state setter (setRinging, setCallActive*,
		 * setIdle, setSpeakerphoneOn); nothing in this class sets it back, so after the first
		 * state change the JNI getters report this class's own state instead of asking
		 * AudioManager and the Recorder.
		 */
		private static boolean sJNI_USE_NATIVE_AUDIO_SYSTEM = true;
	}

	/**
	 * Shared by every instance and kept across release; all access synchronizes on the list
	 * itself, and registerAudioStateListener skips duplicates.
	 */
	private final static List<AudioStateListener> sListeners = new ArrayList<>(3);

	/**
	 * Mode used when entering a call on the AudioManager path, chosen once per process by the
	 * static block below.
	 */
	protected static final int AUDIO_MODE_CALLS;
	private final boolean mSupportsBluetooth;

	static {
		// One device model is switched to MODE_IN_CALL; every other model uses
		// MODE_IN_COMMUNICATION.
		if (Build.MODEL.equals("Nexus 9")) {
			AUDIO_MODE_CALLS = AudioManager.MODE_IN_CALL;
		} else {
			AUDIO_MODE_CALLS = AudioManager.MODE_IN_COMMUNICATION;
		}
	}

	/**
	 * Null when a connection service is used, since media button registration only happens on the
	 * AudioManager path.
	 */
	private final ComponentName mMediaButtonListener;


	private final Context mContext;
	/**
	 * At most one connector exists; prepareJabraConnector creates it and an ACL disconnect of a
	 * matching device or release drops it.
	 */
	private JabraConnector mJabraConnector;
	/**
	 * Bound to the main looper and used for the 20 ms delayed runnables in onAudioFocusChange.
	 */
	private final Handler mHandler;

	private final AudioManager mAudioManager;

	private Ringer mRinger;
	private MediaButtonReceiver mMediaButtonReceiver;

	/**
	 * Bluetooth state
	 */
	private volatile boolean mIsBluetoothAudioConnected;
	/**
	 * True only while SCO audio is up, as reported by the SCO state broadcast, whereas
	 * mIsBluetoothAudioConnected only means an audio device is connected.
	 */
	private boolean mIsBluetoothAudioActive;
	/**
	 * True while the media button receiver (and connector button listener, if any) is registered;
	 * the register/unregister helpers use it so each runs once per change.
	 */
	private boolean mIsHeadsetListenerActive;

	/**
	 * Counts setStreamSolo(true) calls so releaseAudioFocus can undo each one; the count is
	 * updated under the instance lock.
	 */
	private int mNrStreamSoloed;

	/**
	 * Earpiece/speaker/headset state
	 */
	private int mPreviousAudioRoute;

	/**
	 * CALL_UNKNOWN marks a call whose route is no longer known after audio focus was lost.
	 */
	private enum State {
		IDLE,
		RINGING,
		CALL_SPEAKER,
		CALL_EARPIECE,
		CALL_UNKNOWN
	}

	private State mCurrentState = State.IDLE;
	/**
	 * 1 after a granted focus request, -1 after a failed one, 0 when released, otherwise the last
	 * focusChange passed to onAudioFocusChange.
	 */
	private int mCurrentFocus = 0;
	/**
	 * The requested speaker setting; it survives route changes, so setCallActive and the
	 * unplug/SCO handlers can restore the speaker later.
	 */
	private boolean mSpeakerphoneOn;
	/**
	 * Set true only when claimAudioFocus gets the focus; cleared on focus loss and in
	 * releaseAudioFocus.
	 */
	private boolean mHasFocus;

	/**
	 * Path code for the JNI side: 0 when idle, otherwise the connection service's route, or on the
	 * AudioManager path wired headset (4) beats a connected Bluetooth device (3), which beats the
	 * speaker flag (2 or 1).
	 */
	private int getActiveAudioPath() {
		if (mCurrentState == State.IDLE) {
			return 0;
		}

		if (NativeCallManager.isUsingConnectionService()) {
			return getActiveAudioPath(NativeCallManager.getInstance(mContext).getCallAudioState());

		} else {
			if (mAudioManager.isWiredHeadsetOn()) {
				return 4;

			} else if (mIsBluetoothAudioConnected) {
				return 3;
			}

			return isSpeakerphoneOn() ? 2 : 1;
		}
	}

	/**
	 * Put the audio state into the call state, in earpiece mode
	 */
	public synchronized void setCallActiveEarpiece() {
		setCallActiveEarpiece(false);
	}

	/**
	 * With retain true the state is left as it is; setCallActiveSpeakerphone uses this to route to
	 * the earpiece while keeping CALL_SPEAKER when no speaker is available.
	 */
	private synchronized void setCallActiveEarpiece(boolean retain) {
		ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM = false;

		// Repeat calls while already in CALL_EARPIECE do nothing, including the gain settings
		// below.
		if (mCurrentState != State.CALL_EARPIECE) {

			LogHandler.i(LOG_TAG, "setCallActiveEarpiece()");
			stopRinger();

			// Captured before the state change so the route is still re-sent when only the state
			// changed.
			State previousState = mCurrentState;
			if (! retain) {
				mCurrentState = State.CALL_EARPIECE;
				mSpeakerphoneOn = false;
			}

			if (NativeCallManager.isUsingConnectionService()) {
				CallAudioState callAudioState = NativeCallManager.getInstance(mContext).getCallAudioState();

				if (callAudioState != null) {
					int currentRoute = callAudioState.getRoute();
					// Restores the last non-speaker route recorded by onCallAudioStateChanged.
					// After setIdle it is 0, so the mask test fails and the fallback picks a wired
					// headset if supported, else Bluetooth, else the earpiece.
					int targetRoute = mPreviousAudioRoute;

					if ((callAudioState.getSupportedRouteMask() & targetRoute) == 0) {
						if ((callAudioState.getSupportedRouteMask() & CallAudioState.ROUTE_WIRED_HEADSET) != 0) {
							targetRoute = CallAudioState.ROUTE_WIRED_HEADSET;
						} else if ((callAudioState.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0) {
							targetRoute = CallAudioState.ROUTE_BLUETOOTH;
						} else {
							targetRoute = CallAudioState.ROUTE_EARPIECE;
						}
					}

					// Example: route already earpiece but the state moved from CALL_SPEAKER to
					// CALL_EARPIECE, so setAudioRoute is still called; with retain both states are
					// equal and only a route change triggers it.
					if (targetRoute != currentRoute || previousState != mCurrentState) {
						LogHandler.i(LOG_TAG, "setCallActiveEarpiece() switching audio route from "
								+ CallAudioState.audioRouteToString(currentRoute) + " to "
								+ CallAudioState.audioRouteToString(targetRoute));
						NativeCallManager.getInstance(mContext).setAudioRoute(targetRoute, true);
					}

				} else {
					// Without a CallAudioState the previous route cannot be checked, so the
					// earpiece is forced.
					LogHandler.w(LOG_TAG, "setCallActiveEarpiece() unknown current route - switching to earpiece.");

					NativeCallManager.getInstance(mContext).setAudioRoute(CallAudioState.ROUTE_EARPIECE, true);
				}

			} else {

				// Call mode and speaker-off are applied only with focus; a connected but inactive
				// Bluetooth device then gets an SCO attempt after 100 ms.
				if (claimAudioFocus()) {
					mAudioManager.setMode(AUDIO_MODE_CALLS);
					mAudioManager.setSpeakerphoneOn(false);

					if (mIsBluetoothAudioConnected && !mIsBluetoothAudioActive) {
						LogHandler.d(LOG_TAG, "setCallActiveEarpiece() - attempting to route audio via Bluetooth");
						forceMicBluetooth(100);
					}

				} else if (!mIsBluetoothAudioConnected){
					// Without focus the speaker is still switched off, unless a Bluetooth device
					// is connected.
					mAudioManager.setSpeakerphoneOn(false);
				}

				// The connection-service branch has no push here, since onCallAudioStateChanged
				// pushes once the route actually changes.
				pushCurrentAudioPath(getActiveAudioPath());
			}

			// A gain of 0 turns the gain control off; any other byte enables it with that value.
			// Speaker gain below follows the same rule.
			byte microphoneGain = DeviceDependentSettings.getInstance(mContext).getMicrophoneGainEarpiece();
			Recorder.setMicGainControl((microphoneGain != 0), microphoneGain);

			byte speakerGain = DeviceDependentSettings.getInstance(mContext).getSpeakerGainEarpiece();
			Player.setSpeakerGainControl((speakerGain != 0), speakerGain);
		}
	}

	/**
	 * Maps a CallAudioState route to a path code: Bluetooth 3, speaker 2, wired headset 4,
	 * earpiece and anything else 1; a null state gives 1.
	 */
	private static int getActiveAudioPath(CallAudioState callAudioState) {
		if (callAudioState != null) {
			switch (callAudioState.getRoute()) {
				case CallAudioState.ROUTE_BLUETOOTH:
					return 3;

				case CallAudioState.ROUTE_SPEAKER:
					return 2;

				case CallAudioState.ROUTE_WIRED_HEADSET:
					return 4;

				case CallAudioState.ROUTE_EARPIECE:
				default:
					return 1;
			}
		}

		return 1;
	}


	/**
	 * Private so only getInstance creates it; the passed context is kept for registering receivers
	 * and for the other singletons reached through it.
	 */
	private AudioHandler(Context context) {
		mContext = context;

		mIsHeadsetListenerActive = false;
		mNrStreamSoloed = 0;
		mHasFocus = false;

		mIsBluetoothAudioConnected = false;
		mIsBluetoothAudioActive = false;
		mSpeakerphoneOn = DEFAULT_SPEAKERPHONE_MODE;
		mCurrentFocus = 0;
		mCurrentState = State.IDLE;

		mAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mHandler = new Handler(Looper.getMainLooper());

		// Under a connection service no broadcasts are registered, so mSupportsBluetooth is false
		// and onReceive ignores everything.
		if (NativeCallManager.isUsingConnectionService()) {
			mSupportsBluetooth = false;
			mMediaButtonListener = null;

		} else {
			// when using our own implementation, register for Bluetooth listeners instead

			mSupportsBluetooth = AudioUtil.deviceSupportsBluetooth();
			mMediaButtonListener = new ComponentName(context, MediaButtonReceiver.class);

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			intentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
			intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);

			// The receiver is registered before asking for already connected headsets, so a device
			// appearing in between is still reported by the ACL broadcast.
			context.registerReceiver(this, intentFilter);
			detectAlreadyConnectedBluetoothHeadset();

			IntentFilter mediaButtonIntentFilter = new IntentFilter();
			mediaButtonIntentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);

			MediaButtonReceiver receiver = new MediaButtonReceiver();
			mMediaButtonReceiver = receiver;
			// From API level 33 the overload taking a flags argument is used; older levels use the
			// two-argument form.
			if (android.os.Build.VERSION.SDK_INT >= 33) {
				context.registerReceiver(receiver, mediaButtonIntentFilter, 2);
			} else {
				context.registerReceiver(receiver, mediaButtonIntentFilter);
			}
		}

	}

	/**
	 * Requests voice-call focus only when not already held; on success it also registers the
	 * headset button listeners, and it returns the resulting mHasFocus.
	 */
	private boolean claimAudioFocus() {
		if (! mHasFocus) {
			mCurrentFocus = (mAudioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) ? -1 : 1;

			if (mCurrentFocus == -1) {
				mHasFocus = false;
				LogHandler.e(LOG_TAG, "claimAudioFocus() - Failed to claim audio focus");

			} else {
				mHasFocus = true;
				registerHeadsetBtnListener();
			}

			// The voice stream is soloed and counted on every request, granted or not, so
			// releaseAudioFocus unsolos it as many times.
			synchronized (ClassLoaderDodge.sInstance) {
				mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
				mNrStreamSoloed += 1;

				LogHandler.d(LOG_TAG, "Stream soloed " + mNrStreamSoloed + " number of times so far...");
			}
		}

		return mHasFocus;
	}

	/**
	 * Asks the adapter for a headset profile proxy; the answer comes later in onServiceConnected.
	 * Any exception, such as from a missing adapter, is only logged.
	 */
	private void detectAlreadyConnectedBluetoothHeadset() {
		try {
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

			BluetoothProfile.ServiceListener headsetListener = new BluetoothProfile.ServiceListener() {

				public void onServiceConnected(int profile, BluetoothProfile proxy) {
					if (profile == BluetoothProfile.HEADSET) {
						// Skipped when an ACL broadcast already marked audio connected, so
						// toggleBtAudioConnected(true) is not repeated.
						if (! mIsBluetoothAudioConnected) {
							List<BluetoothDevice> headsetDevices = ((BluetoothHeadset) proxy).getConnectedDevices();

							if (headsetDevices != null && (! headsetDevices.isEmpty())) {
								LogHandler.d(LOG_TAG, "detectAlreadyConnectedBluetoothHeadset() - BT headset(s) detected!");

								//add any existing connections
								for (BluetoothDevice device : headsetDevices) {
									prepareJabraConnector(device);
								}

								toggleBtAudioConnected(true);

							} else {
								LogHandler.d(LOG_TAG, "detectAlreadyConnectedBluetoothHeadset() - No BT HEADSET detected!");
							}
						}

						// The proxy is only needed for this one query and is closed right after.
						adapter.closeProfileProxy(BluetoothProfile.HEADSET, proxy);
					}
				}

				public void onServiceDisconnected(int profile) {}
			};

			adapter.getProfileProxy(mContext, headsetListener, BluetoothProfile.HEADSET);

		} catch (Exception e) {
			LogHandler.e(LOG_TAG, "Exception occurred in detectAlreadyConnectedBluetoothHeadset(): ", e);
		}
	}

	/**
	 * Starts SCO on a new thread after delay milliseconds, only if a Bluetooth device is connected
	 * and focus is held both before and after the wait.
	 */
	private void forceMicBluetooth(final int delay) {
		if (mIsBluetoothAudioConnected && hasAudioFocus()) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(delay);

						// Rechecked after sleeping because a disconnect or focus loss can happen
						// during the delay.
						if (mIsBluetoothAudioConnected && hasAudioFocus()) {
							LogHandler.d(LOG_TAG, "forceMicBluetooth(" + delay + ") - delayed - attempt audio rerouting");
							mAudioManager.startBluetoothSco();
						}
					} catch (Exception e) {
						LogHandler.e(LOG_TAG, "forceMicBluetooth exception:", e);
					}
				}
			}, LOG_TAG + "-forceMicBluetooth");

			thread.start();
		}
	}

	/**
	 * Returns "1,2" when the connection service supports the speaker route, otherwise "1",
	 * including for a null state.
	 */
	private static String getAvailableAudioPaths(CallAudioState callAudioState) {
		return (callAudioState != null && (callAudioState.getSupportedRouteMask() & CallAudioState.ROUTE_SPEAKER) != 0) ?
			"1" + "," + "2" : "1";
	}

	/**
	 * Comma-separated path codes for native code. On the AudioManager path an available speaker
	 * gives "1,2"; otherwise "4" with a wired headset or "3" (Bluetooth). With no instance yet it
	 * answers "1,2".
	 */
	public static String getAvailableAudioPathsJNI() {
		if (hasInstance()) {
			if (NativeCallManager.isUsingConnectionService()) {
				return getAvailableAudioPaths(NativeCallManager.getInstance(ClassLoaderDodge.sInstance.mContext).getCallAudioState());
			} else {
				return ClassLoaderDodge.sInstance.isSpeakerphoneAvailable() ?
						"1" + "," + "2" : (ClassLoaderDodge.sInstance.mAudioManager.isWiredHeadsetOn() ? "4" : "3");
			}
		} else {
			return "1" + "," + "2";
		}
	}

	/**
	 * While sJNI_USE_NATIVE_AUDIO_SYSTEM is still true the path is guessed from the Recorder: 0 if
	 * not recording, else 2 or 1 by the speaker; afterwards getActiveAudioPath decides. Without an
	 * instance it returns 1.
	 */
	public static int getCurrentAudioPathJNI() {
		if (hasInstance()) {
			if (! AudioHandler.ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM) {
				return ClassLoaderDodge.sInstance.getActiveAudioPath();
			} else if (! Recorder.isRecording()) {
				return 0;
			} else if (ClassLoaderDodge.sInstance.isSpeakerphoneOn()) {
				return 2;
			} else {
				return 1;
			}
		} else {
			return 1;
		}
	}

	/**
	 * @param context The context we're running in
	 * @return The active AudioHandler instance for all of our Application
	 */
	public static synchronized AudioHandler getInstance(Context context) {
		// Lazily creates the singleton with the first context passed; later contexts are ignored.
		if (ClassLoaderDodge.sInstance == null) {
			ClassLoaderDodge.sInstance = new AudioHandler(context);
		}

		return ClassLoaderDodge.sInstance;
	}

	/**
	 * When no instance exists it asks the main executor to create one and returns true only if
	 * sInstance is set once execute returns.
	 */
	private static synchronized boolean hasInstance() {
		if (ClassLoaderDodge.sInstance == null) {
			ContextExecutor.getMainExecutor().execute(new ContextExecutor.ContextOperation() {
				@Override
				public void run(Context context) {
					AudioHandler.getInstance(context);
				}
			});

			if (ClassLoaderDodge.sInstance == null) {
				return false;
			}
		}

		return true;
	}

	public static synchronized void notifyHeadsetButtonClick() {
		synchronized (sListeners) {
			if (! sListeners.isEmpty()) {
				for (AudioStateListener listener : sListeners) {
					listener.onHeadsetButtonClick();
				}
			}
		}

		// Native code is told only after the Java state machine took over (flag false); listeners
		// are always told.
		if (ClassLoaderDodge.sInstance != null && ! ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM) {
			ClassLoaderDodge.sInstance.pushHeadsetButtonClick(false);
		}
	}

	public static synchronized void notifyHeadsetButtonLongClick() {
		synchronized (sListeners) {
			if (! sListeners.isEmpty()) {
				for (AudioStateListener listener : sListeners) {
					listener.onHeadsetButtonLongClick();
				}
			}
		}

		if (ClassLoaderDodge.sInstance != null && ! ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM) {
			ClassLoaderDodge.sInstance.pushHeadsetButtonClick(true);
		}
	}

	private static void notifyHeadsetFocusGained() {
		synchronized (sListeners) {
			LogHandler.d(LOG_TAG, "notifyHeadsetFocusGained()");

			if (! sListeners.isEmpty()) {
				for (AudioStateListener listener : sListeners) {
					listener.onHeadsetFocusGained();
				}
			}
		}
	}

	private static void notifyHeadsetFocusLost() {
		synchronized (sListeners) {
			LogHandler.d(LOG_TAG, "notifyHeadsetFocusLost()");

			if (! sListeners.isEmpty()) {
				for (AudioStateListener listener : sListeners) {
					listener.onHeadsetFocusLost();
				}
			}
		}
	}

	/**
	 * Informs listeners and, after the Java state machine took over, pushes the current path and
	 * the available paths to native code.
	 */
	private void notifySpeakerphoneAvailable(boolean available) {
		synchronized (sListeners) {
			LogHandler.d(LOG_TAG, "notifySpeakerphoneAvailable - " + available);

			if (! sListeners.isEmpty()) {
				for (AudioStateListener listener : sListeners) {
					listener.onSpeakerphoneAvailable(available);
				}
			}
		}

		if (! ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM) {
			pushCurrentAudioPath(getActiveAudioPath());
			pushAvailableAudioPaths(getAvailableAudioPathsJNI());
		}
	}

	/**
	 * Called with the connection service's new route; it mirrors the speaker flag and pushes both
	 * path values even when the state is null.
	 */
	public static void onCallAudioStateChanged(CallAudioState callAudioState) {
		if (hasInstance()) {
			LogHandler.d(LOG_TAG, "onCallAudioStateChanged()");

			if (callAudioState != null) {
				ClassLoaderDodge.sInstance.mSpeakerphoneOn = (callAudioState.getRoute() == CallAudioState.ROUTE_SPEAKER);

				// Speaker routes are not recorded, so setCallActiveEarpiece can return to the
				// route used before the speaker, e.g. Bluetooth.
				if (callAudioState.getRoute() != CallAudioState.ROUTE_SPEAKER) {
					ClassLoaderDodge.sInstance.mPreviousAudioRoute = callAudioState.getRoute();
				}
			}

			ClassLoaderDodge.sInstance.pushCurrentAudioPath(getActiveAudioPath(callAudioState));
			ClassLoaderDodge.sInstance.pushAvailableAudioPaths(getAvailableAudioPaths(callAudioState));
		}
	}

	/**
	 * Creates the single connector for the first matching device on the AudioManager path; its
	 * button listener is registered at once if focus is held or the phone is ringing, matching
	 * when registerHeadsetBtnListener runs.
	 */
	private void prepareJabraConnector(BluetoothDevice device) {
		if (! NativeCallManager.isUsingConnectionService() && device != null && mJabraConnector == null && AudioUtil.isJabraDevice(device.getAddress())) {
			mJabraConnector = new JabraConnector(mContext, this);

			if (mHasFocus || mCurrentState == State.RINGING) {
				mJabraConnector.registerButtonListener();
			}
		}
	}

	/**
	 * Path codes and the comma-separated list use the same numbers as getActiveAudioPath and
	 * getAvailableAudioPathsJNI.
	 */
	private native void pushAvailableAudioPaths(String availableAudioPaths);
	private native void pushCurrentAudioPath(int audioPath);
	private native void pushHeadsetButtonClick(boolean isLongClick);

	public static boolean registerAudioStateListener(AudioStateListener listener) {
		synchronized (sListeners) {
			if (! sListeners.contains(listener)) {
				sListeners.add(listener);
			}
		}

		// Tells the caller whether headset buttons are already being listened to, since the
		// focus-gained callback for that state has already fired.
		return (ClassLoaderDodge.sInstance != null && ClassLoaderDodge.sInstance.mIsHeadsetListenerActive);
	}

	/**
	 * Registers only once per focus period and never under a connection service;
	 * mIsHeadsetListenerActive is set only if every step succeeded.
	 */
	private void registerHeadsetBtnListener() {

		if (! mIsHeadsetListenerActive && ! NativeCallManager.isUsingConnectionService()) {
			try {
				if (mJabraConnector != null) {
					mJabraConnector.registerButtonListener();
				}

				mAudioManager.registerMediaButtonEventReceiver(mMediaButtonListener);

				mIsHeadsetListenerActive = true;  // internal use

				notifyHeadsetFocusGained();  // registered listeners

			} catch (Exception e) {
				LogHandler.e(LOG_TAG, "registerHeadsetBtnListener() exception occurred:", e);
			}
		}
	}

	/**
	 * setIdle runs first so focus, solo and SCO are released before the receivers go; sInstance is
	 * cleared even if unregistering throws.
	 */
	public static synchronized void release() {
		if (ClassLoaderDodge.sInstance != null) {
			ClassLoaderDodge.sInstance.setIdle();

			try {
				if (! NativeCallManager.isUsingConnectionService()) {
					ClassLoaderDodge.sInstance.mContext.unregisterReceiver(ClassLoaderDodge.sInstance);

					if (ClassLoaderDodge.sInstance.mMediaButtonReceiver != null) {
						ClassLoaderDodge.sInstance.mContext.unregisterReceiver(ClassLoaderDodge.sInstance.mMediaButtonReceiver);
						ClassLoaderDodge.sInstance.mMediaButtonReceiver = null;
					}

					if (ClassLoaderDodge.sInstance.mJabraConnector != null) {
						ClassLoaderDodge.sInstance.mJabraConnector.release();
						ClassLoaderDodge.sInstance.mJabraConnector = null;
					}
				}

			} catch (Exception e) {
				LogHandler.e(LOG_TAG, "error unregistering the broadcast receiver:", e);
			}
		}

		ClassLoaderDodge.sInstance = null;
	}

	/**
	 * Unsolos the voice stream once per counted solo, then abandons focus; setIdle calls it only
	 * on the AudioManager path.
	 */
	private void releaseAudioFocus() {
		synchronized (ClassLoaderDodge.sInstance) {
			LogHandler.d(LOG_TAG, "Now unsoloing stream " + mNrStreamSoloed + " number of times...");

			while (mNrStreamSoloed > 0) {
				mAudioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
				mNrStreamSoloed -= 1;

				LogHandler.d(LOG_TAG, "Stream unsoloed, " + mNrStreamSoloed + " number of times left...");
			}
		}

		mHasFocus = false;
		mAudioManager.abandonAudioFocus(this);

		mCurrentFocus = 0;
	}

	/**
	 * Stops ringback and call-waiting tones before routing the call, so neither keeps playing into
	 * it.
	 */
	public static void setCallActiveJNI() {
		if (hasInstance()) {
			AudioUtil.stopTone(AudioUtil.Tone.RINGBACK);
			AudioUtil.stopTone(AudioUtil.Tone.CALL_WAITING);

			ClassLoaderDodge.sInstance.setCallActive();
		}
	}

	/**
	 * Only paths 1 and 2 are acted on; other codes just return the current path. It also acts when
	 * the reported path matches but the state disagrees, e.g. path 1 requested while the state is
	 * CALL_SPEAKER.
	 */
	public static int setCurrentAudioPathJNI(int audioPath) {
		if (hasInstance()) {
			if (audioPath != getCurrentAudioPathJNI()
					|| (audioPath == 1 && ClassLoaderDodge.sInstance.mCurrentState == State.CALL_SPEAKER)
					|| (audioPath == 2 && ClassLoaderDodge.sInstance.mCurrentState == State.CALL_EARPIECE)) {
				switch (audioPath) {
					case 1:
						if (ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM) {
							ClassLoaderDodge.sInstance.mAudioManager.setSpeakerphoneOn(false);
							ClassLoaderDodge.sInstance.pushCurrentAudioPath(1);
						} else {
							ClassLoaderDodge.sInstance.setSpeakerphoneOn(false);
						}
						break;

					case 2:
						if (ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM) {
							ClassLoaderDodge.sInstance.mAudioManager.setSpeakerphoneOn(true);
							ClassLoaderDodge.sInstance.pushCurrentAudioPath(2);
						} else {
							ClassLoaderDodge.sInstance.setSpeakerphoneOn(true);
						}
						break;
				}
			}
		}

		return getCurrentAudioPathJNI();
	}

	/**
	 * Unlike the other JNI setters it does not create an instance, so with none there is nothing
	 * to make idle.
	 */
	public static void setIdleJNI() {
		if (ClassLoaderDodge.sInstance != null) {
			ClassLoaderDodge.sInstance.setIdle();
		}
	}

	public static void setRingbackJNI() {
		if (hasInstance()) {
			AudioUtil.stopTone(AudioUtil.Tone.CALL_WAITING);
			AudioUtil.startTone(AudioUtil.Tone.RINGBACK);
		}
	}

	public static void setRingingJNI() {
		if (hasInstance()) {
			AudioUtil.stopTone(AudioUtil.Tone.RINGBACK);
			ClassLoaderDodge.sInstance.setRinging();
		}
	}

	/**
	 * A waiting call gets the call-waiting tone instead of the ringer; otherwise the tone is
	 * stopped and a Ringer is created if needed and started.
	 */
	private void startRinger() {
		if (NativeCallManager.getInstance(mContext).isCallWaiting()) {
			LogHandler.i(LOG_TAG, "startRinger() redirecting to call waiting tone");
			AudioUtil.startTone(AudioUtil.Tone.CALL_WAITING);

		} else {
			AudioUtil.stopTone(AudioUtil.Tone.CALL_WAITING);

			if (mRinger == null) {
				mRinger = new Ringer(mContext);
			}

			mRinger.ring();

			if (! NativeCallManager.isUsingConnectionService()) {
				mAudioManager.setMode(AudioManager.MODE_RINGTONE);
			}
		}
	}

	/**
	 * Out-of-range indexes into the Tone enum are ignored; the return value is always -1.
	 */
	public static int startToneJNI(int tone) {
		if (tone >= 0 && tone < AudioUtil.Tone.values().length) {
			AudioUtil.startTone(AudioUtil.Tone.values()[tone]);
		}

		return -1;
	}

	/**
	 * The Ringer is dropped after stopping, so the next startRinger builds a new one.
	 */
	private void stopRinger() {
		if (RING_ACTIVE) {
			LogHandler.d(LOG_TAG, "stopRinger()");

			AudioUtil.stopTone(AudioUtil.Tone.CALL_WAITING);

			if (mRinger != null) {
				mRinger.stopRing();
				mRinger = null;
			}
		}
	}

	public static int stopToneJNI(int tone) {
		if (tone >= 0 && tone < AudioUtil.Tone.values().length) {
			AudioUtil.stopTone(AudioUtil.Tone.values()[tone]);
		}

		return -1;
	}

	/**
	 * On connect the speaker is turned off, CALL_SPEAKER becomes CALL_EARPIECE and listeners learn
	 * the speaker is unavailable; with focus held SCO is tried after 1000 ms. On disconnect any
	 * active SCO is stopped, and the speaker is offered again unless a wired headset is plugged
	 * in.
	 */
	private synchronized void toggleBtAudioConnected(boolean isConnected) {
		if (isConnected) {
			mIsBluetoothAudioConnected = true;
			mSpeakerphoneOn = false;

			if (mCurrentState == State.CALL_SPEAKER) {
				mCurrentState = State.CALL_EARPIECE;
			}

			notifySpeakerphoneAvailable(false);

			if (mHasFocus) {
				forceMicBluetooth(1000);
			}

		} else {
			if (mIsBluetoothAudioActive) {
				mIsBluetoothAudioActive = false;
				mSpeakerphoneOn = false;

				if (mCurrentState == State.CALL_SPEAKER) {
					mCurrentState = State.CALL_EARPIECE;
				}

				mAudioManager.stopBluetoothSco();
			}

			mIsBluetoothAudioConnected = false;

			if (! mAudioManager.isWiredHeadsetOn()) {
				notifySpeakerphoneAvailable(true);
			}
		}
	}

	public static void unregisterAudioStateListener(AudioStateListener listener) {
		synchronized (sListeners) {
			if (! sListeners.isEmpty()) {
				sListeners.remove(listener);
			}
		}
	}

	/**
	 * Counterpart of registerHeadsetBtnListener; the flag is cleared only after every step
	 * succeeded.
	 */
	private void unregisterHeadsetBtnListener() {
		if (mIsHeadsetListenerActive && ! NativeCallManager.isUsingConnectionService()) {
			try {
				if (mJabraConnector != null) {
					mJabraConnector.unregisterButtonListener();
				}

				mAudioManager.unregisterMediaButtonEventReceiver(mMediaButtonListener);

				notifyHeadsetFocusLost();

				mIsHeadsetListenerActive = false;

			} catch (Exception e) {
				LogHandler.e(LOG_TAG, "unregisterHeadsetBtnListener() exception occurred:", e);
			}
		}
	}

	protected boolean hasAudioFocus() {
		return mHasFocus;
	}

	/**
	 * On the AudioManager path the speaker counts as available only with no wired headset and no
	 * connected Bluetooth device.
	 */
	public boolean isSpeakerphoneAvailable() {
		if (NativeCallManager.isUsingConnectionService()) {
			CallAudioState callAudioState = NativeCallManager.getInstance(mContext).getCallAudioState();
			return (callAudioState != null && (callAudioState.getSupportedRouteMask() & CallAudioState.ROUTE_SPEAKER) != 0);

		} else {
			return (! mAudioManager.isWiredHeadsetOn()) && (! mIsBluetoothAudioConnected);
		}
	}

	/**
	 * Before the Java state machine took over it reads the real route from the connection service
	 * or AudioManager; afterwards it returns the stored request.
	 */
	public boolean isSpeakerphoneOn() {
		if (! ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM) {
			return mSpeakerphoneOn;
		} else if (NativeCallManager.isUsingConnectionService()) {
			CallAudioState callAudioState = NativeCallManager.getInstance(mContext).getCallAudioState();
			return (callAudioState != null && callAudioState.getRoute() == CallAudioState.ROUTE_SPEAKER);
		} else {
			return mAudioManager.isSpeakerphoneOn();
		}
	}

	@Override
	public synchronized void onAudioFocusChange(int focusChange) {
		LogHandler.d(LOG_TAG, "onAudioFocusChange() - new focus="
				+ focusChange + " - previous focus=" + mCurrentFocus + " - state=" + mCurrentState);

		if (focusChange < 0 && ! NativeCallManager.isUsingConnectionService()) {
			mHasFocus = false;
			mIsBluetoothAudioActive = false;

			// A ringing state is kept so a later regain can restart the ringer.
			if (mCurrentState != State.RINGING) {
				mCurrentState = State.CALL_UNKNOWN;
			}

			unregisterHeadsetBtnListener();

			// The platform speaker is switched off and back on 20 ms later on the main thread to
			// re-apply mSpeakerphoneOn, rechecked first in case it changed meanwhile.
			if (mSpeakerphoneOn && ! mIsBluetoothAudioConnected) {

				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mSpeakerphoneOn && ! mIsBluetoothAudioConnected) {
							mAudioManager.setSpeakerphoneOn(! mSpeakerphoneOn);
							mAudioManager.setSpeakerphoneOn(mSpeakerphoneOn);
						}
					}
				}, 20);
			}

		} else if (mCurrentFocus < 0 && focusChange > 0 && ! NativeCallManager.isUsingConnectionService()) {

			// Only a gain after a failed request or loss (mCurrentFocus below zero) rebuilds the
			// state.
			switch (mCurrentState) {
				case IDLE:
					setIdle();
					break;

				case RINGING:
					// Moving to IDLE first lets setRinging pass its own RINGING guard and ring
					// again.
					mCurrentState = State.IDLE;
					setRinging();
					break;

				case CALL_EARPIECE:
				case CALL_SPEAKER:
				case CALL_UNKNOWN:
					// CALL_UNKNOWN matches neither call target, so the delayed setCallActive
					// passes its guard and re-applies the route 20 ms after the mode reset.
					mCurrentState = State.CALL_UNKNOWN;
					claimAudioFocus();
					mAudioManager.setMode(AudioManager.MODE_NORMAL);

					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							synchronized (AudioHandler.this) {
								if (mCurrentState != State.IDLE && mCurrentState != State.RINGING) {
									setCallActive();
								}
							}
						}
					}, 20);

					break;

				default:
					setIdle();
					break;
			}
		}

		// Recorded last so the next call compares against this change.
		mCurrentFocus = focusChange;
	}

	@Override
	public void onHeadsetButtonClick() {
		notifyHeadsetButtonClick();
	}

	@Override
	public void onHeadsetButtonLongClick() {
		notifyHeadsetButtonLongClick();
	}

	@Override
	public void onJabraServiceMissing() {
		// nothing to do
	}

	/**
	 * Every action, including the wired headset plug, is handled only when mSupportsBluetooth is
	 * true.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (mSupportsBluetooth) {

			String action = intent.getAction();
			LogHandler.d(LOG_TAG, "onReceive - Bluetooth SCO state changed: " + action);

			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			// Only audio-capable devices change state; other ACL connections are ignored.
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

				if (AudioUtil.isAudioDevice(device)) {

					LogHandler.d(LOG_TAG, "onReceive - Bluetooth audio device connected");

					prepareJabraConnector(device);
					toggleBtAudioConnected(true);
				}

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {

				if (AudioUtil.isAudioDevice(device)) {

					LogHandler.d(LOG_TAG, "onReceive - Bluetooth audio device disconnected");

					// The connector is released only for a device that matches its own check, so
					// other audio devices leave it alone.
					if (mJabraConnector != null && AudioUtil.isJabraDevice(device.getAddress())) {
						mJabraConnector.release();
						mJabraConnector = null;
					}

					toggleBtAudioConnected(false);
				}

			} else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)
				|| "android.media.SCO_AUDIO_STATE_CHANGED".equals(action)) {

				// A missing state counts as disconnected; a missing previous state is -1 so it
				// never matches a real state.
				int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
				int previousState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);

				// Repeated broadcasts with the same state are ignored.
				if (state == previousState) {
					LogHandler.d(LOG_TAG, "onReceive - SCO audio state unchanged, ignoring intent...");
					return;
				}

				// Taken on the instance because the flags changed here are also changed by the
				// synchronized state setters.
				synchronized (this) {
					switch (state) {
						case AudioManager.SCO_AUDIO_STATE_CONNECTED:
							LogHandler.d(LOG_TAG, "onReceive - bluetooth audio enabled");

							// SCO routing is enabled only if SCO or A2DP is reported on; either
							// way SCO audio is marked active and the speaker request cleared.
							if (mAudioManager.isBluetoothScoOn() || mAudioManager.isBluetoothA2dpOn()) {
								mAudioManager.setBluetoothScoOn(true);
							} else {
								LogHandler.e(LOG_TAG, "onReceive - bt sco is off");
							}

							mIsBluetoothAudioActive = true;
							mSpeakerphoneOn = false;

							if (mCurrentState == State.CALL_SPEAKER) {
								mCurrentState = State.CALL_EARPIECE;
							}
							break;

						case AudioManager.SCO_AUDIO_STATE_CONNECTING:
							LogHandler.d(LOG_TAG, "onReceive - bluetooth audio connecting...");
							break;

						case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
							LogHandler.d(LOG_TAG, "onReceive - bluetooth audio disabled");

							// When SCO drops, routing is switched back and the speaker is restored
							// if it was requested.
							if (mAudioManager.isBluetoothScoOn() || mAudioManager.isBluetoothA2dpOn()) {
								mAudioManager.setBluetoothScoOn(false);

								if (mSpeakerphoneOn) {
									mAudioManager.setSpeakerphoneOn(true);
								}
							}

							mIsBluetoothAudioActive = false;
							break;

						case AudioManager.SCO_AUDIO_STATE_ERROR:
							LogHandler.e(LOG_TAG, "onReceive - error trying to obtain bluetooth audio state");
							break;

						default:
							LogHandler.w(LOG_TAG, "onReceive - unknown bluetooth audio state: " + state);
							break;
					}
				}
			} else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
				// Plug events are ignored while a Bluetooth device is connected. The "state" extra
				// is 0 for unplugged and 1 for plugged.
				if (! mIsBluetoothAudioConnected) {
					int state = intent.getIntExtra("state", -1);

					switch (state) {
						case 0:
							LogHandler.d(LOG_TAG, "Headset is unplugged");

							// restore the speaker if it was on
							if (mSpeakerphoneOn) {
								mAudioManager.setSpeakerphoneOn(true);
							}

							notifySpeakerphoneAvailable(true);
							break;

						case 1:
							LogHandler.d(LOG_TAG, "Headset is plugged in");

							mAudioManager.setSpeakerphoneOn(false);
							mSpeakerphoneOn = false;

							if (mCurrentState == State.CALL_SPEAKER) {
								mCurrentState = State.CALL_EARPIECE;
							}

							notifySpeakerphoneAvailable(false);
							break;

						default:
							LogHandler.d(LOG_TAG, "Unknown headset state");
							break;
					}
				}
			}
		}
	}

	/**
	 * Only the ringer stops; state and focus stay as they are.
	 */
	public void onSilence() {
		LogHandler.d(LOG_TAG, "onSilence()");
		stopRinger();
	}

	/**
	 * Puts the audio state into call state, using either the loudspeaker or earpiece
	 */
	public synchronized void setCallActive() {
		LogHandler.d(LOG_TAG, "setCallActive()");

		// The stored speaker request picks the route, so a speaker choice made while ringing or
		// idle is applied here.
		if (mSpeakerphoneOn) {
			setCallActiveSpeakerphone();
		} else {
			setCallActiveEarpiece();
		}
	}

	/**
	 * Put the audio state into the call state, in loud speaker mode
	 */
	public synchronized void setCallActiveSpeakerphone() {
		// Hands JNI reporting to this class, as in the other state setters.
		ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM = false;

		if (mCurrentState != State.CALL_SPEAKER) {
			// The state is set before checking availability, so the earpiece fallback below keeps
			// CALL_SPEAKER.
			mCurrentState = State.CALL_SPEAKER;

			if (isSpeakerphoneAvailable()) {
				LogHandler.i(LOG_TAG, "setCallActiveSpeakerphone()");

				mSpeakerphoneOn = true;

				stopRinger();

				if (NativeCallManager.isUsingConnectionService()) {
					NativeCallManager.getInstance(mContext).setAudioRoute(CallAudioState.ROUTE_SPEAKER, true);

				} else {
					if (claimAudioFocus()) {
						mAudioManager.setMode(AUDIO_MODE_CALLS);
					}

					mAudioManager.setSpeakerphoneOn(true);
					pushCurrentAudioPath(2);
				}

				byte microphoneGain = DeviceDependentSettings.getInstance(mContext).getMicrophoneGainSpeakerphone();
				Recorder.setMicGainControl((microphoneGain != 0), microphoneGain);

				byte speakerGain = DeviceDependentSettings.getInstance(mContext).getSpeakerGainSpeakerphone();
				Player.setSpeakerGainControl((speakerGain != 0), speakerGain);

			} else {
				// retain is true so the earpiece route is set without overwriting CALL_SPEAKER.
				setCallActiveEarpiece(true);
			}
		}
	}

	/**
	 * Stops any ongoing sounds and returns the audio state to idle
	 */
	public synchronized void setIdle() {
		// The ringer, default tone, sounds and headset buttons are stopped on every call; the rest
		// only runs when leaving a non-idle state.
		ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM = false;

		LogHandler.i(LOG_TAG, "setIdle() " + (mCurrentState != State.IDLE ? "fully" : "partially"));

		stopRinger();

		AudioUtil.stopTone(AudioUtil.Tone.DEFAULT);
		AudioUtil.stopSound("");

		unregisterHeadsetBtnListener();

		if (mCurrentState != State.IDLE) {
			mCurrentState = State.IDLE;
			mSpeakerphoneOn = false;

			pushCurrentAudioPath(0);

			if (! NativeCallManager.isUsingConnectionService()) {
				if (isSpeakerphoneAvailable()) {
					mAudioManager.setSpeakerphoneOn(false);
				}

				if (mIsBluetoothAudioConnected) {
					mAudioManager.stopBluetoothSco();
				}

				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				releaseAudioFocus();

			} else {
				// Clearing the route makes the next setCallActiveEarpiece choose a route by the
				// fallback order.
				mPreviousAudioRoute = 0;
			}

		}
	}

	/**
	 * Puts the audio state into calling, and rings the device to notify the user
	 */
	public synchronized void setRinging() {
		// A repeat while already ringing does nothing.
		ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM = false;

		if (mCurrentState != State.RINGING) {
			LogHandler.i(LOG_TAG, "setRinging()");

			mCurrentState = State.RINGING;

			if (NativeCallManager.isUsingConnectionService()) {
				startRinger();

			} else {
				// Transient focus on the ring stream is requested; the ringer, ringtone mode and
				// button listeners start only if it was granted. mHasFocus is not set here.
				mCurrentFocus = (mAudioManager.requestAudioFocus(this, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_FAILED) ? -1 : 1;

				if (mCurrentFocus == 1) {
					mAudioManager.setMode(AudioManager.MODE_RINGTONE);
					startRinger();
					registerHeadsetBtnListener();
				}
			}
		}
	}

	/**
	 * Stores the request first, so in IDLE or RINGING it only takes effect at the next
	 * setCallActive. Under a connection service it switches route directly.
	 */
	public void setSpeakerphoneOn(boolean on) {
		LogHandler.d(LOG_TAG, "setSpeakerphoneOn(" + on + ") - current status: " + mCurrentState);

		mSpeakerphoneOn = on;

		ClassLoaderDodge.sJNI_USE_NATIVE_AUDIO_SYSTEM = false;

		if (NativeCallManager.isUsingConnectionService()) {
			if (on) {
				setCallActiveSpeakerphone();
			} else {
				setCallActiveEarpiece();
			}

		} else {
			// With focus only a real change from a call state is applied, and CALL_UNKNOWN
			// switches either way.
			if (mHasFocus) {
				if (on && (mCurrentState == State.CALL_EARPIECE || mCurrentState == State.CALL_UNKNOWN)) {
					setCallActiveSpeakerphone();
				} else if (! on && (mCurrentState == State.CALL_SPEAKER || mCurrentState == State.CALL_UNKNOWN)) {
					setCallActiveEarpiece();
				}
			} else {
				// Without focus the platform speaker is flipped directly during a call, but only
				// while it is available, and the new path is pushed.
				if ((mCurrentState == State.CALL_EARPIECE || mCurrentState == State.CALL_SPEAKER || mCurrentState == State.CALL_UNKNOWN) && isSpeakerphoneAvailable()) {
					mAudioManager.setSpeakerphoneOn(on);
					pushCurrentAudioPath(on ? 2 : 1);
				}
			}
		}
	}

	/**
	 * Extends the connector's button callbacks with focus and speaker availability events,
	 * delivered to every registered listener.
	 */
	public interface AudioStateListener extends JabraConnector.JabraBluetoothListener {

		void onHeadsetFocusGained();

		void onHeadsetFocusLost();

		void onSpeakerphoneAvailable(boolean available);

	}

}
