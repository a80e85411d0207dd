/*
 * Shared fixture for the SDK tests. Before each test it resets the server, adds the users Ann and
 * Bob and starts one SDK on a fresh cache folder; after each test it cleans up every SDK that
 * start created. Helpers build configs, requests, files and uploads, run the main looper, and wrap
 * sendRequest so that a test gets back every reply collected once the looper has run. The events
 * list is filled both by listeners in tests and by the in-memory key-chain, so its order mixes the
 * two.
 */
package com.belrazo.isdk.impl;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belrazo.coreserver.CoreServer;
import com.belrazo.coreserver.Server;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.MxBinderSDKDB;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK as the app creates it (new MxBinderSdkImpl, init with context and config) over the
 * stand-in core, with a server holding the users Ann and Bob. Listener calls are written to
 * events as text.
 */
public abstract class SdkTestBase {
    /**
     * Each test gets fresh cache folders, which are deleted afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected Server server;
    protected String ann, bob;
    protected MxBinderSdkImpl sdk;
    protected final List<String> events = new ArrayList<>();
    /**
     * Database passwords keyed by user id, read and written through db.
     */
    protected final Map<String, String> keychain = new HashMap<>();
    /**
     * Every SDK made by start, so stopSdks can clean all of them up.
     */
    private final List<MxBinderSdkImpl> started = new ArrayList<>();

    /** A key-chain in memory that writes each call to events. */
    protected final MxBinderSDKDB db = new MxBinderSDKDB() {
        public String GetDBPassFromKeyChain(String key) {
            events.add("get " + key);
            // Returns "" when no password is stored, the same value the core wrapper gives without
            // a hook.
            return keychain.containsKey(key) ? keychain.get(key) : "";
        }

        public boolean RemoveDBPassFromKeyChain(String key) {
            events.add("remove " + key);
            // true only if a password was stored for the key.
            return keychain.remove(key) != null;
        }

        public boolean SetDBPassToKeyChain(String key, String password) {
            events.add("set " + key);
            keychain.put(key, password);
            return true;
        }
    };

    @Before
    public void startServer() throws IOException {
        CoreServer.reset();
        server = CoreServer.server();
        ann = server.addUser("ann@example.org", "pw-ann", "Ann", "Lee");
        bob = server.addUser("bob@example.org", "pw-bob", "Bob", "Ray");
        // Each SDK needs its own cache folder; starting two on one folder would share cached
        // state.
        sdk = start(config(tmp.newFolder()));
    }

    @After
    public void stopSdks() {
        for (MxBinderSdkImpl s : started) {
            s.cleanup();
        }
    }

    protected BinderSdkConfig config(File cache) {
        BinderSdkConfig config = new BinderSdkConfig();
        config.appName = "ucang/6.0.46/1/robolectric/15";
        config.cachePath = cache.getPath();
        config.domainUrl = "https://core.test";
        config.domainWss = "wss://core.test";
        return config;
    }

    protected MxBinderSdkImpl start(BinderSdkConfig config) {
        MxBinderSdkImpl s = new MxBinderSdkImpl();
        // The key-chain hook is set before init so any key-chain call made during init reaches it.
        s.setMxBinderSdbDbImpl(db);
        s.init(RuntimeEnvironment.getApplication(), config);
        started.add(s);
        // Runs the work that init queued, so the connection state is settled when start returns.
        idle();
        return s;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static JsonRequest request(String type, String objectId) {
        JsonRequest request = new JsonRequest(type);
        // A random id for each request keeps listener registrations apart; a repeated id would
        // replace the earlier listener.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(objectId);
        return request;
    }

    /** Sends the request and returns every reply its listener got, after the main thread ran. */
    protected static List<JsonResponse> send(MxBinderSdk s, JsonRequest request) {
        final List<JsonResponse> replies = new ArrayList<>();
        // The listener keeps every reply, including pending and progress replies.
        s.sendRequest(request, (response, id) -> replies.add(response));
        idle();
        return replies;
    }

    protected static void login(MxBinderSdk s, String email, String password) {
        JsonRequest request = request("LOGIN", null);
        request.addDataItem("email", email);
        request.addDataItem("password", password);
        send(s, request);
    }

    protected static JsonResponse comment(MxBinderSdk s, String binderId, String text) {
        JsonRequest request = request("CREATE_COMMENT", binderId);
        request.addDataItem("text", text);
        // Returns the response from sendBytesRequest directly and registers no listener.
        return s.sendBytesRequest(request, null);
    }

    protected File file(String name, String text) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    protected JsonRequest upload(String binderId, String path) {
        JsonRequest request = request("UPLOAD_ORIGINAL_FILE", binderId);
        request.addDataItem("path", path);
        // An empty name; the tests expect the name to be taken from the path.
        request.addDataItem("name", "");
        return request;
    }
}
