/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): the requests of the model's entities and interactors (com.belrazo.binder.model)
 * beyond the feeds and file imports of BinderHandlers: downloads of property values, loading a
 * binder and its owner's caps, members, files and to-dos, signers, the user's profile, caps and
 * org tags, desktop agents, and the local user directory.
 */
package com.belrazo.coreserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ModelHandlers {
    /** Access type of a member who may only read. */
    static final int ACCESS_VIEWER = 100;

    /** Upload file ids whose upload was cancelled before it finished. */
    private static final Set<String> sCancelled = new HashSet<>();
    private static final Map<String, String> sReserved = new HashMap<>();

    private ModelHandlers() {
    }

    /**
     * Keeps the feed and file ids of GET_UPLOAD_FEED_ID paired: a voice message uploaded with the
     * feed id (upload_id) gets the file id for its comment.
     */
    static JSONObject reserve(JSONObject ids) {
        synchronized (CoreServer.LOCK) {
            sReserved.put(ids.optString("upload_feed_id"), ids.optString("upload_file_id"));
        }
        return ids;
    }

    /** The id for a new comment: the file id reserved with the upload id of a voice message. */
    static String commentId(Session s, Request r, File media) {
        String reserved = media == null ? null : sReserved.remove(String.valueOf(r.str("upload_id")));
        return reserved != null ? reserved : s.server.store.newId("comment");
    }

    /** Whether the upload of this file id was cancelled; asking forgets it. */
    static boolean cancelled(String uploadFileId) {
        synchronized (CoreServer.LOCK) {
            return uploadFileId != null && sCancelled.remove(uploadFileId);
        }
    }

    static void register() {
        // obj, item?, data.property: the value is the path of a file on the server; it is copied
        // into the core's cache. PENDING now, then progress {done_size, total_size}, then
        // SUCCESS {<property>: local path}; 404 when the property names no file.
        CoreServer.register("RETRIEVE_PROPERTY", (s, r) -> {
            final Store.Obj node = readable(s, r.objectId, r.itemId);
            final String property = String.valueOf(r.str("property"));
            final File source = new File(node.str(property));
            if (node.str(property).isEmpty() || !source.isFile()) {
                return Reply.error(404, "no " + property);
            }
            s.later(() -> {
                long size = source.length();
                s.send(r.requestId, Reply.body("PENDING", Reply.obj("done_size", 0L, "total_size", size)));
                File target = new File(new File(s.cacheFolder(), "downloads/" + node.id), source.getName());
                try {
                    target.getParentFile().mkdirs();
                    Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    s.send(r.requestId, Reply.errorBody(500, "download failed: " + e.getMessage(), null));
                    return;
                }
                s.send(r.requestId, Reply.body("PENDING", Reply.obj("done_size", size, "total_size", size)));
                s.send(r.requestId, Reply.body("SUCCESS", Reply.obj(property, target.getPath())));
            });
            return Reply.pending();
        });

        CoreServer.register("LOAD_BOARD", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            return Reply.success(Reply.obj("board_id", binder.id, "name", binder.str("name")));
        });
        // data.sequence: the binder's object with it, {id, type: its kind upper case}; {} for none.
        CoreServer.register("RETRIEVE_ENTITY_BY_SEQUENCE", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            for (String kind : new String[]{"feed", "flow", "todo", "page", "file", "comment"}) {
                for (Store.Obj obj : s.server.store.all(kind)) {
                    if (obj.owner.equals(binder.id) && obj.num("sequence") == r.num("sequence")) {
                        return Reply.success(Reply.obj("id", obj.id, "type", kind.toUpperCase()));
                    }
                }
            }
            return Reply.success(new JSONObject());
        });
        // What the binder's owner allows: whether the binder has delegates of the owner, and the
        // tags of the owner's org.
        CoreServer.register("RETRIEVE_BOARD_OWNER_CAP", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            Store.Obj owner = s.server.store.get(binder.str("owner"));
            Store.Obj org = owner == null ? null : s.server.store.get(owner.str("org_id"));
            return Reply.success(Reply.obj("has_board_owner_delegate", !binder.list("delegates").isEmpty(),
                    "tags", tags(org)));
        });
        // data: user_ids, emails (people without an account get a pending one), access_type
        // (100 viewer, 200 editor), message, notify. Viewers may not invite (403).
        CoreServer.register("INVITE_BOARD_MEMBERS", (s, r) -> {
            Store.Obj binder = writable(s, r.objectId);
            List<String> invited = new ArrayList<>();
            for (String userId : r.strings("user_ids")) {
                Store.Obj user = s.server.store.get(userId);
                if (user == null || !"user".equals(user.kind)) {
                    return Reply.error(404, "no such user " + userId);
                }
                invited.add(userId);
            }
            for (String email : r.strings("emails")) {
                Store.Obj user = s.server.userByEmail(email);
                if (user == null) {
                    user = s.server.store.create("user", null).set("email", email).set("name", email)
                            .set("is_pending", true);
                }
                invited.add(user.id);
            }
            if (invited.isEmpty()) {
                return Reply.error(400, "nobody to invite");
            }
            for (String userId : invited) {
                if (!binder.list("members").contains(userId)) {
                    binder.addTo("members", userId);
                    s.server.store.get(userId).addTo("binders", binder.id);
                    if (r.num("access_type") <= ACCESS_VIEWER) {
                        binder.addTo("viewers", userId);
                    }
                    s.server.publish(new Server.Change(binder.id, "members", userId, "ADD", null));
                }
            }
            return Reply.success(Reply.obj("user_ids", new JSONArray(invited)));
        });

        // item: the file; data: name, order_number, is_order_sign.
        CoreServer.register("UPDATE_SIGNATURE_FILE", (s, r) -> {
            Store.Obj binder = writable(s, r.objectId);
            Store.Obj file = BinderHandlers.item(s, binder, r.itemId, "file");
            BinderHandlers.copy(r, file, "name", "order_number", "is_order_sign");
            s.server.publish(new Server.Change(binder.id, "signature_files", file.id, "UPDATE", null));
            return Reply.success(null);
        });
        // data.file_ids: removed from the binder and its folders, with their feeds.
        CoreServer.register("DELETE_FILES", (s, r) -> {
            Store.Obj binder = writable(s, r.objectId);
            List<Store.Obj> files = new ArrayList<>();
            for (String id : r.strings("file_ids")) {
                files.add(BinderHandlers.item(s, binder, id, "file"));
            }
            for (Store.Obj file : files) {
                deleteFile(s, binder, file);
            }
            return Reply.success(null);
        });
        // data.file_id: a file still uploading never appears; one already there is deleted.
        CoreServer.register("CANCEL_UPLOAD_FILE", (s, r) -> {
            Store.Obj binder = writable(s, r.objectId);
            String id = r.str("file_id");
            Store.Obj file = s.server.store.find(binder.id, id);
            if (file != null && "file".equals(file.kind)) {
                deleteFile(s, binder, file);
            } else {
                sCancelled.add(id);
            }
            return Reply.success(null);
        });
        // item: the to-do; its creator or an editor removes it with its feed.
        CoreServer.register("DELETE_TODO", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            Store.Obj todo = BinderHandlers.item(s, binder, r.itemId, "todo");
            if (!todo.str("creator").equals(s.userId)) {
                writable(s, binder.id);
            }
            todo.set("is_deleted", true);
            binder.removeFrom("todos", todo.id);
            s.server.publish(new Server.Change(binder.id, "todos", todo.id, "DELETE", null));
            BinderHandlers.removeFeed(s, binder, todo.str("base_object_feed"));
            return Reply.success(null);
        });

        // obj: the binder, item: a page of a file sent for signing; data.signees [{user_id} or
        // {email}]: each becomes a signer of the file, in order. People without an account get a
        // pending one and sign anonymously. SUCCESS {signee_ids}.
        CoreServer.register("CREATE_SIGNEES", (s, r) -> {
            Store.Obj binder = writable(s, r.objectId);
            Store.Obj page = BinderHandlers.item(s, binder, r.itemId, "page");
            Store.Obj file = BinderHandlers.item(s, binder, page.str("file"), "file");
            JSONArray signees = r.data.optJSONArray("signees");
            if (signees == null || signees.length() == 0) {
                return Reply.error(400, "no signees");
            }
            JSONArray created = new JSONArray();
            for (int i = 0; i < signees.length(); i++) {
                JSONObject entry = signees.getJSONObject(i);
                Store.Obj user;
                boolean anonymous = false;
                if (entry.has("user_id")) {
                    user = s.server.store.get(entry.getString("user_id"));
                } else {
                    user = s.server.userByEmail(entry.getString("email"));
                    if (user == null) {
                        user = s.server.store.create("user", null).set("email", entry.getString("email"))
                                .set("name", entry.getString("email")).set("is_pending", true);
                        anonymous = true;
                    }
                }
                if (user == null || !"user".equals(user.kind)) {
                    return Reply.error(404, "no such user");
                }
                long now = System.currentTimeMillis();
                Store.Obj signee = s.server.store.create("signee", binder.id).set("actor", user.id)
                        .set("current_signature", file.id).set("is_anonymous", anonymous)
                        .set("created_time", now).set("updated_time", now);
                file.addTo("signees", signee.id);
                created.put(signee.id);
            }
            s.server.publish(new Server.Change(binder.id, "signature_files", file.id, "UPDATE", null));
            return Reply.success(Reply.obj("signee_ids", created));
        });
        // data.signee_id, then initials_text (save_to_profile: also the user's own), signature and
        // signature_image; only the signer may change them.
        CoreServer.register("UPDATE_SIGNEE", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            Store.Obj signee = BinderHandlers.item(s, binder, r.str("signee_id"), "signee");
            if (!signee.str("actor").equals(s.userId)) {
                return Reply.error(403, "not the signer");
            }
            BinderHandlers.copy(r, signee, "initials_text", "signature", "signature_image");
            signee.set("updated_time", System.currentTimeMillis());
            if (r.data.optBoolean("save_to_profile") && r.has("initials_text")) {
                s.server.store.get(s.userId).set("initials_text", r.str("initials_text"));
            }
            return Reply.success(null);
        });

        // data: initials_text and/or signature (the path of an image; "" removes it).
        CoreServer.register("UPDATE_MY_PROFILE", (s, r) -> {
            Store.Obj user = SessionHandlers.signedIn(s);
            String signature = r.str("signature");
            if (signature != null && !signature.isEmpty() && !new File(signature).isFile()) {
                return Reply.error(404, "no such image");
            }
            BinderHandlers.copy(r, user, "initials_text", "signature");
            return Reply.success(null);
        });
        CoreServer.register("RETRIEVE_USER_CAP", (s, r) -> {
            JSONObject cap = SessionHandlers.signedIn(s).props.optJSONObject("cap");
            return Reply.success(cap == null ? new JSONObject() : cap);
        });
        // The tags of the org named by object_id, else of the user's own org.
        CoreServer.register("RETRIEVE_ORG_TAGS", (s, r) -> {
            Store.Obj user = SessionHandlers.signedIn(s);
            Store.Obj named = s.server.store.get(r.objectId);
            return Reply.success(tags(named != null && "org".equals(named.kind) ? named
                    : s.server.store.get(user.str("org_id"))));
        });

        // obj: the user, item: one of the user's agents; data.entry_id (a file on the agent's
        // desktop), to_board_id: the file is added to that binder.
        CoreServer.register("XE_AGENT_IMPORT_ENTRY", (s, r) -> {
            Store.Obj user = SessionHandlers.signedIn(s);
            Store.Obj agent = s.server.store.find(user.id, r.itemId);
            if (agent == null || !"agent".equals(agent.kind) || !user.id.equals(r.objectId)) {
                return Reply.error(404, "no such agent");
            }
            Store.Obj entry = s.server.store.find(agent.owner, r.str("entry_id"));
            if (entry == null || !agent.list("entries").contains(entry.id)) {
                return Reply.error(404, "no such entry");
            }
            if (!agent.flag("is_online")) {
                return Reply.error(503, "agent offline");
            }
            File file = new File(entry.str("path"));
            if (!file.isFile()) {
                return Reply.error(404, "no such file");
            }
            Store.Obj binder = writable(s, r.str("to_board_id"));
            Reply refused = BinderHandlers.limits(s, file.length());
            if (refused != null) {
                return refused;
            }
            BinderHandlers.count(s, file.length());
            return Reply.success(BinderHandlers.fileId(BinderHandlers.addFile(s, binder, null, r, file, "file", null)));
        });

        // data.user_id, or data.name (the user part of a SIP address or e-mail): a user the
        // signed-in user knows (itself, members of its binders, its org). {user_id} or {}.
        CoreServer.register("FIND_LOCAL_USER", (s, r) -> {
            Store.Obj me = SessionHandlers.signedIn(s);
            Set<String> known = new HashSet<>();
            known.add(me.id);
            for (String binderId : me.list("binders")) {
                known.addAll(s.server.store.get(binderId).list("members"));
            }
            Store.Obj org = s.server.store.get(me.str("org_id"));
            if (org != null) {
                known.addAll(org.list("members"));
            }
            String name = r.str("name");
            for (String id : known) {
                Store.Obj user = s.server.store.get(id);
                String email = user.str("email");
                String local = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
                if (id.equals(r.str("user_id")) || (name != null && (name.equalsIgnoreCase(user.str("sip_user_name"))
                        || name.equalsIgnoreCase(local)))) {
                    return Reply.success(Reply.obj("user_id", id));
                }
            }
            return Reply.success(new JSONObject());
        });
    }

    /** An object the user may read: of a binder the user is in, the user itself, or a user. */
    private static Store.Obj readable(Session s, String objectId, String itemId) {
        Store.Obj node = s.server.store.find(objectId, itemId);
        Store.Obj top = node == null ? null : s.server.store.get(node.owner);
        if (top != null && "user".equals(top.kind)) {
            SessionHandlers.signedIn(s);
            Store.Obj holder = s.server.store.get(objectId);
            if (holder != null && "binder".equals(holder.kind)) {
                BinderHandlers.binder(s, holder.id);
            }
            return node;
        }
        return BinderHandlers.visible(s, node);
    }

    /** The binder, for a member who is no viewer; else refused (403 for a viewer). */
    static Store.Obj writable(Session s, String binderId) {
        Store.Obj binder = BinderHandlers.binder(s, binderId);
        if (binder.list("viewers").contains(s.userId)) {
            throw new Reply.Refused(403, "viewers may not change the binder");
        }
        return binder;
    }

    private static void deleteFile(Session s, Store.Obj binder, Store.Obj file) {
        file.set("is_deleted", true);
        if (binder.removeFrom("files", file.id)) {
            s.server.publish(new Server.Change(binder.id, "files", file.id, "DELETE", null));
        }
        for (Store.Obj folder : s.server.store.all("folder")) {
            if (folder.owner.equals(binder.id) && folder.removeFrom("files", file.id)) {
                s.server.publish(new Server.Change(folder.id, "files", file.id, "DELETE", null));
            }
        }
        if (!file.str("feed").isEmpty()) {
            BinderHandlers.removeFeed(s, binder, file.str("feed"));
        }
    }

    private static JSONObject tags(Store.Obj org) {
        JSONObject tags = org == null ? null : org.props.optJSONObject("tags");
        return tags == null ? new JSONObject() : tags;
    }
}
