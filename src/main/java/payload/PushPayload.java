package payload;

import com.prisavik.ucang.wrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds a JSON object of named values, with nested sections, for the page: the data of a push,
 * or the platform data. dispatch hands a push to the running page.
 */
public class PushPayload {

    private final JSONObject root = new JSONObject();
    private final Deque<JSONObject> sections = new ArrayDeque<>();
    private final Deque<String> sectionKeys = new ArrayDeque<>();

    public PushPayload() {
        sections.push(root);
    }

    /** Same as putString. */
    public void put(String key, String value) {
        putString(key, value);
    }

    public void putString(String key, String value) {
        set(key, value == null ? JSONObject.NULL : value);
    }

    public void putLong(String key, long value) {
        set(key, value);
    }

    /**
     * Later values go into a new object under key, which joins the payload at endSection; a
     * section that is never ended is left out.
     */
    public void beginSection(String key) {
        sections.push(new JSONObject());
        sectionKeys.push(key);
    }

    public void endSection() {
        if (sections.size() > 1) {
            JSONObject section = sections.pop();
            set(sectionKeys.pop(), section);
        }
    }

    /** @return the object as JSON text, also a JavaScript object literal; open sections are left out */
    public String build() {
        return root.toString();
    }

    /** Hands the push to the running page as tmts.app._push; without a running shell it is dropped. */
    public void dispatch() {
        wrapper shell = wrapper.getInstance();
        if (shell != null) {
            shell.deliverPush(build());
        }
    }

    private void set(String key, Object value) {
        try {
            sections.peek().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
