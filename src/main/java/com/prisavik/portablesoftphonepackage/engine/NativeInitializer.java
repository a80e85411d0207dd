package com.prisavik.portablesoftphonepackage.engine;

import android.util.Log;

import java.nio.charset.StandardCharsets;

/**
 * Contains external methods that are necessary to access native code.
 */
public final class NativeInitializer {
    static {
        // The engine library holds every native of the package; it is loaded before the engine's
        // first call.
        System.loadLibrary("psp");
    }

    /**
     * Native method call for destroying the core engine.
     */
    public static native void destroy(String cpName, String model);

    /**
     * Implement this interface if your application should receive messages from PSP.
     */
    public interface PspMessageListener {
        /**
         * Receive json message from PSP to be handled inside the application.<br/>
         *
         * @param messageId   a unique id identifying this message
         * @param messageJson the json string to be parsed
         */
        void onMessageReceived(int messageId, String messageJson);
    }

    /**
     * Holds at most one listener. setListener replaces it, and null stops delivery.
     */
    private static PspMessageListener mPspMessageListener;

    private NativeInitializer() {}

    /**
     * @param isUtf8Encoded it shall be true if the messageBuffer is encoded using UTF8, ISO_8859_1 will be
     * enforced otherwise
     * @return true if the message was successfully handled by the app
     */
    public static boolean gotJsonMessageJNI(final int messageId, final byte[] messageBuffer, final boolean isUtf8Encoded) {
        // The UTF-8 branch uses the platform default charset, which is UTF-8 on Android.
        final String messageJson = isUtf8Encoded ? new String(messageBuffer) : new String(messageBuffer, StandardCharsets.ISO_8859_1);
        return notifyNewMessageReceivedJNI(messageId, messageJson);
    }

    private static boolean notifyNewMessageReceivedJNI(final int messageId, final String messageJson) {
        boolean result = false;
        // The listener is read once into a local so the null check and the call use the same
        // listener, even if setListener runs concurrently.
        final PspMessageListener listener = mPspMessageListener;
        if (listener != null) {
            listener.onMessageReceived(messageId, messageJson);
            result = true;
        } else {
            // Without a listener the message is only logged, and the false result reports it as
            // unhandled.
            Log.w("NativeInitializer", "notifyNewMessageReceivedJNI() unable to deliver message: " + messageJson);
        }
        return result;
    }

    /**
     * Native method call for initializing the core engine.
     */
    public static native boolean initialize(String stateFilePath, String productName, String productVersion);

    public static native boolean sendJsonMessage(final int messageId, final String messageJson);

    public static void setListener(PspMessageListener listener) {
        mPspMessageListener = listener;
    }
}
