/*
 * Base for Robolectric model tests: before each test it resets the in-process core server, seeds
 * two users and a binder they share, initialises the shared SDK against that server with a fresh
 * cache folder, signs in as the first user and binds a BinderObject to the binder. The main looper
 * is drained after init and after sign-in so their queued work finishes before the test body.
 * Subclasses read callback outcomes from events through cb or into, and stopCore cleans the SDK up
 * after each test.
 */
package com.belrazo.binder.model;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.coreserver.CoreServer;
import com.belrazo.coreserver.Server;
import com.belrazo.coreserver.Store;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.protocol.JsonRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's shared SDK (SdkFactory) over the stand-in core, with Ann signed in and a binder
 * "Plans" of Ann and Bob. Callback results are written to events as text.
 */
public abstract class ModelTestBase {
    /**
     * Gives each test a new folder for the SDK cache and for files made by file().
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected Server server;
    protected Store store;
    protected String ann, bob, binderId;
    protected MxBinderSdk sdk;
    protected BinderObject binder;
    /**
     * JUnit builds a new instance per test, so events starts empty in each one and holds outcomes
     * in the order callbacks fire.
     */
    protected final List<String> events = new ArrayList<>();

    @Before
    public void startCore() throws IOException {
        // Reset comes first so users and binders of earlier tests are gone before new ones are
        // added.
        CoreServer.reset();
        server = CoreServer.server();
        store = server.store;
        ann = server.addUser("ann@example.org", "pw-ann", "Ann", "Lee");
        bob = server.addUser("bob@example.org", "pw-bob", "Bob", "Ray");
        binderId = server.addBinder("Plans", ann, bob);
        sdk = SdkFactory.getBinderSdk();
        BinderSdkConfig config = new BinderSdkConfig();
        config.appName = "ucang/6.0.46/1/robolectric/15";
        config.cachePath = tmp.newFolder("cache").getPath();
        config.domainUrl = "https://core.test";
        config.domainWss = "wss://core.test";
        sdk.init(config);
        // Lets init finish before the sign-in request is sent.
        idle();
        signIn("ann@example.org", "pw-ann");
        binder = new BinderObject();
        binder.setObjectId(binderId);
    }

    @After
    public void stopCore() {
        sdk.cleanup();
    }

    protected void signIn(String email, String password) {
        JsonRequest request = new JsonRequest("LOGIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("email", email);
        request.addDataItem("password", password);
        // No callback is passed, so a failed sign-in is not reported here; only idle() makes the
        // request run.
        sdk.sendRequest(request, null);
        idle();
    }

    protected static void idle() {
        // Runs every task queued on the main looper; tests call it after each asynchronous
        // request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected File file(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        // Writes the text as UTF-8, replacing any file of that name.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** A callback that writes "<tag> ok <result>" or "<tag> error <code> <message>" to events. */
    protected <T> Interactor.Callback<T> cb(final String tag) {
        return new Interactor.Callback<T>() {
            @Override
            public void onCompleted(T result) {
                // The result joins the text by string conversion, so a null result gives "ok
                // null".
                events.add(tag + " ok " + result);
            }

            @Override
            public void onError(int errorCode, String message) {
                events.add(tag + " error " + errorCode + " " + message);
            }
        };
    }

    /** A callback that keeps its result in the list. */
    protected static <T> Interactor.Callback<T> into(final List<T> results) {
        return new Interactor.Callback<T>() {
            @Override
            public void onCompleted(T result) {
                results.add(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                // An error fails the test at the point it is delivered, inside idle().
                throw new AssertionError(errorCode + " " + message);
            }
        };
    }
}
