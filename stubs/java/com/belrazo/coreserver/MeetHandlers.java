/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): starting, joining and leaving a meet, inviting to it, and the meet's end told to
 * the ones in it.
 */
package com.belrazo.coreserver;

import org.json.JSONObject;

final class MeetHandlers {
    private MeetHandlers() {
    }

    static void register() {
        // object_id: the meet. SUCCESS {meet_id, topic, host}; 404 no such meet, 410 it ended.
        CoreServer.register("MEET_JOIN", (s, r) -> {
            Store.Obj user = SessionHandlers.signedIn(s);
            Store.Obj meet = meet(s, r.objectId);
            if (meet.flag("ended")) {
                return Reply.error(410, "meet ended");
            }
            if (!meet.list("participants").contains(user.id)) {
                meet.addTo("participants", user.id);
            }
            return Reply.success(Reply.obj("meet_id", meet.id, "topic", meet.str("topic"), "host", meet.str("host")));
        });
        // object_id: a scheduled meet to start, or none for a new one named data.topic, hosted by
        // the user. SUCCESS {meet_id, topic, host}; 404 no such meet, 410 it ended.
        CoreServer.register("MEET_START", (s, r) -> {
            Store.Obj user = SessionHandlers.signedIn(s);
            Store.Obj meet;
            if (r.objectId == null) {
                meet = s.server.store.get(s.server.addMeet(user.id, String.valueOf(r.str("topic")),
                        System.currentTimeMillis(), "", ""));
            } else {
                meet = meet(s, r.objectId);
                if (meet.flag("ended")) {
                    return Reply.error(410, "meet ended");
                }
            }
            meet.set("started", true);
            if (!meet.list("participants").contains(user.id)) {
                meet.addTo("participants", user.id);
            }
            return Reply.success(Reply.obj("meet_id", meet.id, "topic", meet.str("topic"), "host", meet.str("host")));
        });
        // data.user_ids, data.emails: added to the meet's invitees. 404 no such meet.
        CoreServer.register("MEET_INVITE", (s, r) -> {
            SessionHandlers.signedIn(s);
            Store.Obj meet = meet(s, r.objectId);
            for (String key : new String[]{"user_ids", "emails"}) {
                for (String invitee : r.strings(key)) {
                    if (!meet.list("invitees").contains(invitee)) {
                        meet.addTo("invitees", invitee);
                    }
                }
            }
            return Reply.success(null);
        });
        CoreServer.register("MEET_LEAVE", (s, r) -> {
            Store.Obj user = SessionHandlers.signedIn(s);
            meet(s, r.objectId).removeFrom("participants", user.id);
            return Reply.success(null);
        });
        // Pushes {state: "ENDED"} once the meet ends.
        CoreServer.register("SUBSCRIBE_MEET", (s, r) -> {
            final String meetId = meet(s, r.objectId).id;
            s.subscribe(r.requestId, r.type, (session, c) -> meetId.equals(c.objectId) && "state".equals(c.property)
                    ? Reply.body("SUCCESS", Reply.obj("meet_id", meetId, "state", c.operation)) : null);
            return Reply.success(Reply.obj("meet_id", meetId, "state", "STARTED"));
        });
    }

    private static Store.Obj meet(Session s, String meetId) {
        Store.Obj meet = meetId == null ? null : s.server.store.get(meetId);
        if (meet == null || !"meet".equals(meet.kind)) {
            throw new Reply.Refused(404, "no such meet");
        }
        return meet;
    }

    /** Ends the meet on the server side and tells every session watching it. */
    static void end(Server server, String meetId) {
        server.store.get(meetId).set("ended", true);
        server.publish(new Server.Change(meetId, "state", null, "ENDED", new JSONObject()));
    }
}
