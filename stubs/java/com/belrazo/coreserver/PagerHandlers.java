/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): the requests of the page viewer (PagerPresenterImpl) beyond FileHandlers' about
 * files: pages (rename, rotate), their position comments, elements and flows, bookmarks, web
 * notes, PDF passwords, and making, sending and signing files to sign.
 */
package com.belrazo.coreserver;

import org.json.JSONArray;

import java.security.SecureRandom;

final class PagerHandlers {
    private PagerHandlers() {
    }

    private static String token() {
        byte[] bytes = new byte[8];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    /** Tells the subscribers of the binder's files (and of its folders) that the file changed. */
    private static void fileChanged(Session s, Store.Obj binder, String fileId) {
        if (fileId == null || fileId.isEmpty()) {
            return;
        }
        s.server.publish(new Server.Change(binder.id, "files", fileId, "UPDATE", null));
        for (Store.Obj folder : s.server.store.all("folder")) {
            if (folder.owner.equals(binder.id) && folder.list("files").contains(fileId)) {
                s.server.publish(new Server.Change(folder.id, "files", fileId, "UPDATE", null));
            }
        }
    }

    /** A page or a file (or its resource) of the binder. */
    private static Store.Obj pageOrFile(Session s, Store.Obj binder, String id) {
        Store.Obj node = s.server.store.find(binder.id, id);
        if (node == null || node.id.equals(binder.id)) {
            throw new Reply.Refused(404, "no such page or file");
        }
        return node;
    }

    static void register() {
        // item: a page or file: the flow of comments about it, made on first use. SUCCESS {flow_id}.
        CoreServer.register("RETRIEVE_FLOW", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            Store.Obj node = pageOrFile(s, binder, r.itemId);
            Store.Obj flow = s.server.store.get(node.str("flow"));
            if (flow == null) {
                flow = s.server.store.create("flow", binder.id).set("base_object", node.id)
                        .set("created_time", System.currentTimeMillis());
                node.set("flow", flow.id);
                binder.addTo("flows", flow.id);
            }
            return Reply.success(Reply.obj("flow_id", flow.id));
        });
        // item: a page; data: name, and/or rotate (degrees added to its rotation).
        CoreServer.register("UPDATE_PAGE", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj page = BinderHandlers.item(s, binder, r.itemId, "page");
            BinderHandlers.copy(r, page, "name");
            if (r.has("rotate")) {
                page.set("rotate", (page.num("rotate") + r.num("rotate")) % 360)
                        .set("thumbnail_sequence", page.num("thumbnail_sequence") + 1);
            }
            fileChanged(s, binder, page.str("file"));
            return Reply.success(null);
        });
        // item: a page; data: text, x, y, mentioned_user_ids. SUCCESS {comment_id}.
        CoreServer.register("CREATE_POSITION_COMMENT", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj page = BinderHandlers.item(s, binder, r.itemId, "page");
            if (r.str("text") == null || r.str("text").isEmpty()) {
                return Reply.error(400, "no text");
            }
            Store.Obj comment = s.server.store.create("position_comment", binder.id).set("page", page.id)
                    .set("creator", s.userId).set("created_time", System.currentTimeMillis());
            BinderHandlers.copy(r, comment, "text", "x", "y", "mentioned_user_ids");
            page.addTo("position_comments", comment.id);
            fileChanged(s, binder, page.str("file"));
            return Reply.success(Reply.obj("comment_id", comment.id));
        });
        // item: a position comment; data: x, y.
        CoreServer.register("UPDATE_POSITION_COMMENT", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj comment = BinderHandlers.item(s, binder, r.itemId, "position_comment");
            BinderHandlers.copy(r, comment, "x", "y");
            Store.Obj page = s.server.store.get(comment.str("page"));
            fileChanged(s, binder, page == null ? null : page.str("file"));
            return Reply.success(null);
        });
        // item: a page or file; the signed-in user's own bookmark. data.on (SET_BOOKMARK).
        CoreServer.register("SET_BOOKMARK", (s, r) -> {
            Store.Obj node = pageOrFile(s, BinderHandlers.binder(s, r.objectId), r.itemId);
            Store.Obj user = SessionHandlers.signedIn(s);
            user.removeFrom("bookmarks", node.id);
            if (r.data.optBoolean("on")) {
                user.addTo("bookmarks", node.id);
            }
            return Reply.success(null);
        });
        CoreServer.register("RETRIEVE_BOOKMARK", (s, r) -> {
            Store.Obj node = pageOrFile(s, BinderHandlers.binder(s, r.objectId), r.itemId);
            return Reply.success(Reply.obj("is_bookmarked",
                    SessionHandlers.signedIn(s).list("bookmarks").contains(node.id)));
        });
        // item: a note page; data.lock: one editor at a time (409 while another holds it).
        // SUCCESS {session_key} when locked.
        CoreServer.register("LOCK_WEB_NOTE", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj page = BinderHandlers.item(s, binder, r.itemId, "page");
            String holder = page.str("locked_by");
            if (!r.data.optBoolean("lock")) {
                if (holder.equals(s.userId)) {
                    page.set("locked_by", "");
                }
                return Reply.success(null);
            }
            if (!holder.isEmpty() && !holder.equals(s.userId)) {
                return Reply.error(409, "locked by another user");
            }
            String key = token();
            page.set("locked_by", s.userId).set("session_key", key);
            return Reply.success(Reply.obj("session_key", key));
        });
        // item: a note page; data.path: its new content.
        CoreServer.register("UPDATE_WEB_NOTE", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj page = BinderHandlers.item(s, binder, r.itemId, "page");
            BinderHandlers.copy(r, page, "path");
            page.set("content_path", r.str("path"));
            fileChanged(s, binder, page.str("file"));
            return Reply.success(null);
        });
        // item: a file with a password; data.password. SUCCESS {path} (its content), else 403.
        CoreServer.register("VALIDATE_FILE_PASSWORD", (s, r) -> {
            Store.Obj file = BinderHandlers.item(s, BinderHandlers.binder(s, r.objectId), r.itemId, "file");
            if (!file.str("password").equals(r.str("password"))) {
                return Reply.error(403, "wrong password");
            }
            return Reply.success(Reply.obj("path", file.str("content_path")));
        });
        // data: file_id, or page_ids: a new file to sign with copies of those pages (or of the
        // file's pages), created by the signed-in user. SUCCESS {file_id}.
        CoreServer.register("CREATE_SIGNATURE_FILE", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            JSONArray pages = new JSONArray();
            String name;
            if (r.has("file_id")) {
                Store.Obj source = BinderHandlers.item(s, binder, r.str("file_id"), "file");
                pages = new JSONArray(source.list("pages"));
                name = source.str("name");
            } else {
                pages = r.data.optJSONArray("page_ids");
                Store.Obj page = pages == null || pages.length() == 0 ? null
                        : BinderHandlers.item(s, binder, pages.getString(0), "page");
                Store.Obj source = page == null ? null : s.server.store.get(page.str("file"));
                name = source == null ? "" : source.str("name");
            }
            if (pages == null || pages.length() == 0) {
                return Reply.error(400, "no pages");
            }
            Store.Obj file = s.server.store.create("file", binder.id).set("name", name).set("sign_status", 0)
                    .set("creator", s.userId).set("created_time", System.currentTimeMillis())
                    .set("is_signature", true).set("with_annotation", r.data.optBoolean("with_annotation"));
            for (int i = 0; i < pages.length(); i++) {
                Store.Obj source = BinderHandlers.item(s, binder, pages.getString(i), "page");
                Store.Obj copy = s.server.store.create("page", binder.id).set("file", file.id)
                        .set("is_signature_page", true);
                for (String key : new String[]{"type", "thumbnail_path", "original_path"}) {
                    if (source.props.has(key)) {
                        copy.set(key, source.props.get(key));
                    }
                }
                file.addTo("pages", copy.id);
            }
            binder.addTo("signature_files", file.id);
            s.server.publish(new Server.Change(binder.id, "signature_files", file.id, "ADD", null));
            return Reply.success(Reply.obj("file_id", file.id));
        });
        // Elements of a page: an "element" object keeps its SVG tag under "svg_tag", its type code
        // under "type", the page under "page" and, when its tag names an image, the local file of
        // that image under "resource_path"; a sign field names its signer (element_signature_signee),
        // whose "elements" (and elements_count) list it. Pages list theirs under "elements".
        // item: a page; data: svg_tag, type, resource_path, assignee_id (the user who signs the
        // field: the file's signer with that actor). SUCCESS {element_id}.
        CoreServer.register("CREATE_PAGE_ELEMENT", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj page = BinderHandlers.item(s, binder, r.itemId, "page");
            Store.Obj element = s.server.store.create("element", binder.id).set("page", page.id)
                    .set("creator", s.userId).set("created_time", System.currentTimeMillis());
            BinderHandlers.copy(r, element, "svg_tag", "type", "resource_path");
            if (r.has("assignee_id")) {
                Store.Obj file = BinderHandlers.item(s, binder, page.str("file"), "file");
                for (String id : file.list("signees")) {
                    Store.Obj signee = s.server.store.get(id);
                    if (signee.str("actor").equals(r.str("assignee_id"))) {
                        element.set("element_signature_signee", signee.id);
                        signee.addTo("elements", element.id);
                        signee.set("elements_count", signee.list("elements").size());
                    }
                }
                if (element.str("element_signature_signee").isEmpty()) {
                    s.server.store.remove(element.id);
                    return Reply.error(404, "no such signer");
                }
            }
            page.addTo("elements", element.id);
            fileChanged(s, binder, page.str("file"));
            return Reply.success(Reply.obj("element_id", element.id));
        });
        // item: an element; data: svg_tag, type, resource_path. Its signer's update signs a field
        // (is_signed); others need write access.
        CoreServer.register("UPDATE_PAGE_ELEMENT", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            Store.Obj element = BinderHandlers.item(s, binder, r.itemId, "element");
            Store.Obj signee = s.server.store.get(element.str("element_signature_signee"));
            boolean signer = signee != null && signee.str("actor").equals(s.userId);
            if (!signer) {
                ModelHandlers.writable(s, r.objectId);
            }
            BinderHandlers.copy(r, element, "svg_tag", "type", "resource_path");
            if (signer) {
                element.set("is_signed", true);
            }
            Store.Obj page = s.server.store.get(element.str("page"));
            fileChanged(s, binder, page == null ? null : page.str("file"));
            return Reply.success(null);
        });
        // item: an element: it leaves its page and its signer.
        CoreServer.register("DELETE_PAGE_ELEMENT", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj element = BinderHandlers.item(s, binder, r.itemId, "element");
            Store.Obj signee = s.server.store.get(element.str("element_signature_signee"));
            if (signee != null && signee.removeFrom("elements", element.id)) {
                signee.set("elements_count", signee.list("elements").size());
            }
            Store.Obj page = s.server.store.get(element.str("page"));
            if (page != null) {
                page.removeFrom("elements", element.id);
            }
            s.server.store.remove(element.id);
            fileChanged(s, binder, page == null ? null : page.str("file"));
            return Reply.success(null);
        });
        // item: an element; data.resource_name: the image its tag names. SUCCESS {path}, else 404.
        CoreServer.register("DOWNLOAD_PAGE_ELEMENT_RESOURCE", (s, r) -> {
            Store.Obj element = BinderHandlers.item(s, BinderHandlers.binder(s, r.objectId), r.itemId, "element");
            String path = element.str("resource_path");
            if (path.isEmpty() || !new java.io.File(path).isFile()
                    || !element.str("svg_tag").contains("href=\"" + r.str("resource_name") + "\"")) {
                return Reply.error(404, "no such resource");
            }
            return Reply.success(Reply.obj("path", path));
        });
        // item: a file to sign whose fields are placed: it goes out to its signers (status 20).
        CoreServer.register("SEND_SIGNATURE_FILE", (s, r) -> {
            Store.Obj binder = ModelHandlers.writable(s, r.objectId);
            Store.Obj file = BinderHandlers.item(s, binder, r.itemId, "file");
            if (file.list("signees").isEmpty()) {
                return Reply.error(400, "no signers");
            }
            file.set("sign_status", 20);
            s.server.publish(new Server.Change(binder.id, "signature_files", file.id, "UPDATE", null));
            return Reply.success(null);
        });
        // item: a file to sign; the signed-in user's signer submits (data.element_ids: the fields
        // signed). All submitted: status 30.
        CoreServer.register("SUBMIT_SIGNATURE", (s, r) -> {
            Store.Obj binder = BinderHandlers.binder(s, r.objectId);
            Store.Obj file = BinderHandlers.item(s, binder, r.itemId, "file");
            Store.Obj mine = null;
            for (String id : file.list("signees")) {
                Store.Obj signee = s.server.store.get(id);
                if (signee.str("actor").equals(s.userId)) {
                    mine = signee;
                }
            }
            if (mine == null) {
                return Reply.error(403, "not a signer");
            }
            JSONArray signed = r.data.optJSONArray("element_ids");
            for (int i = 0; signed != null && i < signed.length(); i++) {
                Store.Obj element = s.server.store.get(signed.getString(i));
                if (element != null) {
                    element.set("is_signed", true);
                    mine.addTo("submitted_elements", element.id);
                }
            }
            mine.set("is_submitted", true).set("submitted_elements_count", mine.list("submitted_elements").size());
            boolean all = true;
            for (String id : file.list("signees")) {
                all &= s.server.store.get(id).flag("is_submitted");
            }
            if (all) {
                file.set("sign_status", 30);
            }
            s.server.publish(new Server.Change(binder.id, "signature_files", file.id, "UPDATE", null));
            return Reply.success(null);
        });
    }
}
