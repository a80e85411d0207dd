/*
 * Sets up Robolectric tests of SDK screens. Before each test it clears app state, resets the
 * in-process core server, adds two users and a binder they share, initializes the SDK and signs
 * the first user in, running the main looper after each step. Subclasses call open to launch a
 * fragment the way the SDK does and get it back from the stack activity, and use idle and waitFor
 * to let asynchronous work finish. After each test the activity is torn down, any meeting in
 * progress is left, and app state is cleared again.
 */
package com.belrazo.binder.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.coreserver.CoreServer;
import com.belrazo.coreserver.Server;
import com.belrazo.coreserver.Store;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.R;
import com.belrazo.sdk.common.ApiCallback;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * An SDK screen opened the way the SDK opens one (UIDevice.showAdaptiveUI into MXStackActivity)
 * against the stand-in core, with Ann signed in and her binder "Plans" with Bob.
 */
public abstract class SdkScreenTest {
    protected Server server;
    protected Store store;
    protected Application app;
    protected String ann, bob, binderId;
    protected ActivityController<MXStackActivity> controller;
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startSdk() {
        // Clearing the app delegate before resetting the core keeps state left by an earlier test
        // away from this test's fresh server.
        ApplicationDelegate.getInstance().cleanup(true);
        CoreServer.reset();
        server = CoreServer.server();
        store = server.store;
        ann = server.addUser("ann@example.org", "pw-ann", "Ann", "Lee");
        bob = server.addUser("bob@example.org", "pw-bob", "Bob", "Ray");
        binderId = server.addBinder("Plans", ann, bob);
        app = RuntimeEnvironment.getApplication();
        ChatClient.initialize(app, "https://localhost", "ucang");
        // Running the looper here lets initialization finish its posted work before sign-in
        // starts, and the later idle lets sign-in finish before the test body runs.
        idle();
        ChatClient.linkWithAccount("ann@example.org", "pw-ann", new ApiCallback<Void>() {
            public void onCompleted(Void result) {
            }

            public void onError(int errorCode, String errorMsg) {
                // A sign-in error becomes an assertion error that carries the server's code and
                // message.
                throw new AssertionError(errorCode + " " + errorMsg);
            }
        });
        idle();
    }

    @After
    public void stopSdk() {
        // Only open sets the controller, so tests that never open a screen skip the lifecycle
        // teardown.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInst().leaveMeet();
        }
        ApplicationDelegate.getInstance().cleanup(true);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is checked before each round, so a condition that already holds returns at
        // once; otherwise each round checks the deadline, idles the looper and sleeps 10 ms.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
        }
    }

    protected Fragment open(Class<? extends Fragment> screen, Bundle args) {
        // Under Robolectric the start request is only recorded, so the next line takes that intent
        // and builds the activity from it; the screen class and arguments reach MXStackActivity
        // the way the SDK packs them.
        UIDevice.showAdaptiveUI(app, Navigator.getActivity(8), screen, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        controller = Robolectric.buildActivity(MXStackActivity.class, intent).setup();
        idle();
        // This is null when no fragment sits in the stack container.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.layout_stack);
    }
}
