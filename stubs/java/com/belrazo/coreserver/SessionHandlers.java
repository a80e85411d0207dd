/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): the requests of the SDK itself (states, subscriptions, life cycle, crash reports,
 * device token) and signing in and out.
 */
package com.belrazo.coreserver;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class SessionHandlers {
    private SessionHandlers() {
    }

    static void register() {
        // Current state at once, then every change, all through onResponse.
        CoreServer.register("SUBSCIBE_NETWORK_STATE", (s, r) -> {
            s.subscribe(r.requestId, r.type, null);
            s.sendState(r.requestId, true);
            return Reply.pending();
        });
        CoreServer.register("SUBSCRIBE_USER_STATE", (s, r) -> {
            s.subscribe(r.requestId, r.type, null);
            s.sendState(r.requestId, false);
            return Reply.pending();
        });
        // The org of the signed-in user, again whenever the user joins one or signs in.
        CoreServer.register("SUBSCRIBE_GROUP_STATE", (s, r) -> {
            s.subscribe(r.requestId, r.type, (session, c) -> "org".equals(c.property)
                    && c.objectId.equals(session.userId) ? Reply.body("SUCCESS", org(session)) : null);
            return Reply.success(org(s));
        });
        CoreServer.register("SUBSCIBE_GCM_PUSH_NOTIFICATION", (s, r) -> {
            s.subscribe(r.requestId, r.type, (session, c) -> "notification".equals(c.property)
                    && c.objectId.equals(session.userId) ? Reply.body("SUCCESS", c.extra) : null);
            return Reply.success(new JSONObject());
        });
        // Usage now; an ERROR push for each upload refused by a storage limit.
        CoreServer.register("SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS", (s, r) -> {
            s.subscribe(r.requestId, r.type, (session, c) -> "storage".equals(c.property)
                    && c.objectId.equals(session.userId)
                    ? Reply.errorBody(c.extra.optInt("detail_code"), c.extra.optString("message"), c.extra) : null);
            Store.Obj user = s.server.store.get(s.userId);
            return Reply.success(user == null ? new JSONObject() : Reply.obj(
                    "cloud_storage_used", user.num("cloud_storage_used"),
                    "cloud_storage_max", user.num("cloud_storage_max"),
                    "monthly_upload_current", user.num("monthly_upload_current"),
                    "monthly_upload_max", user.num("monthly_upload_max")));
        });
        unsubscribe("UNSUBSCRIBE_GROUP_STATE", "SUBSCRIBE_GROUP_STATE");
        unsubscribe("UNSUBSCIBE_GCM_PUSH_NOTIFICATION", "SUBSCIBE_GCM_PUSH_NOTIFICATION");
        unsubscribe("UNSUBSCIBE_CLOUD_STORAGE_USAGE_STATUS", "SUBSCIBE_CLOUD_STORAGE_USAGE_STATUS");

        // The user's presence and the server's count of foreground entries.
        CoreServer.register("enter_foreground", (s, r) -> {
            s.foreground = true;
            Store.Obj user = s.server.store.get(s.userId);
            if (user != null) {
                user.set("presence", "online").set("foreground_count", user.num("foreground_count") + 1);
            }
            return Reply.success(null);
        });
        CoreServer.register("app_background", (s, r) -> {
            s.foreground = false;
            Store.Obj user = s.server.store.get(s.userId);
            if (user != null) {
                user.set("presence", "away");
            }
            return Reply.success(null);
        });
        CoreServer.register("SAVE_CACHE", (s, r) -> {
            try {
                s.saveCache();
                return Reply.success(null);
            } catch (IOException e) {
                return Reply.error(500, "cache not saved: " + e.getMessage());
            }
        });
        // The file goes to the server, under the signed-in user (or none).
        CoreServer.register("UPLOAD_CRASH_REPORT_FILE", (s, r) -> {
            File file = new File(String.valueOf(r.str("crash_file")));
            if (!file.isFile()) {
                return Reply.error(404, "no such file");
            }
            if (!s.connected()) {
                return Reply.error(503, "not connected");
            }
            byte[] content;
            try {
                content = Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                return Reply.error(500, e.getMessage());
            }
            s.server.crashReports.add(Reply.obj("user_id", s.userId == null ? "" : s.userId,
                    "name", file.getName(), "size", content.length,
                    "text", new String(content, StandardCharsets.UTF_8)));
            return Reply.success(null);
        });
        CoreServer.register("UPDATE_DEVICE_TOKEN", (s, r) -> {
            Store.Obj user = signedIn(s);
            String token = r.str("device_token");
            if (token == null || token.isEmpty()) {
                return Reply.error(400, "no device token");
            }
            if (!user.list("device_tokens").contains(token)) {
                user.addTo("device_tokens", token);
            }
            return Reply.success(null);
        });

        // data: email, password. Answered later: SUCCESS {user_id} or ERROR 401.
        CoreServer.register("LOGIN", (s, r) -> {
            if (s.userId != null) {
                return Reply.error(409, "already signed in");
            }
            if (!s.connected()) {
                return Reply.error(503, "not connected");
            }
            final String email = String.valueOf(r.str("email"));
            final String password = String.valueOf(r.str("password"));
            s.later(() -> {
                Store.Obj user = s.server.userByEmail(email);
                if (user == null || !password.equals(s.server.passwords.get(user.id))) {
                    s.send(r.requestId, Reply.errorBody(401, "wrong email or password", null));
                } else {
                    s.signIn(user);
                    s.send(r.requestId, Reply.body("SUCCESS", Reply.obj("user_id", user.id)));
                }
            });
            return Reply.pending();
        });
        // Drops the local cache and its key-chain password.
        CoreServer.register("LOGOUT", (s, r) -> {
            s.signOut();
            return Reply.success(null);
        });
    }

    private static void unsubscribe(String type, final String subscribedType) {
        CoreServer.register(type, (s, r) -> {
            Session.Subscription sub = s.subscription(r.requestId);
            if (sub == null || !sub.type.equals(subscribedType)) {
                return Reply.error(404, "no such subscription");
            }
            s.unsubscribe(r.requestId);
            return Reply.success(null);
        });
    }

    private static JSONObject org(Session s) {
        Store.Obj user = s.server.store.get(s.userId);
        Store.Obj org = user == null ? null : s.server.store.get(user.str("org_id"));
        return org == null ? new JSONObject() : Reply.obj("org_id", org.id, "org_name", org.str("name"));
    }

    /** The signed-in user; refuses with 401 without one. */
    static Store.Obj signedIn(Session s) {
        Store.Obj user = s.server.store.get(s.userId);
        if (user == null) {
            throw new Reply.Refused(401, "not signed in");
        }
        return user;
    }
}
