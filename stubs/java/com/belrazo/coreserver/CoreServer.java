/*
 * Stand-in for the collaboration SDK's native core (libmxisdkcore) and the server behind it, both
 * vendor parts not to be had here. The JNI shim stubs/native/mxisdkcore hands every native of
 * com.belrazo.isdk.core.MxBinderSdkCoreWrapper to the static methods below; they keep the
 * server's objects in memory (Server, Store) and answer each request from them. Every core
 * instance (native handle) is a Session. Asynchronous replies and pushes are delivered in order on
 * the main thread, through the wrapper's onResponse up-call (CoreUpcalls).
 *
 * Protocol: see Request (what the SDK sends) and Reply (what it gets back). Property lookups
 * name (object id, item id or "", property) as Store.find does; a missing object or property
 * reads as "", 0, false or an empty array.
 *
 * To answer a new request type, register a RequestHandler under the type (see SessionHandlers
 * and BinderHandlers): it reads the Request, changes the Store, and returns Reply.success(data),
 * Reply.error(code, message) (or throws Reply.Refused), or Reply.pending() after queueing the
 * later replies with session.later(...) and session.send(requestId, body). A subscription is
 * session.subscribe(requestId, type, watcher); a change is told to every watcher with
 * server.publish(new Server.Change(objectId, property, itemId, operation, extra)).
 */
package com.belrazo.coreserver;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CoreServer {
    /** Answers one request type. A JSONException answers error 400, a Reply.Refused its own error. */
    public interface RequestHandler {
        Reply handle(Session session, Request request) throws JSONException;
    }

    static final Object LOCK = new Object();
    private static final Map<String, RequestHandler> sHandlers = new HashMap<>();
    private static final Map<Long, Session> sSessions = new LinkedHashMap<>();
    private static Server sServer = new Server();

    static {
        SessionHandlers.register();
        BinderHandlers.register();
        MeetHandlers.register();
        ModelHandlers.register();
        FileHandlers.register();
        PagerHandlers.register();
    }

    private CoreServer() {
    }

    public static void register(String type, RequestHandler handler) {
        sHandlers.put(type, handler);
    }

    /** The server's side, where users, orgs, binders and proxies are set up. */
    public static Server server() {
        synchronized (LOCK) {
            return sServer;
        }
    }

    /** A fresh, empty server; the open core instances lose their sessions. */
    public static void reset() {
        synchronized (LOCK) {
            for (Session session : sSessions.values()) {
                session.open = false;
            }
            sSessions.clear();
            sServer = new Server();
        }
    }

    static List<Session> sessions() {
        return new ArrayList<>(sSessions.values());
    }

    /** Runs task on the main thread, after what was posted before it, unless the session closed. */
    static void post(final Session session, final Runnable task) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (LOCK) {
                    if (session.open) {
                        task.run();
                    }
                }
            }
        });
    }

    // ---- entry points of the JNI shim, one per native of MxBinderSdkCoreWrapper ----

    /**
     * The slots as the SDK fills them: appPath is the cache folder, appName the client's user
     * agent; the proxy flags are http, socks5 and https; slot 23 asks for a strict check of the
     * server's certificate. A cache folder that is not an absolute path or cannot be created fails
     * init.
     */
    static boolean init(long handle, String nativeLibraryPath, String appPath, String appName, String wssUrl,
                        String url, boolean crossDCEnable, String resourceUrlCn, String resourceUrlUs,
                        boolean disablePushConnection, boolean subscriptionDataOff, String domainEmail,
                        boolean hasProxy, boolean http, boolean socks5, boolean https, boolean certAuth,
                        int proxyType, String proxyHost, int proxyPort, boolean proxyAuth, String proxyUser,
                        String proxyPassword, boolean strictSslCheck, String certOrganization,
                        String certCommonName, boolean sslCertCheckOff, String pemString) {
        synchronized (LOCK) {
            File folder = new File(String.valueOf(appPath));
            if (!folder.isAbsolute() || !(folder.isDirectory() || folder.mkdirs())) {
                return false;
            }
            Session session = new Session(handle, sServer, appPath, appName);
            session.setProxy(hasProxy, http, socks5, https, proxyHost, proxyPort, proxyAuth, proxyUser, proxyPassword);
            session.strictSslCheck = strictSslCheck;
            sSessions.put(handle, session);
            session.restoreCache();
            return true;
        }
    }

    static void uninit(long handle) {
        synchronized (LOCK) {
            Session session = sSessions.remove(handle);
            if (session != null) {
                session.open = false;
            }
        }
    }

    static String sendRequest(long handle, String text, String requestId) {
        synchronized (LOCK) {
            Session session = sSessions.get(handle);
            if (session == null) {
                return Reply.error(410, "core instance is gone").wire();
            }
            Request request;
            try {
                request = new Request(text, requestId);
            } catch (JSONException e) {
                return Reply.error(400, "bad request: " + e.getMessage()).wire();
            }
            Session.Subscription old = session.subscription(request.requestId);
            if (old != null && old.type.equals(request.type)) {
                // the request of a running subscription, sent again, ends it
                session.unsubscribe(request.requestId);
                return Reply.success(null).wire();
            }
            RequestHandler handler = sHandlers.get(request.type);
            if (handler == null) {
                return Reply.error(400, "unknown request type " + request.type).wire();
            }
            try {
                return handler.handle(session, request).wire();
            } catch (JSONException e) {
                return Reply.error(400, "bad request: " + e.getMessage()).wire();
            } catch (Reply.Refused e) {
                return Reply.error(e.detailCode, e.getMessage()).wire();
            }
        }
    }

    static String sendBinaryRequest(long handle, byte[] request, String requestId) {
        return sendRequest(handle, new String(request, StandardCharsets.UTF_8), requestId);
    }

    /** Lookups name the object and, optionally, an item in it, as Store.find does. */
    private static Store.Obj lookup(long handle, String objectId, String itemId) {
        Session session = sSessions.get(handle);
        return session == null ? null : session.server.store.find(objectId, itemId);
    }

    static boolean getPropertyBool(long handle, String objectId, String itemId, String name) {
        synchronized (LOCK) {
            Store.Obj obj = lookup(handle, objectId, itemId);
            return obj != null && obj.flag(name);
        }
    }

    static int getPropertyInt(long handle, String objectId, String itemId, String name) {
        synchronized (LOCK) {
            Store.Obj obj = lookup(handle, objectId, itemId);
            return obj == null ? 0 : obj.props.optInt(name);
        }
    }

    static long getPropertyLong(long handle, String objectId, String itemId, String name) {
        synchronized (LOCK) {
            Store.Obj obj = lookup(handle, objectId, itemId);
            return obj == null ? 0 : obj.num(name);
        }
    }

    static String getPropertyString(long handle, String objectId, String itemId, String name) {
        synchronized (LOCK) {
            Store.Obj obj = lookup(handle, objectId, itemId);
            return obj == null ? "" : obj.str(name);
        }
    }

    static String[] getPropertyStringArray(long handle, String objectId, String itemId, String name) {
        synchronized (LOCK) {
            Store.Obj obj = lookup(handle, objectId, itemId);
            JSONArray array = obj == null ? null : obj.props.optJSONArray(name);
            String[] result = new String[array == null ? 0 : array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.optString(i);
            }
            return result;
        }
    }

    /** The network type codes of MxBinderSdk.NetworkType; 0 means no network. */
    static long setReachabilityNetworkStatus(long handle, int networkType) {
        synchronized (LOCK) {
            Session session = sSessions.get(handle);
            if (session == null) {
                return -1;
            }
            session.networkType = networkType;
            session.refresh();
            return 0;
        }
    }

    /** The flags in the order of init's slots 12 to 16. */
    static long reconnectWithProxy(long handle, boolean hasProxy, boolean http, boolean socks5, boolean https,
                                   boolean certAuth, int proxyType, String proxyHost, int proxyPort,
                                   boolean proxyAuth, String proxyUser, String proxyPassword) {
        synchronized (LOCK) {
            Session session = sSessions.get(handle);
            if (session == null) {
                return -1;
            }
            session.setProxy(hasProxy, http, socks5, https, proxyHost, proxyPort, proxyAuth, proxyUser, proxyPassword);
            session.refresh();
            return 0;
        }
    }
}
