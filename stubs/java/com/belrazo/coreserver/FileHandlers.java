/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): the requests of a binder's files screen beyond those of ModelHandlers: folders
 * (create, rename, delete), renaming, rotating, moving and copying files, public links and
 * download links, to-do attachments and declining a file sent for signing. Each change is told
 * to the watchers of the list it changes (the binder's or a folder's "files" and "folders").
 */
package com.belrazo.coreserver;

import org.json.JSONArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class FileHandlers {
    private FileHandlers() {
    }

    static void register() {
        // item: the parent folder (none: the binder's top level); data.name.
        CoreServer.register("CREATE_FOLDER", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj parent = r.itemId == null ? binder : BinderHandlers.item(s, binder, r.itemId, "folder");
            String name = r.str("name");
            if (name == null || name.trim().isEmpty()) {
                return Reply.error(400, "no name");
            }
            Store.Obj folder = s.server.store.create("folder", binder.id).set("name", name.trim())
                    .set("type", 0).set("created_time", System.currentTimeMillis());
            add(s, parent, "folders", folder.id);
            return Reply.success(Reply.obj("folder_id", folder.id));
        });
        // item: a file or folder; data.name.
        CoreServer.register("RENAME_FILE", (s, r) -> rename(s, r, "file"));
        CoreServer.register("RENAME_FOLDER", (s, r) -> rename(s, r, "folder"));
        // item: the folder; it goes with what it holds.
        CoreServer.register("DELETE_FOLDER", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj folder = BinderHandlers.item(s, binder, r.itemId, "folder");
            folder.set("is_deleted", true);
            remove(s, parentOf(s, binder, folder.id, "folders"), "folders", folder.id);
            return Reply.success(null);
        });
        // item: the file; data.angle (default 90): added to the rotation of each of its pages.
        CoreServer.register("ROTATE_FILE", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj file = BinderHandlers.item(s, binder, r.itemId, "file");
            long angle = r.has("angle") ? r.num("angle") : 90;
            for (String pageId : file.list("pages")) {
                Store.Obj page = s.server.store.get(pageId);
                page.set("rotate", (page.num("rotate") + angle) % 360)
                        .set("thumbnail_sequence", page.num("thumbnail_sequence") + 1);
            }
            changed(s, binder, file.id);
            return Reply.success(null);
        });
        // data: file_ids, to_board_id, to_folder_id? (none: the top level). Moving stays in the
        // binder when to_board_id is it; copies get new ids.
        CoreServer.register("MOVE_FILES", (s, r) -> transfer(s, r, true));
        CoreServer.register("COPY_FILES", (s, r) -> transfer(s, r, false));
        // item: a file or folder (or data.file_ids, several files): a link anyone may open.
        CoreServer.register("CREATE_PUBLIC_VIEW_URL", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            String id = r.itemId != null ? r.itemId : String.join("-", r.strings("file_ids"));
            if (id.isEmpty()) {
                return Reply.error(400, "nothing to share");
            }
            String url = "https://links.test/" + binder.id + "/" + id;
            return Reply.success(Reply.obj("public_view_url", url, "action_url", url + "?action=view"));
        });
        // data.resource (a file's original: an object holding content_path) for its content; else
        // data.page_ids: a PDF of those pages is made. A file: URL of the content and its name.
        CoreServer.register("GET_DOWNLOAD_URL", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            if (r.has("resource")) {
                Store.Obj file = s.server.store.find(binder.id, r.str("resource"));
                File content = new File(file == null ? "" : file.str("content_path"));
                if (!content.isFile()) {
                    return Reply.error(404, "no content");
                }
                return Reply.success(Reply.obj("url", content.toURI().toString(), "name", file.str("name")));
            }
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            for (String id : r.strings("page_ids")) {
                BinderHandlers.item(s, binder, id, "page");
                pdf.append("<< /Type /Page /Title (").append(id).append(") >>\n");
            }
            File target = new File(new File(s.appPath, "rendered"), r.requestId + ".pdf");
            try {
                target.getParentFile().mkdirs();
                Files.write(target.toPath(), pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            } catch (IOException e) {
                return Reply.error(500, e.getMessage());
            }
            return Reply.success(Reply.obj("url", target.toURI().toString(), "name", "pages.pdf"));
        });
        // item: the to-do; data.reference_ids: files or pages it refers to.
        CoreServer.register("CREATE_TODO_REFERENCES", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            Store.Obj todo = BinderHandlers.item(s, binder, r.itemId, "todo");
            for (String id : r.strings("reference_ids")) {
                Store.Obj target = s.server.store.find(binder.id, id);
                if (target == null) {
                    return Reply.error(404, "no such file or page " + id);
                }
                Store.Obj reference = s.server.store.create("reference", binder.id).set("file", id);
                todo.addTo("todo_references", reference.id);
            }
            s.server.publish(new Server.Change(binder.id, "todos", todo.id, "UPDATE", null));
            return Reply.success(null);
        });
        // item: a file sent for signing; data.reason. Only a signer may decline; status 40.
        CoreServer.register("DECLINE_SIGNATURE", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            Store.Obj file = BinderHandlers.item(s, binder, r.itemId, "file");
            boolean signer = false;
            for (String id : file.list("signees")) {
                signer |= s.userId.equals(s.server.store.get(id).str("actor"));
            }
            if (!signer) {
                return Reply.error(403, "not a signer");
            }
            file.set("sign_status", 40).set("decline_reason", r.str("reason"));
            s.server.publish(new Server.Change(binder.id, "signature_files", file.id, "UPDATE", null));
            return Reply.success(null);
        });
    }

    private static Reply rename(Session s, Request r, String kind) {
        Store.Obj binder = ModelHandlers.writable(s, r.objectId);
        Store.Obj item = BinderHandlers.item(s, binder, r.itemId, kind);
        String name = r.str("name");
        if (name == null || name.trim().isEmpty()) {
            return Reply.error(400, "no name");
        }
        item.set("name", name.trim());
        changed(s, binder, item.id);
        return Reply.success(null);
    }

    private static Reply transfer(Session s, Request r, boolean move) {
        Store.Obj binder = ModelHandlers.writable(s, r.objectId);
        Store.Obj target = r.has("to_board_id") ? ModelHandlers.writable(s, r.str("to_board_id")) : binder;
        Store.Obj folder = r.has("to_folder_id") ? BinderHandlers.item(s, target, r.str("to_folder_id"), "folder") : target;
        JSONArray ids = new JSONArray();
        for (String id : r.strings("file_ids")) {
            Store.Obj file = BinderHandlers.item(s, binder, id, "file");
            if (move && target == binder) {
                remove(s, parentOf(s, binder, file.id, "files"), "files", file.id);
                add(s, folder, "files", file.id);
                ids.put(file.id);
                continue;
            }
            Store.Obj copy = s.server.store.create("file", target.id);
            for (java.util.Iterator<String> it = file.props.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!"sequence".equals(key) && !"feed".equals(key)) {
                    copy.set(key, file.props.opt(key));
                }
            }
            add(s, folder, "files", copy.id);
            if (move) {
                file.set("is_deleted", true);
                remove(s, parentOf(s, binder, file.id, "files"), "files", file.id);
            }
            ids.put(copy.id);
        }
        return Reply.success(Reply.obj("board_id", target.id, "file_ids", ids));
    }

    /** The binder or folder whose list names the id. */
    private static Store.Obj parentOf(Session s, Store.Obj binder, String id, String list) {
        for (Store.Obj folder : s.server.store.all("folder")) {
            if (folder.owner.equals(binder.id) && folder.list(list).contains(id)) {
                return folder;
            }
        }
        return binder;
    }

    private static void add(Session s, Store.Obj parent, String list, String id) {
        parent.addTo(list, id);
        s.server.publish(new Server.Change(parent.id, list, id, "ADD", null));
    }

    private static void remove(Session s, Store.Obj parent, String list, String id) {
        if (parent.removeFrom(list, id)) {
            s.server.publish(new Server.Change(parent.id, list, id, "DELETE", null));
        }
    }

    /** Tells the watchers of the list that holds the file or folder that it changed. */
    private static void changed(Session s, Store.Obj binder, String id) {
        Store.Obj item = s.server.store.get(id);
        String list = "folder".equals(item.kind) ? "folders" : "files";
        s.server.publish(new Server.Change(parentOf(s, binder, id, list).id, list, id, "UPDATE", null));
    }
}
