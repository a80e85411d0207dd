/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): the server's side. It holds the objects, the accounts, the proxies between client
 * and server and the crash reports it received, and tells the sessions what changed.
 */
package com.belrazo.coreserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Server {
    /** What changed: a property of an object, for one item of it, by an operation. */
    public static final class Change {
        public final String objectId;
        public final String property;
        public final String itemId;
        public final String operation;
        public final JSONObject extra;

        public Change(String objectId, String property, String itemId, String operation, JSONObject extra) {
            this.objectId = objectId;
            this.property = property;
            this.itemId = itemId;
            this.operation = operation;
            this.extra = extra;
        }
    }

    /** A proxy on the way to the server; it speaks one protocol: "http", "https" or "socks5". */
    static final class Proxy {
        final String protocol;
        final String user;
        final String password;
        final boolean denies;

        Proxy(String protocol, String user, String password, boolean denies) {
            this.protocol = protocol;
            this.user = user;
            this.password = password;
            this.denies = denies;
        }
    }

    public final Store store = new Store();
    /** Whether the server's certificate is signed by an authority clients trust. */
    public boolean certificateTrusted = true;
    /** Clients with a lower version (the second part of their app name) must upgrade. */
    public String minClientVersion;
    final Map<String, Proxy> proxies = new HashMap<>();
    final Map<String, String> passwords = new HashMap<>();
    final List<JSONObject> crashReports = new ArrayList<>();

    public String addUser(String email, String password, String firstName, String lastName) {
        Store.Obj user = store.create("user", null).set("email", email).set("first_name", firstName)
                .set("last_name", lastName).set("name", firstName + " " + lastName);
        passwords.put(user.id, password);
        return user.id;
    }

    Store.Obj userByEmail(String email) {
        for (Store.Obj user : store.all("user")) {
            if (user.str("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    public String addOrg(String name) {
        return store.create("org", null).set("name", name).id;
    }

    public void joinOrg(String userId, String orgId) {
        store.get(userId).set("org_id", orgId);
        store.get(orgId).addTo("members", userId);
        publish(new Change(userId, "org", orgId, "UPDATE", null));
    }

    public String addBinder(String name, String... memberIds) {
        Store.Obj binder = store.create("binder", null).set("name", name);
        for (String member : memberIds) {
            binder.addTo("members", member);
            store.get(member).addTo("binders", binder.id);
        }
        return binder.id;
    }

    public void addProxy(String host, int port, String protocol, String user, String password, boolean denies) {
        proxies.put(host + ":" + port, new Proxy(protocol, user, password, denies));
    }

    /** A meet on the host's calendar; a non-empty rrule makes it recur. */
    public String addMeet(String hostId, String topic, long startTime, String rrule, String timezone) {
        Store.Obj meet = store.create("meet", null).set("topic", topic).set("host", hostId)
                .set("start_time", startTime).set("rrule", rrule).set("timezone", timezone);
        store.get(hostId).addTo("meets", meet.id);
        return meet.id;
    }

    /** Ends the meet: the sessions that watch it are told. */
    public void endMeet(String meetId) {
        MeetHandlers.end(this, meetId);
    }

    /** The crash reports received: user_id (empty when anonymous), name, size and text. */
    public List<JSONObject> crashReports() {
        return crashReports;
    }

    /** Tells every open session; each passes it to its subscriptions. */
    public void publish(Change change) {
        for (Session session : CoreServer.sessions()) {
            session.onChange(change);
        }
    }
}
