/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): the requests on binders and what they hold (lists, feeds, comments, files, todos).
 * Every request names its binder as object_id and needs a signed-in member of it.
 */
package com.belrazo.coreserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class BinderHandlers {
    /** A list property whose entries are worked out on each request rather than stored. */
    interface ListProvider {
        JSONArray entries(Session session, Store.Obj node, Request request) throws JSONException;
    }

    static final int FEED_COMMENT = 102;
    static final int FEED_FILE = 200;
    static final int FEED_TODO = 600;

    private static final Map<String, ListProvider> sProviders = new HashMap<>();

    private BinderHandlers() {
    }

    static void register() {
        // obj, item?, data.property: the ids listed under the property, each with its kind
        // ("FILE", "PAGE", ...); with subscribe, later ADD/UPDATE/DELETE pushes of that list.
        CoreServer.register("RETRIEVE_LIST", (s, r) -> {
            Store.Obj node = visible(s, s.server.store.find(r.objectId, r.itemId));
            final String property = String.valueOf(r.str("property"));
            ListProvider provider = sProviders.get(property);
            JSONArray entries = provider != null ? provider.entries(s, node, r) : entries(s, node.list(property));
            if (r.subscribe) {
                final String nodeId = node.id;
                s.subscribe(r.requestId, r.type, (session, c) -> nodeId.equals(c.objectId) && property.equals(c.property)
                        ? Reply.body("SUCCESS", Reply.obj(property, new JSONArray().put(change(c)))) : null);
            }
            return Reply.success(Reply.obj(property, entries));
        });
        // A meet's start times in data.period_begin..period_end; a recurring one is expanded by the
        // host's iCal parser (the onGetRecurrenceEvents up-call).
        sProviders.put("meets", (s, node, r) -> {
            long begin = r.num("period_begin"), end = r.has("period_end") ? r.num("period_end") : Long.MAX_VALUE;
            JSONArray result = new JSONArray();
            for (String id : node.list("meets")) {
                Store.Obj meet = s.server.store.get(id);
                long start = meet.num("start_time");
                long[] times = meet.str("rrule").isEmpty() ? new long[]{start}
                        : CoreUpcalls.recurrenceEvents(s.handle, meet.str("timezone"), start, meet.str("rrule"), begin, end);
                for (int i = 0; times != null && i < times.length; i++) {
                    if (times[i] >= begin && times[i] < end) {
                        result.put(Reply.obj("id", id, "start_time", times[i]));
                    }
                }
            }
            return result;
        });

        // Snapshot: "data" is the array of feed ids; pushes: data.feeds [{id, operation, event?}].
        CoreServer.register("RETRIEVE_BOARD_FEEDS_V1", (s, r) -> {
            final Store.Obj binder = binder(s, r.objectId);
            if (r.subscribe) {
                s.subscribe(r.requestId, r.type, (session, c) -> binder.id.equals(c.objectId) && "feeds".equals(c.property)
                        ? Reply.body("SUCCESS", Reply.obj("feeds", new JSONArray().put(change(c)))) : null);
            }
            return Reply.success(new JSONArray(binder.list("feeds")));
        });
        // data.start_feed (a feed's sequence), prev_count, next_count, each optional (a missing
        // count is 0; without start_feed and prev_count, all feeds): feeds as JSON text.
        CoreServer.register("GET_FEEDS_BY_PAGINATION", (s, r) -> {
            Store.Obj binder = binder(s, r.objectId);
            List<String> feeds = binder.list("feeds");
            int at = feeds.size();
            if (r.has("start_feed")) {
                for (at = 0; at < feeds.size() && s.server.store.get(feeds.get(at)).num("sequence") < r.num("start_feed"); at++) {
                }
            }
            int before = r.has("prev_count") ? (int) r.num("prev_count") : r.has("start_feed") ? 0 : feeds.size();
            int from = Math.max(0, at - before);
            int to = Math.min(feeds.size(), at + (r.has("next_count") ? (int) r.num("next_count") : 0));
            JSONArray page = new JSONArray();
            for (String id : feeds.subList(from, to)) {
                Store.Obj feed = s.server.store.get(id);
                page.put(Reply.obj("id", id, "sequence", feed.num("sequence"), "type", feed.num("type")).toString());
            }
            return Reply.success(Reply.obj("feeds", page));
        });

        // data: text, rich_text, mentioned_user_ids, custom_info, original_*; a comment feed.
        CoreServer.register("CREATE_COMMENT", (s, r) -> comment(s, r, binder(s, r.objectId), null));
        CoreServer.register("CREATE_INSTANT_COMMENT", (s, r) -> comment(s, r, binder(s, r.str("to_board_id")), null));
        // A voice message: data.path (the recording), duration, upload_id (a reserved feed id).
        CoreServer.register("UPLOAD_COMMENT", (s, r) -> {
            File file = new File(String.valueOf(r.str("path")));
            if (!file.isFile()) {
                return Reply.error(404, "no such file");
            }
            return comment(s, r, binder(s, r.objectId), file);
        });
        CoreServer.register("UPDATE_COMMENT", (s, r) -> {
            Store.Obj binder = binder(s, r.objectId);
            Store.Obj comment = item(s, binder, r.str("comment_id"), "comment");
            if (!comment.str("creator").equals(s.userId)) {
                return Reply.error(403, "not the author");
            }
            copy(r, comment, "text", "rich_text", "mentioned_user_ids", "custom_info", "is_modified");
            comment.set("updated_time", System.currentTimeMillis());
            s.server.publish(new Server.Change(binder.id, "feeds", comment.str("feed"), "UPDATE", null));
            return Reply.success(null);
        });
        CoreServer.register("DELETE_COMMENT", (s, r) -> {
            Store.Obj binder = binder(s, r.objectId);
            Store.Obj comment = item(s, binder, r.str("comment_id"), "comment");
            if (!comment.str("creator").equals(s.userId)) {
                return Reply.error(403, "not the author");
            }
            comment.set("is_deleted", true);
            removeFeed(s, binder, comment.str("feed"));
            return Reply.success(null);
        });
        // item: the feed; the favourite is the signed-in user's own.
        CoreServer.register("FEED_SET_FAVORITE", (s, r) -> favorite(s, r, true));
        CoreServer.register("FEED_REMOVE_FAVORITE", (s, r) -> favorite(s, r, false));
        CoreServer.register("FEED_SET_STATUS", (s, r) -> {
            Store.Obj binder = binder(s, r.objectId);
            Store.Obj feed = item(s, binder, r.itemId, "feed");
            feed.set("status", r.num("status"));
            s.server.publish(new Server.Change(binder.id, "feeds", feed.id, "UPDATE", null));
            return Reply.success(null);
        });
        CoreServer.register("BOARD_CREATE_WEBAPP_TOKEN", (s, r) -> {
            Store.Obj feed = item(s, binder(s, r.objectId), r.itemId, "feed");
            byte[] bytes = new byte[12];
            new SecureRandom().nextBytes(bytes);
            StringBuilder token = new StringBuilder(feed.id).append('.');
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            feed.addTo("account_link_tokens", token.toString());
            return Reply.success(Reply.obj("account_link_token", token.toString()));
        });
        CoreServer.register("BOARD_DELETE_RESOURCE", (s, r) -> {
            Store.Obj binder = binder(s, r.objectId);
            Store.Obj feed = item(s, binder, r.str("feed_id"), "feed");
            for (String key : new String[]{"comment", "file", "todo"}) {
                Store.Obj resource = s.server.store.get(feed.str(key));
                if (resource != null) {
                    resource.set("is_deleted", true);
                }
            }
            removeFeed(s, binder, feed.id);
            return Reply.success(null);
        });
        // data.feed_id, then to_new_board_name, or to_board_id with an optional to_folder_id.
        CoreServer.register("BOARD_COPY_RESOURCE", (s, r) -> {
            Store.Obj binder = binder(s, r.objectId);
            Store.Obj feed = item(s, binder, r.str("feed_id"), "feed");
            Store.Obj target;
            if (r.has("to_new_board_name")) {
                target = s.server.store.get(s.server.addBinder(r.str("to_new_board_name"), s.userId));
            } else {
                target = binder(s, r.str("to_board_id"));
            }
            Store.Obj folder = r.has("to_folder_id") ? item(s, target, r.str("to_folder_id"), "folder") : null;
            Store.Obj copy = addFeed(s, target, null, (int) feed.num("type"));
            for (String key : new String[]{"comment", "file", "todo"}) {
                Store.Obj resource = s.server.store.get(feed.str(key));
                if (resource != null) {
                    Store.Obj twin = s.server.store.create(resource.kind, target.id);
                    for (String name : names(resource.props)) {
                        if (!"sequence".equals(name)) {
                            twin.set(name, resource.props.get(name));
                        }
                    }
                    twin.set("feed", copy.id);
                    copy.set(key, twin.id);
                    if (!"comment".equals(key)) {
                        (folder != null && "file".equals(key) ? folder : target).addTo(key + "s", twin.id);
                    }
                }
            }
            return Reply.success(Reply.obj("board_id", target.id, "feed_id", copy.id));
        });
        // data: name, note?, mentioned_user_ids? (the assignees).
        CoreServer.register("CREATE_TODO", (s, r) -> {
            Store.Obj binder = binder(s, r.objectId);
            if (r.str("name") == null || r.str("name").isEmpty()) {
                return Reply.error(400, "no name");
            }
            Store.Obj todo = s.server.store.create("todo", binder.id).set("binder_id", binder.id)
                    .set("creator", s.userId).set("created_time", System.currentTimeMillis());
            copy(r, todo, "name", "note", "mentioned_user_ids");
            binder.addTo("todos", todo.id);
            Store.Obj feed = addFeed(s, binder, null, FEED_TODO);
            feed.set("todo", todo.id);
            todo.set("base_object_feed", feed.id);
            return Reply.success(Reply.obj("todo_id", todo.id, "feed_id", feed.id));
        });

        // Ids for a feed and a file that an upload will use (upload_id, upload_file_id).
        CoreServer.register("GET_UPLOAD_FEED_ID", (s, r) -> {
            binder(s, r.objectId);
            return Reply.success(ModelHandlers.reserve(Reply.obj("upload_feed_id", s.server.store.newId("feed"),
                    "upload_file_id", s.server.store.newId("file"))));
        });
        // data: path (or, with option use_file_descriptor, a resource the host resolves through
        // GetFileDescriptor), name, upload_id, upload_file_id, custom_info; item: folder.
        // PENDING now, then progress (PENDING, data.progress) and the result through onResponse.
        CoreServer.register("UPLOAD_ORIGINAL_FILE", (s, r) -> {
            final Store.Obj binder = binder(s, r.objectId);
            final Store.Obj folder = r.itemId == null ? null : item(s, binder, r.itemId, "folder");
            String path = String.valueOf(r.str("path"));
            if (r.option.optBoolean("use_file_descriptor")) {
                String resolved = CoreUpcalls.getFileDescriptor(s.handle, path);
                path = resolved != null && resolved.matches("\\d+") ? "/proc/self/fd/" + resolved : resolved;
            }
            final File file = new File(String.valueOf(path));
            if (!file.isFile()) {
                return Reply.error(404, "no such file");
            }
            Reply refused = limits(s, file.length());
            if (refused != null) {
                return refused;
            }
            final long size = file.length();
            final String feedId = r.has("upload_id") ? r.str("upload_id") : null;
            // Nothing is uploaded anywhere in this stub: after one PENDING with the fixed progress
            // 0.5 (a 1000-byte file reports done_size 500 of total_size 1000), the file is
            // recorded with its local path as content_path, whereas the real core sends the file's
            // bytes to the server.
            s.later(() -> {
                JSONObject half = Reply.obj("progress", 0.5, "done_size", size / 2, "total_size", size);
                s.send(r.requestId, Reply.body("PENDING", half));
                s.later(() -> {
                    if (s.userId == null || ModelHandlers.cancelled(r.str("upload_file_id"))) {
                        s.send(r.requestId, Reply.errorBody(s.userId == null ? 401 : 499, s.userId == null ? "signed out" : "cancelled", null));
                        return;
                    }
                    Store.Obj created = addFile(s, binder, folder, r, file, "file", feedId);
                    count(s, size);
                    s.send(r.requestId, Reply.body("SUCCESS", fileId(created)));
                });
            });
            return Reply.pending();
        });
        // obj, item: a file; data.property: content_path or resource_with_annotation_path. The
        // content is fetched into <cache folder>/<user>/resources/<file>/: PENDING now, then
        // progress (PENDING, data.progress) and SUCCESS with the local path under the property.
        CoreServer.register("DOWNLOAD_RESOURCE", (s, r) -> {
            Store.Obj file = item(s, binder(s, r.objectId), r.itemId, "file");
            final File source = new File(file.str("content_path"));
            if (!source.isFile()) {
                return Reply.error(404, "no content");
            }
            final String property = String.valueOf(r.str("property"));
            final File target = new File(new File(new File(new File(s.appPath, s.userId), "resources"), file.id),
                    new File(file.str("name").isEmpty() ? source.getName() : file.str("name")).getName());
            s.later(() -> {
                s.send(r.requestId, Reply.body("PENDING", Reply.obj("progress", 0.5,
                        "done_size", source.length() / 2, "total_size", source.length())));
                s.later(() -> {
                    try {
                        target.getParentFile().mkdirs();
                        // In this stub the download is a local copy of the file named by the
                        // item's content_path, preceded by a fixed progress of 0.5, whereas the
                        // real core fetches the content from the server.
                        java.nio.file.Files.copy(source.toPath(), target.toPath(),
                                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                        s.send(r.requestId, Reply.body("SUCCESS", Reply.obj(property, target.getPath())));
                    } catch (java.io.IOException e) {
                        s.send(r.requestId, Reply.errorBody(500, e.getMessage(), null));
                    }
                });
            });
            return Reply.pending();
        });
        // data.type: whiteboard, video, geo_location, audio, note, web, pdf, url or image.
        CoreServer.register("CREATE_FILE", (s, r) -> {
            Store.Obj binder = binder(s, r.objectId);
            Store.Obj folder = r.itemId == null ? null : item(s, binder, r.itemId, "folder");
            String type = String.valueOf(r.str("type"));
            File file = null;
            if ("url".equals(type)) {
                if (r.str("url") == null || r.str("url").isEmpty()) {
                    return Reply.error(400, "no url");
                }
            } else if (!"whiteboard".equals(type)) {
                file = new File(String.valueOf(r.str("path")));
                if (!file.isFile()) {
                    return Reply.error(404, "no such file");
                }
                Reply refused = limits(s, file.length());
                if (refused != null) {
                    return refused;
                }
                count(s, file.length());
            }
            // In this stub the file is kept only by its local path (content_path, set in addFile)
            // and is never sent, whereas the real core uploads the content to the server.
            return Reply.success(fileId(addFile(s, binder, folder, r, file, type, null)));
        });
    }

    // ---- access ----

    /** The binder, for a signed-in member; else refused with 401, 404 or 403. */
    static Store.Obj binder(Session s, String binderId) {
        SessionHandlers.signedIn(s);
        Store.Obj binder = s.server.store.get(binderId);
        if (binder == null || !"binder".equals(binder.kind)) {
            throw new Reply.Refused(404, "no such binder");
        }
        if (!binder.list("members").contains(s.userId)) {
            throw new Reply.Refused(403, "not a member");
        }
        return binder;
    }

    /** An object of the given kind inside the binder; else refused with 404. */
    static Store.Obj item(Session s, Store.Obj binder, String id, String kind) {
        Store.Obj item = s.server.store.find(binder.id, id);
        if (item == null || !kind.equals(item.kind) || item.id.equals(binder.id)) {
            throw new Reply.Refused(404, "no such " + kind);
        }
        return item;
    }

    /** An object the signed-in user may read: one of a binder the user is in, or the user's own. */
    static Store.Obj visible(Session s, Store.Obj node) {
        if (node == null) {
            throw new Reply.Refused(404, "no such object");
        }
        Store.Obj top = s.server.store.get(node.owner);
        if ("binder".equals(top.kind)) {
            binder(s, top.id);
        } else if ("user".equals(top.kind) && !top.id.equals(SessionHandlers.signedIn(s).id)) {
            throw new Reply.Refused(403, "not yours");
        }
        return node;
    }

    // ---- shared steps ----

    static JSONArray entries(Session s, List<String> ids) {
        JSONArray result = new JSONArray();
        for (String id : ids) {
            Store.Obj obj = s.server.store.get(id);
            result.put(Reply.obj("id", id, "type", obj == null ? "" : obj.kind.toUpperCase()));
        }
        return result;
    }

    static JSONObject change(Server.Change c) {
        JSONObject entry = Reply.obj("id", c.itemId, "operation", c.operation);
        if (c.extra != null) {
            try {
                entry.put("event", c.extra);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return entry;
    }

    /** A new feed at the end of the binder's feeds, told to the subscribers as ADD. */
    static Store.Obj addFeed(Session s, Store.Obj binder, String feedId, int type) {
        long now = System.currentTimeMillis();
        Store.Obj feed = s.server.store.create(feedId != null ? feedId : s.server.store.newId("feed"), "feed", binder.id)
                .set("type", type).set("actor", s.userId).set("created_time", now).set("updated_time", now);
        binder.addTo("feeds", feed.id);
        s.server.publish(new Server.Change(binder.id, "feeds", feed.id, "ADD", null));
        return feed;
    }

    static void removeFeed(Session s, Store.Obj binder, String feedId) {
        if (binder.removeFrom("feeds", feedId)) {
            s.server.store.get(feedId).set("is_deleted", true);
            s.server.publish(new Server.Change(binder.id, "feeds", feedId, "DELETE", null));
        }
    }

    /** A comment with its feed; the other members are notified unless the request is silent. */
    static Reply comment(Session s, Request r, Store.Obj binder, File media) throws JSONException {
        String text = r.str("text"), rich = r.str("rich_text");
        if (media == null && (text == null || text.isEmpty()) && (rich == null || rich.isEmpty())) {
            return Reply.error(400, "empty comment");
        }
        long now = System.currentTimeMillis();
        Store.Obj comment = s.server.store.create(ModelHandlers.commentId(s, r, media), "comment", binder.id).set("creator", s.userId)
                .set("created_time", now).set("updated_time", now).set("has_media", media != null);
        copy(r, comment, "text", "rich_text", "mentioned_user_ids", "custom_info", "duration", "original_comment",
                "original_signature", "original_file", "original_session", "original_transaction");
        if (media != null) {
            comment.set("resource_path", media.getPath()).set("content_length", media.length());
        }
        Store.Obj feed = addFeed(s, binder, media != null ? r.str("upload_id") : null, FEED_COMMENT);
        feed.set("comment", comment.id);
        comment.set("feed", feed.id);
        if (!r.silent) {
            Store.Obj actor = s.server.store.get(s.userId);
            for (String member : binder.list("members")) {
                if (!member.equals(s.userId)) {
                    s.server.publish(new Server.Change(member, "notification", feed.id, "ADD", Reply.obj(
                            "type", "comment", "binder_id", binder.id, "binder_name", binder.str("name"),
                            "feed_id", feed.id, "actor_id", actor.id, "actor_name", actor.str("name"),
                            "text", text != null && !text.isEmpty() ? text : rich)));
                }
            }
        }
        return Reply.success(Reply.obj("feed_id", feed.id, "comment_id", comment.id));
    }

    static Reply favorite(Session s, Request r, boolean on) {
        Store.Obj binder = binder(s, r.objectId);
        Store.Obj feed = item(s, binder, r.itemId, "feed");
        Store.Obj user = s.server.store.get(s.userId);
        if (on && !user.list("favorite_feeds").contains(feed.id)) {
            user.addTo("favorite_feeds", feed.id);
        } else if (!on) {
            user.removeFrom("favorite_feeds", feed.id);
        }
        s.server.publish(new Server.Change(binder.id, "feeds", feed.id, "UPDATE", null));
        return Reply.success(null);
    }

    /** A new file in the binder (or folder) from the request's data, with a file feed unless suppressed. */
    static Store.Obj addFile(Session s, Store.Obj binder, Store.Obj folder, Request r, File content, String type,
                             String feedId) {
        String fileId = r.has("upload_file_id") ? r.str("upload_file_id") : s.server.store.newId("file");
        String name = r.str("name");
        if ((name == null || name.isEmpty()) && content != null) {
            name = content.getName();
        }
        Store.Obj file = s.server.store.create(fileId, "file", binder.id).set("name", name).set("file_type", type)
                .set("resource", s.userId).set("created_time", System.currentTimeMillis())
                .set("is_sync_to_server", true);
        copy(r, file, "custom_info", "width", "height", "media_length", "url", "thumbnail_path", "background_path",
                "original_path", "tags");
        if (content != null) {
            String contentType = URLConnection.guessContentTypeFromName(content.getName());
            file.set("content_path", content.getPath()).set("content_length", content.length())
                    .set("content_type", contentType == null ? "application/octet-stream" : contentType);
        }
        (folder != null ? folder : binder).addTo("files", file.id);
        if (!r.option.optBoolean("supress_feed")) {
            Store.Obj feed = addFeed(s, binder, feedId, FEED_FILE);
            feed.set("file", file.id);
            file.set("feed", feed.id);
        }
        s.server.publish(new Server.Change((folder != null ? folder : binder).id, "files", file.id, "ADD", null));
        return file;
    }

    static JSONObject fileId(Store.Obj file) {
        return Reply.obj("file_id", new JSONArray().put(Reply.obj("item_id", file.id)));
    }

    /**
     * Null when the signed-in user may upload size more bytes. Else the error reply, after an
     * ERROR push to the storage subscriptions: over the per-file limit 160, over the cloud
     * storage 170 (error_type EXCEET_CLOUD_STORAGE_LIMITATION), over the monthly upload 180
     * (EXCEED_MONTHLY_UPLOAD_LIMITATION). A limit of 0 is none.
     */
    static Reply limits(Session s, long size) {
        Store.Obj user = SessionHandlers.signedIn(s);
        long fileMax = user.num("file_size_max"), cloudMax = user.num("cloud_storage_max");
        long monthMax = user.num("monthly_upload_max");
        JSONObject event;
        if (fileMax > 0 && size > fileMax) {
            event = Reply.obj("error_type", "EXCEET_CLOUD_STORAGE_LIMITATION", "detail_code", 160,
                    "message", "file is larger than " + fileMax + " bytes");
        } else if (cloudMax > 0 && user.num("cloud_storage_used") + size > cloudMax) {
            event = Reply.obj("error_type", "EXCEET_CLOUD_STORAGE_LIMITATION", "detail_code", 170,
                    "message", "cloud storage of " + cloudMax + " bytes is full");
        } else if (monthMax > 0 && user.num("monthly_upload_current") + size > monthMax) {
            Store.Obj org = s.server.store.get(user.str("org_id"));
            event = Reply.obj("error_type", "EXCEED_MONTHLY_UPLOAD_LIMITATION", "detail_code", 180,
                    "message", "monthly upload of " + monthMax + " bytes reached", "is_org", org != null,
                    "org_name", org == null ? "" : org.str("name"),
                    "monthly_upload_current", user.num("monthly_upload_current"), "monthly_upload_max", monthMax);
        } else {
            return null;
        }
        s.server.publish(new Server.Change(user.id, "storage", null, "UPDATE", event));
        return Reply.error(event.optInt("detail_code"), event.optString("message"));
    }

    static void count(Session s, long size) {
        Store.Obj user = s.server.store.get(s.userId);
        user.set("cloud_storage_used", user.num("cloud_storage_used") + size)
                .set("monthly_upload_current", user.num("monthly_upload_current") + size);
    }

    /** Copies the data items that are present onto the object's properties. */
    static void copy(Request r, Store.Obj target, String... keys) {
        for (String key : keys) {
            if (r.has(key)) {
                target.set(key, r.data.opt(key));
            }
        }
    }

    private static String[] names(JSONObject json) {
        JSONArray names = json.names();
        String[] result = new String[names == null ? 0 : names.length()];
        for (int i = 0; i < result.length; i++) {
            result[i] = names.optString(i);
        }
        return result;
    }
}
