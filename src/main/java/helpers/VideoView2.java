package helpers;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prisavik.ucang.wrapper;
import com.toumetis.plugin.ViewPlugin;

import org.json.JSONArray;
import org.json.JSONObject;

import plugins.PluginHost;
import plugins.ViewPluginFactory;

/**
 * The shell's video view: it shows the view plug-in that a factory makes, with a line of text over
 * it, and tells the page what the plug-in reports, as tmts.onNativeVideo(id, flag, code, [args]).
 */
public class VideoView2 extends FrameLayout {

    private final wrapper activity;
    private final TextView textView;
    private ViewPlugin current;
    private int id;

    public VideoView2(wrapper activity) {
        super(activity);
        this.activity = activity;
        textView = new TextView(activity);
        textView.setTextColor(Color.WHITE);
        textView.setVisibility(View.GONE);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Shows the view plug-in that the factory makes for id; the one shown before is offered for
     * reuse, and closed and removed if the factory made another.
     */
    public void open(ViewPluginFactory factory, int id, JSONObject config) {
        this.id = id;
        ViewPlugin previous = current;
        current = factory.createView(activity, activity.getResources().getDisplayMetrics().widthPixels, host,
                previous, config);
        if (previous != null && previous != current) {
            previous.close();
            removeView(previous.getView());
        }
        if (current != null && current.getView().getParent() == null) {
            addView(current.getView(), 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /** Closes and removes the view plug-in. */
    public void close() {
        if (current != null) {
            current.close();
            removeView(current.getView());
            current = null;
        }
    }

    /** Shows text over the plug-in; empty text hides it. */
    public void setText(String text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** The plug-in's host: the id given to open, and its reports to the page. */
    private final PluginHost host = new PluginHost() {
        @Override
        public int getId() {
            return id;
        }

        @Override
        public void report(boolean flag, int code, Object... args) {
            JSONArray list = new JSONArray();
            for (Object arg : args) {
                list.put(arg);
            }
            activity.postScript("if (window.tmts && tmts.onNativeVideo) tmts.onNativeVideo(" + id + "," + flag + ","
                    + code + "," + list + ");");
        }
    };
}
