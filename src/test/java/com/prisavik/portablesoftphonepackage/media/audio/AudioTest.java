/*
 * Checks how AudioHandler turns the engine's audio calls for ringback, ringing, active, idle,
 * tones and paths into AudioManager, Vibrator and ToneGenerator state. It also checks how Telecom
 * routes, headset buttons and focus changes flow back as listener callbacks and engine pushes. The
 * engine's side is read from the LogHandler trace, where pushed() keeps the lines starting with
 * push, and listener records each callback in heard. Further tests cover the vendor headset
 * service over Messenger, MediaButtonReceiver clicks, Recorder and Player threads carrying samples
 * through the engine, and AudioBuffer. tearDown releases every singleton so no state leaks into
 * the next test.
 */
package com.prisavik.portablesoftphonepackage.media.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.Vibrator;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.KeyEvent;

import com.gnnetcom.jabraservice.Headset;
import com.prisavik.portablesoftphonepackage.calls.NativeCallManager;
import com.prisavik.portablesoftphonepackage.engine.NativeInitializer;
import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.DeviceDependentSettings;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToneGenerator;

/** The audio state the engine drives, Telecom's routes, headset buttons and the audio streams. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTest.SpeechTrack.class)
public class AudioTest {
    /** An AudioTrack that keeps the 16-bit samples written to it. */
    @Implements(AudioTrack.class)
    public static class SpeechTrack extends ShadowAudioTrack {
        /**
         * Static so the test can read what the shadow's track played, and copy-on-write because
         * the player thread adds samples while the test thread polls.
         */
        static final List<Short> played = new CopyOnWriteArrayList<>();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Every sample from offset up to size is recorded, and the full size is returned, so
            // the player never sees a short write.
            for (int i = offset; i < offset + size; i++) played.add(data[i]);
            return size;
        }
    }

    /**
     * Both lists can be appended from other threads while the test reads them, as the polling
     * loops below rely on.
     */
    private final List<String> engine = new CopyOnWriteArrayList<>();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Each callback becomes a short label, so the order of callbacks can be compared as one list.
     */
    private final AudioHandler.AudioStateListener listener = new AudioHandler.AudioStateListener() {
        @Override public void onHeadsetFocusGained() { heard.add("focus gained"); }
        @Override public void onHeadsetFocusLost() { heard.add("focus lost"); }
        @Override public void onSpeakerphoneAvailable(boolean available) { heard.add("speaker " + available); }
        @Override public void onHeadsetButtonClick() { heard.add("click"); }
        @Override public void onHeadsetButtonLongClick() { heard.add("long click"); }
        @Override public void onJabraServiceMissing() { heard.add("no jabra"); }
    };
    private Application app;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        audio = app.getSystemService(AudioManager.class);
        ContextExecutor.getMainExecutor().setContext(app);
        NativeInitializer.initialize("state", "product", "1");
        LogHandler.setTraceOutputHandler((level, tag, msg) -> engine.add(new String(msg)));
        AudioHandler.registerAudioStateListener(listener);
    }

    @After
    public void tearDown() {
        AudioHandler.unregisterAudioStateListener(listener);
        AudioHandler.release();
        MediaButtonReceiver.release();
        NativeCallManager.release(app);
        DeviceDependentSettings.release();
        ContextExecutor.releaseMainExecutor();
        LogHandler.setTraceOutputHandler(null);
    }

    /** Binds the headset vendor's service to {@code service}, connects a Jabra headset and rings. */
    private void ringWithAJabraHeadset(Messenger service) {
        // Robolectric returns the given binder when the handler binds to the vendor's explicit
        // service intent, so the test's Messenger plays that service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.gnnetcom.jabraservice.JabraService").setPackage("com.gnnetcom.jabraservice"),
                new ComponentName("com.gnnetcom.jabraservice", "JabraService"), service.getBinder());
        // The handler starts idle, then the ACL broadcast announces a Bluetooth device with the
        // vendor's address prefix, and the looper is idled so it is handled before ringing.
        AudioHandler.getInstance(app).setIdle();
        BluetoothDevice jabra = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:07:A4:11:22:33");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, jabra));
        ShadowLooper.idleMainLooper();
        AudioHandler.setRingingJNI();
    }

    private List<String> pushed() {
        List<String> pushes = new ArrayList<>();
        for (String line : engine) {
            if (line.startsWith("push")) pushes.add(line);
        }
        return pushes;
    }

    @Test
    public void engineDrivesRingbackRingingCallAndIdle() {
        // In vibrate mode, ringing is expected to start the vibrator.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        AudioHandler.setRingbackJNI();
        // Ringback is the first tone played.
        assertEquals(23, ShadowToneGenerator.getPlayedTones().get(0).type());

        AudioHandler.setRingingJNI();
        // Ringing switches to MODE_RINGTONE and reports focus gained.
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(List.of("focus gained"), heard);

        // Going active stops the vibrator and asks for focus on the voice call stream in
        // MODE_IN_COMMUNICATION.
        AudioHandler.setCallActiveJNI();
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(audio).getLastAudioFocusRequest().streamType);
        // Paths are numeric ids joined by commas; earpiece and speaker are 1 and 2, and choosing 2
        // turns the speakerphone on and returns 2.
        assertEquals("1,2", AudioHandler.getAvailableAudioPathsJNI());
        assertEquals(2, AudioHandler.setCurrentAudioPathJNI(2));
        assertTrue(audio.isSpeakerphoneOn());
        // the engine's tone index is the Tone ordinal: 2 is DTMF 1, 14 BUSY, 17 is out of range
        assertEquals(-1, AudioHandler.startToneJNI(2));
        AudioHandler.startToneJNI(14);
        AudioHandler.startToneJNI(17);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().get(1).type());
        assertEquals(ToneGenerator.TONE_SUP_BUSY, ShadowToneGenerator.getPlayedTones().get(2).type());
        // Three tones in all (ringback, DTMF 1 and busy), so index 17 played nothing.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size());

        // a wired headset takes over from the speaker
        audio.setWiredHeadsetOn(true);
        // The plug broadcast with state 1 makes the handler drop the speaker, report the speaker
        // unavailable and offer only path 4.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        ShadowLooper.idleMainLooper();
        assertFalse(audio.isSpeakerphoneOn());
        assertEquals("4", AudioHandler.getAvailableAudioPathsJNI());
        assertEquals(4, AudioHandler.getCurrentAudioPathJNI());

        // Going idle restores MODE_NORMAL, gives up focus and pushes path 0.
        AudioHandler.setIdleJNI();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertEquals(List.of("focus gained", "speaker false", "focus lost"), heard);
        // Each path change was pushed once and in order, while the available list was pushed only
        // once, after the headset arrived.
        assertEquals(List.of("pushCurrentAudioPath(1)", "pushCurrentAudioPath(2)", "pushCurrentAudioPath(4)",
                             "pushAvailableAudioPaths(4)", "pushCurrentAudioPath(0)"), pushed());
    }

    @Test
    public void telecomRouteOfTheCallReachesTheEngineAndSilenceStopsTheRinger() throws Exception {
        // This test goes through ConnectionService: in MANUAL mode the shadow holds the outgoing
        // request until allowOutgoingCall returns its Connection.
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_OWN_CALLS);
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
        telecom.setIsOutgoingCallPermitted(true);
        NativeCallManager.getInstance(app);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // the engine places a call; Telecom makes its connection and reports the speaker route
        java.lang.reflect.Method onPSPEvent = NativeCallManager.class.getDeclaredMethod("onPSPEvent", int.class, int.class, int.class, int.class, String[].class);
        // setAccessible lets the engine's call event be raised by reflection from this package.
        onPSPEvent.setAccessible(true);
        onPSPEvent.invoke(null, 3001, 5, 3, 0, new String[] {"s", "", "", "", "2001"});
        Connection connection = telecom.allowOutgoingCall(telecom.getLastOutgoingCall());
        java.lang.reflect.Method setState = Connection.class.getDeclaredMethod("setCallAudioState", CallAudioState.class);
        setState.setAccessible(true);
        // Telecom's route report is fed in by reflection: speaker is the current route, with
        // earpiece and speaker available.
        setState.invoke(connection, new CallAudioState(false, CallAudioState.ROUTE_SPEAKER,
                CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
        // The route becomes current path 2 and then available paths 1,2, pushed in that order.
        assertEquals(List.of("pushCurrentAudioPath(2)", "pushAvailableAudioPaths(1,2)"), pushed());
        assertEquals("1,2", AudioHandler.getAvailableAudioPathsJNI());

        AudioHandler.setRingingJNI();
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Silencing the Connection stops the vibrator that ringing started.
        connection.onSilence();
        assertFalse(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
    }

    @Test
    public void callTakesItsAudioBackWhenTheFocusReturns() {
        AudioHandler handler = AudioHandler.getInstance(app);
        AudioHandler.setCallActiveJNI();
        // Losing focus in a call drops the mode to NORMAL; regaining it restores
        // MODE_IN_COMMUNICATION only after a short delay, so the mode is checked before and after
        // 20 ms of looper time.
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        handler.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(List.of("focus gained", "focus lost", "focus gained"), heard);
        // Path 1 is pushed when the call goes active and again when focus returns.
        assertEquals(List.of("pushCurrentAudioPath(1)", "pushCurrentAudioPath(1)"), pushed());
    }

    @Test
    public void headsetHookClicksReachListenersAndTheEngine() throws Exception {
        // Two quick presses of the hook key are reported once, as a long click, and push long to
        // the engine.
        AudioHandler.getInstance(app).setIdle();
        MediaButtonReceiver receiver = new MediaButtonReceiver();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP, KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)));
        }
        assertEquals(List.of("long click"), heard);                   // a double click
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        // A single press is not reported during onReceive, so the test polls heard for up to three
        // seconds.
        long end = System.currentTimeMillis() + 3000;
        while (heard.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(List.of("long click", "click"), heard);
        // Each button event reaches the engine as well, long before short, matching heard.
        assertEquals(List.of("pushHeadsetButtonClick(long)", "pushHeadsetButtonClick(short)"), pushed());
    }

    @Test
    public void jabraHeadsetButtonsComeThroughItsService() {
        // Every message code the fake service receives, in order.
        List<Integer> requests = new ArrayList<>();
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                requests.add(msg.what);
                try {
                    if (msg.what == 300) {                          // the client registers: report the headset
                        Headset headset = new Headset();
                        headset.connected = Headset.ConnectStatus.CONNECTED;
                        headset.bluetoothAddress = "00:07:A4:11:22:33";
                        Message status = Message.obtain(null, 601);
                        Bundle data = new Bundle();
                        data.putSerializable("com.gnnetcom.jabraservice.headset", headset);
                        status.setData(data);
                        msg.replyTo.send(status);
                    } else if (msg.what == 500) {
                        msg.replyTo.send(Message.obtain(null, 501));
                    } else if (msg.what == 304 && msg.arg1 == 2) {
                        msg.replyTo.send(Message.obtain(null, 603, 0, 0));    // a button press
                    }
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        ringWithAJabraHeadset(service);
        ShadowLooper.idleMainLooper();
        // After registering, the handler sends 500, then 350, then three 304 requests.
        assertEquals(List.of(300, 500, 350, 304, 304, 304), requests);
        // The connected headset makes the speaker unavailable before ringing gains focus, and the
        // 603 reply is heard as a click.
        assertEquals(List.of("speaker false", "focus gained", "click"), heard);
    }

    @Test
    public void aJabraHeadsetThatReconnectsHasItsButtonsRegisteredAgain() throws Exception {
        List<Integer> requests = new ArrayList<>();
        // Holds the client's reply Messenger, so the test can send status messages as the service.
        Messenger[] client = new Messenger[1];
        Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                requests.add(msg.what);
                // Any message replaces it, so the latest client is the one used.
                client[0] = msg.replyTo;
                try {
                    if (msg.what == 500) msg.replyTo.send(Message.obtain(null, 501));
                } catch (RemoteException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        ringWithAJabraHeadset(service);
        Headset.ConnectStatus on = Headset.ConnectStatus.CONNECTED, off = Headset.ConnectStatus.DISCONNECTED;
        // Connected, disconnected, then connected again: the final request list shows 500, 350 and
        // three 304s once more, so the buttons are registered again.
        for (Headset.ConnectStatus status : new Headset.ConnectStatus[] {on, off, on}) {
            Headset headset = new Headset();
            headset.connected = status;
            Message msg = Message.obtain(null, 601);
            // getData creates the Bundle when there is none, so the headset can go straight into
            // it.
            msg.getData().putSerializable("com.gnnetcom.jabraservice.headset", headset);
            client[0].send(msg);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(List.of(300, 500, 350, 304, 304, 304, 500, 350, 304, 304, 304), requests);
    }

    @Test
    public void aRecorderTheDeviceRefusesEndsWithoutKillingItsThread() throws Exception {
        Recorder recorder = new Recorder(1000, 20, 1, 16, 42L);     // a rate AudioRecord rejects
        recorder.startRecording();
        // The recorder thread ends by itself; the join timeout keeps a hung thread from stalling
        // the test, and isRecording must then be false.
        recorder.join(5000);
        assertFalse(Recorder.isRecording());
    }

    @Test
    public void micFramesComeBackThroughTheEngineToThePlayer() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                // Each read fills the buffer with the marker 1000 and sleeps about as long as
                // capture at 8 kHz would take.
                Arrays.fill(buffer, offset, offset + size, (short) 1000);
                try {
                    Thread.sleep(size / 8);                         // 8 samples a ms at 8 kHz
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        List<Short> played = SpeechTrack.played;
        Recorder recorder = new Recorder(8000, 20, 1, 16, 42L);
        // The recorder and the player share the 8 kHz rate and the last argument 42L, and the test
        // expects the marker recorded by one to be played by the other.
        Player player = new Player(8000, 20, 42L);
        recorder.startRecording();
        player.startPlayback();
        long end = System.currentTimeMillis() + 5000;
        // Polls for up to five seconds until the marker sample reaches the shadow track.
        while (!played.contains((short) 1000) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(Recorder.isRecording());
        // Playback stops first, and once recording stops isRecording turns false.
        player.stopPlayback();
        recorder.stopRecording();
        assertFalse(Recorder.isRecording());
        assertTrue(played.contains((short) 1000));
        // Clears the static source so later tests do not read the marker.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void audioBufferKeepsTheNewestSamples() {
        // Holds at most 10 samples.
        AudioBuffer buffer = new AudioBuffer(10);
        short[] in = new short[25];
        for (short i = 0; i < in.length; i++) in[i] = i;
        buffer.write(in, 0, 8);
        buffer.write(in, 20, 5);                                     // overflow by 3 shifts 3 out
        assertArrayEquals(new short[] {3, 4, 5, 6, 7, 20, 21, 22, 23, 24}, buffer.toArray());
        buffer.write(in, 0, 25);                                     // longer than the capacity
        short[] out = new short[4];
        // Writing all 25 keeps only the last ten, 15 to 24; reading 4 takes 15 to 18 from the
        // front and leaves 6.
        buffer.readAndShift(out, 4);
        assertArrayEquals(new short[] {15, 16, 17, 18}, out);
        assertEquals(6, buffer.size());
        try {
            // Asking for 7 of the 6 samples throws BufferUnderflowException and removes nothing.
            buffer.readAndShift(new short[7], 7);
            throw new AssertionError("read past the end");
        } catch (BufferUnderflowException expected) {
            assertEquals(6, buffer.size());
        }
    }

    @Test
    public void jabraDevicesAreKnownByTheirAddressPrefix() {
        // A device counts only by its address prefix, matched without regard to case, so a prefix
        // one digit off or an empty string does not.
        assertTrue(AudioUtil.isJabraDevice("50:C9:71:00:00:01"));
        assertTrue(AudioUtil.isJabraDevice("00:07:a4:00:00:01"));
        assertFalse(AudioUtil.isJabraDevice("00:07:A5:00:00:01"));
        assertFalse(AudioUtil.isJabraDevice(""));
    }
}
