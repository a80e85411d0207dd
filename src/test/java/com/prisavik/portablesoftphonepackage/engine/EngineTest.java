/*
 * Runs the engine through NativeInitializer and checks several things: what comes back through its
 * listener, how raw JNI messages are decoded by their flag, what the file mode of LogHandler
 * writes, and the numeric values of message, property and config ids. These classes keep static
 * state between tests. tearDown therefore clears the listener, stops the engine, drops the trace
 * and start handlers and finishes the log after every test.
 */
package com.prisavik.portablesoftphonepackage.engine;

import static com.prisavik.portablesoftphonepackage.mes.IMessageIds.MessageIdBottomUp;
import static com.prisavik.portablesoftphonepackage.mes.IMessageIds.MessageIdTopDown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prisavik.portablesoftphonepackage.mes.IConfigTypes;
import com.prisavik.portablesoftphonepackage.mes.IMessageIds.PropertyId;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Engine start, MES messages both ways, the native file logger and the message numbering. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * Output collected from the listener or the trace handler; its order is part of the
     * assertions.
     */
    private final List<String> got = new ArrayList<>();

    @After
    public void tearDown() {
        NativeInitializer.setListener(null);
        NativeInitializer.destroy("cp", "model");
        LogHandler.setTraceOutputHandler(null);
        LogHandler.setLogOnStart(null);
        LogHandler.finish();
    }

    @Test
    public void runningEngineAnswersControlMessagesThroughTheListener() {
        NativeInitializer.setListener((id, json) -> got.add(id + " " + json));
        assertTrue(NativeInitializer.initialize("state", "product", "1.0"));
        // Registration is answered with one registered event, while the hold request gets no
        // reply, so the listener sees a single message.
        assertTrue(NativeInitializer.sendJsonMessage(MessageIdTopDown.eMessageIdRegistrationRegister.numericValue(), "{}"));
        assertTrue(NativeInitializer.sendJsonMessage(MessageIdTopDown.eMessageIdCallHold.numericValue(), "{\"4\":\"1\"}"));
        assertEquals(List.of(MessageIdBottomUp.eMessageIdEvRegistrationRegistered.numericValue() + " {}"), got);

        // Once the engine is destroyed, sending fails and returns false.
        NativeInitializer.destroy("cp", "model");
        assertFalse(NativeInitializer.sendJsonMessage(MessageIdTopDown.eMessageIdPmesPing.numericValue(), "{}"));
    }

    @Test
    public void deliveryNeedsTheListenerAndDecodesByTheFlag() {
        // With no listener set, delivery is refused.
        assertFalse(NativeInitializer.gotJsonMessageJNI(3, "{}".getBytes(), true));
        NativeInitializer.setListener((id, json) -> got.add(json));
        // Latin-1 bytes with false and UTF-8 bytes with true must decode to the same string, so
        // the flag picks the decoding.
        assertTrue(NativeInitializer.gotJsonMessageJNI(3, "{\"1\":\"\u00e9\"}".getBytes(StandardCharsets.ISO_8859_1), false));
        assertTrue(NativeInitializer.gotJsonMessageJNI(3, "{\"1\":\"\u00e9\"}".getBytes(StandardCharsets.UTF_8), true));
        assertEquals(List.of("{\"1\":\"\u00e9\"}", "{\"1\":\"\u00e9\"}"), got);
    }

    @Test
    public void fileModeWritesFilteredLinesToTheLogFileAndTheTraceHandler() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        assertTrue(LogHandler.initialize(dir.getPath()));
        // The log file is psplog.txt inside the given directory.
        assertEquals(new File(dir, "psplog.txt").getPath(), LogHandler.getLogFilePathAndName());
        LogHandler.setTraceOutputHandler((level, tag, msg) -> got.add(level + " " + new String(tag) + ": " + new String(msg)));
        // INFO drops the debug line below, and FILE activation sends the remaining lines to both
        // the file and the trace handler.
        LogHandler.setLogLevel(LogHandler.LogLevel.INFO);
        LogHandler.setLogActivationLevel(LogHandler.LogActivationLevel.FILE);

        LogHandler.d("Net", "dropped at INFO");
        LogHandler.i("Net", "connected");
        LogHandler.e("Net", "timeout", new Exception("late"));
        // Starting the engine writes its own INFO line under the tag psp; it lands in the file
        // and, after the two Net lines, as entry 2 of the trace list.
        NativeInitializer.initialize("state", "product", "2.1");
        // finish must run before the file is read, so that every line is in it.
        assertTrue(LogHandler.finish());

        String log = new String(Files.readAllBytes(new File(dir, "psplog.txt").toPath()));
        // A file line is the level letter, the tag and the message joined by bars, with an
        // exception's text added after one more bar.
        assertTrue(log, log.startsWith("I Net | connected\nE Net | timeout | java.lang.Exception: late\n"));
        assertTrue(log, log.contains("I psp | engine started: product 2.1\n"));
        assertFalse(log.contains("dropped"));
        // The trace handler gets the numeric level, here 4 for INFO, instead of the letter.
        assertEquals("4 Net: connected", got.get(0));
        assertEquals("4 psp: engine started: product 2.1", got.get(2));

        // the next session's initialize keeps the previous log as the backup
        assertTrue(LogHandler.initialize(dir.getPath()));
        // The backup holds exactly the previous session's text.
        assertEquals(log, new String(Files.readAllBytes(new File(dir, "psplog.bak").toPath())));
    }

    @Test
    public void messageAndConfigNumbering() {
        // valueOf maps numbers back to enum constants and gives null where no constant has that
        // number.
        assertEquals(MessageIdTopDown.eMessageIdPmesMax, MessageIdTopDown.valueOf(999));
        assertEquals(MessageIdTopDown.eMessageIdCall, MessageIdTopDown.valueOf(3000));
        assertNull(MessageIdTopDown.valueOf(500));
        assertEquals(MessageIdBottomUp.eMessageIdEvMesMax, MessageIdBottomUp.valueOf(999));
        assertEquals(MessageIdBottomUp.eMessageIdEvCallIncomingAnswered, MessageIdBottomUp.valueOf(3014));
        assertNull(MessageIdBottomUp.valueOf(8000));
        // Property ids run from 0 to 61 with no gaps, and the values just outside both ends give
        // null.
        for (int i = 0; i <= 61; i++) {
            assertEquals(i, PropertyId.valueOf(i).numericValue());
        }
        assertNull(PropertyId.valueOf(62));
        assertNull(PropertyId.valueOf(-1));
        // stringValue is the decimal form of the numeric id.
        assertEquals("4", PropertyId.ePropertyCallId.stringValue());
        assertEquals("1001", IConfigTypes.ConfigId.eConfigRegistrarPort.stringValue());
    }
}
