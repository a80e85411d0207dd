/*
 * Exercises three util pieces under Robolectric: the main ContextExecutor, which holds
 * context-bound operations until a context is set; a CallbackRunnable, which does its work on a
 * worker thread and posts the boolean result to the main looper; and ProximitySensorListener,
 * which turns raw proximity values into near and far changes for an app listener. Each test
 * records what ran in the shared list seen and asserts on it. tearDown releases the main executor,
 * so a context or queued operation set in one test does not reach the next.
 */
package com.prisavik.portablesoftphonepackage.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Looper;

import com.prisavik.portablesoftphonepackage.util.sensor.ProximitySensorListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Context-bound operations, background work with a UI answer, the proximity readings. */
@RunWith(RobolectricTestRunner.class)
public class UtilJobsTest {
    /**
     * Filled by the callbacks under test and read by the assertions; JUnit makes a new test
     * instance per test method, so it starts empty each time.
     */
    private final List<String> seen = new ArrayList<>();

    @After
    public void tearDown() {
        ContextExecutor.releaseMainExecutor();
    }

    @Test
    public void operationsWaitForTheContextAndRunInOrder() {
        ContextExecutor executor = ContextExecutor.getMainExecutor();
        // With no context set, execute returns false and keeps the operation, so all three are
        // queued, including the one that throws; that gives the count of 3 below.
        assertFalse(executor.execute(c -> seen.add("first")));
        assertFalse(executor.execute(c -> { throw new IllegalStateException(); }));
        assertFalse(executor.execute(c -> seen.add("third " + (c == RuntimeEnvironment.getApplication()))));
        assertEquals(3, executor.getNrPending());
        // Setting the context drains the queue in order: "first" runs, the throwing operation does
        // not stop the drain, and the third sees the application context, so seen ends as
        // ["first", "third true"].
        executor.setContext(RuntimeEnvironment.getApplication());
        assertEquals(List.of("first", "third true"), seen);
        // Once a context is set, execute runs the operation at once and returns true, and seen
        // grows to 3.
        assertTrue(executor.execute(c -> seen.add("now")));
        assertEquals(3, seen.size());

        // After removeContext, the executor queues again, so "later" waits instead of running.
        executor.removeContext();
        assertFalse(executor.execute(c -> seen.add("later")));
        // Releasing discards the queued "later": setting a context on the executor returned next
        // runs nothing, and seen stays at 3.
        ContextExecutor.releaseMainExecutor();
        ContextExecutor.getMainExecutor().setContext(RuntimeEnvironment.getApplication());
        assertEquals(3, seen.size());
    }

    @Test
    public void backgroundResultIsPostedToTheMainThreadEvenAfterAFailure() throws Exception {
        // doInBackground throws here; the expected entry "false true" shows that the failure
        // becomes a false result and that postOnUiThread still runs on the main looper.
        Thread worker = new Thread(new CallbackRunnable() {
            @Override
            protected boolean doInBackground() {
                throw new IllegalStateException("camera busy");
            }

            @Override
            protected void postOnUiThread(boolean result) {
                seen.add(result + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        worker.start();
        // join makes sure the worker has queued its post before idleMainLooper runs it; without
        // the join, the idle could run before the post exists.
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("false true"), seen);
    }

    @Test
    public void proximityIsNearOrFarAndJitterEndsWithFarAndUnregisters() {
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(manager).addSensor(sensor);
        ProximitySensorListener proximity = new ProximitySensorListener(manager);
        SensorEventListener app = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                seen.add(String.valueOf((int) event.values[0]));
            }

            @Override
            public void onAccuracyChanged(Sensor s, int accuracy) {}
        };
        // The first registration succeeds; registering the same app listener again returns false.
        assertTrue(proximity.registerSensorListener(app, true));
        assertFalse(proximity.registerSensorListener(app, true));
        // raw 5 (first, far), 5 again (no change), 0 (near), 0 again (no change), then 3 between
        // the extremes (far)
        for (float raw : new float[] {5, 5, 0, 0, 3}) {
            // Readings go straight into onSensorChanged, and the app listener only hears changes,
            // reported as 1 for far and 0 for near: raw 5 gives "1", 0 gives "0", and 3 gives "1"
            // again.
            proximity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {raw}).build());
        }
        assertEquals(List.of("1", "0", "1"), seen);
        // fast changes: the first interval counts from time 0, so the eleventh change (a near
        // reading) is the first seen as jitter; it is reported as far and ends the readings
        for (int i = 0; i < 10; i++) {
            proximity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {i % 2 == 0 ? 5 : 0}).build());
        }
        // Three earlier entries plus eight from this burst make eleven; the last one reported is
        // far, and the listener is then no longer registered with the manager.
        assertEquals(11, seen.size());
        assertEquals("1", seen.get(10));
        assertFalse(shadowOf(manager).hasListener(proximity));
    }
}
