/*
 * Part of the stand-in for the collaboration core and its server (libmxisdkcore, see
 * CoreServer): the objects the server holds, in memory.
 */
package com.belrazo.coreserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every object (user, org, binder, feed, comment, file, page, folder, todo, signee, transaction,
 * step, meet, ...) is an {@link Obj}: an id, a kind, the id of the top-level object it belongs to
 * (requests name that one as object_id and the object itself as item_id; a top-level object owns
 * itself) and its properties. A property holds a string, number, boolean, or a JSONArray, which is
 * a list of ids when it names other objects.
 */
public final class Store {
    public static final class Obj {
        public final String id;
        public final String kind;
        public final String owner;
        public final JSONObject props = new JSONObject();

        Obj(String id, String kind, String owner) {
            this.id = id;
            this.kind = kind;
            this.owner = owner == null ? id : owner;
        }

        public Obj set(String name, Object value) {
            try {
                props.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(name, e);
            }
            return this;
        }

        public String str(String name) {
            return props.isNull(name) ? "" : props.optString(name);
        }

        public long num(String name) {
            return props.optLong(name);
        }

        public boolean flag(String name) {
            return props.optBoolean(name);
        }

        /** The ids listed under name, in order; empty when there are none. */
        public List<String> list(String name) {
            List<String> ids = new ArrayList<>();
            JSONArray array = props.optJSONArray(name);
            for (int i = 0; array != null && i < array.length(); i++) {
                ids.add(array.optString(i));
            }
            return ids;
        }

        public void addTo(String name, String id) {
            JSONArray array = props.optJSONArray(name);
            if (array == null) {
                set(name, array = new JSONArray());
            }
            array.put(id);
        }

        public boolean removeFrom(String name, String id) {
            List<String> ids = list(name);
            boolean removed = ids.remove(id);
            if (removed) {
                set(name, new JSONArray(ids));
            }
            return removed;
        }
    }

    private final Map<String, Obj> objects = new LinkedHashMap<>();
    private long next = 1;

    /** A new id: the kind's first letter, upper case, and a number never used before. */
    public String newId(String kind) {
        return Character.toUpperCase(kind.charAt(0)) + String.valueOf(next++);
    }

    /** A new object; a null owner makes it a top-level object. */
    public Obj create(String kind, String owner) {
        return create(newId(kind), kind, owner);
    }

    /** A new object under an id handed out earlier by newId. */
    public Obj create(String id, String kind, String owner) {
        Obj obj = new Obj(id, kind, owner);
        obj.set("sequence", next++);
        objects.put(id, obj);
        return obj;
    }

    public Obj get(String id) {
        return id == null ? null : objects.get(id);
    }

    /**
     * The object a request or property lookup names: the item when one is given (it must belong
     * to objectId, or be a top-level object), else the top-level object.
     */
    public Obj find(String objectId, String itemId) {
        if (itemId == null || itemId.isEmpty()) {
            return get(objectId);
        }
        Obj item = get(itemId);
        // a top-level object (a user, a binder) is also seen as an item of any object naming it
        return item != null && (item.owner.equals(objectId) || item.owner.equals(item.id)) ? item : null;
    }

    public List<Obj> all(String kind) {
        List<Obj> result = new ArrayList<>();
        for (Obj obj : objects.values()) {
            if (obj.kind.equals(kind)) {
                result.add(obj);
            }
        }
        return result;
    }

    public void remove(String id) {
        objects.remove(id);
    }
}
