/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): one core instance, that is one native handle. It holds the connection to the
 * server (network, proxy, certificate check), the signed-in user, the local cache and the running
 * subscriptions, and makes the core's up-calls.
 */
package com.belrazo.coreserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Session {
    /** Turns a change on the server into a push for one subscription, or null to skip it. */
    public interface Watcher {
        JSONObject onChange(Session session, Server.Change change);
    }

    static final class Subscription {
        final String requestId;
        final String type;
        final Watcher watcher;

        Subscription(String requestId, String type, Watcher watcher) {
            this.requestId = requestId;
            this.type = type;
            this.watcher = watcher;
        }
    }

    static final String CACHE_FILE = "mxcore_cache.json";

    final long handle;
    final Server server;
    final String appPath;
    final String appName;
    volatile boolean open = true;

    int networkType = -1; // not reported yet: taken as reachable
    boolean strictSslCheck;
    private boolean hasProxy, http, socks5, https, proxyAuth;
    private String proxyHost, proxyUser, proxyPassword;
    private int proxyPort;

    String userId;
    boolean foreground = true;
    private final Map<String, Subscription> subscriptions = new LinkedHashMap<>();
    private String lastNetworkState;
    private String lastUserState;

    Session(long handle, Server server, String appPath, String appName) {
        this.handle = handle;
        this.server = server;
        this.appPath = appPath;
        this.appName = appName;
    }

    public Server server() {
        return server;
    }

    public String userId() {
        return userId;
    }

    public String cacheFolder() {
        return appPath;
    }

    // ---- subscriptions and delivery ----

    public void subscribe(String requestId, String type, Watcher watcher) {
        subscriptions.put(requestId, new Subscription(requestId, type, watcher));
    }

    Subscription subscription(String requestId) {
        return requestId == null ? null : subscriptions.get(requestId);
    }

    public boolean unsubscribe(String requestId) {
        return subscriptions.remove(requestId) != null;
    }

    /** Delivers body to the listener of requestId through onResponse, later, on the main thread. */
    public void send(final String requestId, final JSONObject body) {
        later(new Runnable() {
            @Override
            public void run() {
                CoreUpcalls.onResponse(handle, body.toString(), requestId);
            }
        });
    }

    /** Runs task later, on the main thread, after what this core queued before. */
    public void later(Runnable task) {
        CoreServer.post(this, task);
    }

    /** Sends body to every subscription of the given type. */
    public void sendTo(String type, JSONObject body) {
        for (Subscription s : new ArrayList<>(subscriptions.values())) {
            if (s.type.equals(type)) {
                send(s.requestId, body);
            }
        }
    }

    void onChange(Server.Change change) {
        for (Subscription s : new ArrayList<>(subscriptions.values())) {
            JSONObject body = s.watcher == null ? null : s.watcher.onChange(this, change);
            if (body != null) {
                send(s.requestId, body);
            }
        }
    }

    // ---- connection and user state ----

    void setProxy(boolean hasProxy, boolean http, boolean socks5, boolean https, String host, int port,
                  boolean auth, String user, String password) {
        this.hasProxy = hasProxy;
        this.http = http;
        this.socks5 = socks5;
        this.https = https;
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyAuth = auth;
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    /**
     * {ERROR_CODE, ERROR_CODE_TYPE} of the way to the server, {0, 0} when it is open: no network
     * 100/20; an unknown proxy or one speaking none of the enabled protocols 9/30 (failed); a
     * proxy that refuses 4/30 (denied) or wants other credentials 13/30 (password); an untrusted
     * certificate under a strict check 100/40.
     */
    int[] route() {
        if (networkType == 0) {
            return new int[]{100, 20};
        }
        if (hasProxy) {
            Server.Proxy proxy = server.proxies.get(proxyHost + ":" + proxyPort);
            boolean speaks = proxy != null && ("http".equals(proxy.protocol) && http
                    || "https".equals(proxy.protocol) && https || "socks5".equals(proxy.protocol) && socks5);
            if (!speaks) {
                return new int[]{9, 30};
            }
            if (proxy.denies) {
                return new int[]{4, 30};
            }
            if (proxy.user != null && !(proxyAuth && proxy.user.equals(proxyUser)
                    && proxy.password.equals(proxyPassword))) {
                return new int[]{13, 30};
            }
        }
        if (strictSslCheck && !server.certificateTrusted) {
            return new int[]{100, 40};
        }
        return new int[]{0, 0};
    }

    public boolean connected() {
        return route()[0] == 0;
    }

    JSONObject networkBody() {
        int[] route = route();
        String state = route[0] == 0 ? "NETWORK_STATE_CONNECTED" : "NETWORK_STATE_DISCONNECTED";
        return Reply.body("SUCCESS", Reply.obj("state", state, "ERROR_CODE", route[0], "ERROR_CODE_TYPE", route[1]));
    }

    /** USER_STATE_NONE without a user, else ONLINE or OFFLINE by the connection. */
    JSONObject userBody() {
        String state = userId == null ? "USER_STATE_NONE" : connected() ? "USER_STATE_ONLINE" : "USER_STATE_OFFLINE";
        return Reply.body("SUCCESS", Reply.obj("state", state, "user_id", userId, "detail_code", detailCode()));
    }

    /** 10 when the server wants a newer client than the one named in appName, else 0. */
    private int detailCode() {
        if (server.minClientVersion == null) {
            return 0;
        }
        String[] parts = appName == null ? new String[0] : appName.split("/", -1);
        return parts.length < 2 || compareVersions(parts[1], server.minClientVersion) < 0 ? 10 : 0;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Sends the current network (or user) state to requestId, a new subscription. */
    void sendState(String requestId, boolean network) {
        JSONObject body = network ? networkBody() : userBody();
        if (network) {
            lastNetworkState = body.toString();
        } else {
            lastUserState = body.toString();
        }
        send(requestId, body);
    }

    /** Pushes the network and the user state to their subscribers where they changed. */
    void refresh() {
        String network = networkBody().toString();
        if (!network.equals(lastNetworkState)) {
            lastNetworkState = network;
            sendTo("SUBSCIBE_NETWORK_STATE", networkBody());
        }
        String user = userBody().toString();
        if (!user.equals(lastUserState)) {
            lastUserState = user;
            sendTo("SUBSCRIBE_USER_STATE", userBody());
        }
    }

    // ---- signing in and out, the local cache and its key-chain password ----

    void signIn(Store.Obj user) {
        String password = CoreUpcalls.getDBPass(handle, user.id);
        if (password == null || password.isEmpty()) {
            byte[] bytes = new byte[16];
            new SecureRandom().nextBytes(bytes);
            password = hex(bytes);
            CoreUpcalls.setDBPass(handle, user.id, password);
        }
        userId = user.id;
        refresh();
        if (!user.str("org_id").isEmpty()) {
            server.publish(new Server.Change(user.id, "org", user.str("org_id"), "UPDATE", null));
        }
    }

    void signOut() {
        if (userId != null) {
            CoreUpcalls.removeDBPass(handle, userId);
            new File(appPath, CACHE_FILE).delete();
            userId = null;
            refresh();
        }
    }

    /** Writes the signed-in user, with a check value of its key-chain password, to the cache folder. */
    void saveCache() throws IOException {
        JSONObject cache = Reply.obj("user_id", userId,
                "db_check", userId == null ? null : digest(CoreUpcalls.getDBPass(handle, userId)));
        try (FileOutputStream out = new FileOutputStream(new File(appPath, CACHE_FILE))) {
            out.write(cache.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Signs the cached user in again, if the key-chain still holds the password the cache was saved with. */
    void restoreCache() {
        File file = new File(appPath, CACHE_FILE);
        if (!file.isFile()) {
            return;
        }
        try {
            JSONObject cache = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Store.Obj user = server.store.get(cache.optString("user_id", null));
            String password = user == null ? null : CoreUpcalls.getDBPass(handle, user.id);
            if (password != null && !password.isEmpty() && digest(password).equals(cache.optString("db_check"))) {
                userId = user.id;
            }
        } catch (IOException | JSONException e) {
            // an unreadable cache is dropped
        }
    }

    private static String digest(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
