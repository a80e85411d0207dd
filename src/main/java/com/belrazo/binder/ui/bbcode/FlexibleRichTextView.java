/*
 * Renders BBCode into one TextView held in a vertical LinearLayout. setText runs parse, which
 * walks the tag matches with a stack of open tags and turns each matched open and close pair into
 * a span over the text between them, then hands the result to the TextView. Link movement lets URL
 * and attachment spans react to taps. The TextView's own click and long-click are passed to the
 * listener with this layout as the view. Of the listener's six callbacks, only the root click,
 * root long-click and attachment click are called from this class.
 */
package com.belrazo.binder.ui.bbcode;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rich text written in BBCode: [b], [i], [u], [url] / [url=...] links and [att] attachments are
 * shown styled; unknown tags are kept as text. Clicks and long-clicks on the text go to the
 * OnViewClickListener.
 */
public class FlexibleRichTextView extends LinearLayout {
    public static final int NORMAL_STYLE = 0;

    /**
     * Group 1 is "/" for a closing tag and empty for an opening one, group 2 is the tag name, and
     * group 3 is the optional "=" argument up to the next "]". Names match in lowercase only, so
     * "[B]" stays as text.
     */
    private static final Pattern TAG = Pattern.compile("\\[(/?)(b|i|u|url|att)(?:=([^\\]]*))?\\]");

    public interface OnViewClickListener {
        void onRootViewClick(View view);

        boolean onRootViewLongClick(View view);

        void onAttClick(Attachment attachment);

        void onImgClick(ImageView view);

        void onQuoteButtonClick(View view, boolean expanded);

        void onMxButtonClick(View view);
    }

    private final TextView textView;
    private OnViewClickListener listener;
    private boolean imgClickable;
    private int buttonStyle = NORMAL_STYLE;

    public FlexibleRichTextView(Context context) {
        this(context, null);
    }

    public FlexibleRichTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        textView = new TextView(context);
        // LinkMovementMethod makes the URLSpan and ClickableSpan ranges fire on taps; without it
        // links would be drawn but would do nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRootViewClick(FlexibleRichTextView.this);
                }
            }
        });
        textView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long-click is consumed only when a listener is set and that listener returns
                // true.
                return listener != null && listener.onRootViewLongClick(FlexibleRichTextView.this);
            }
        });
    }

    public void setImgClickable(boolean clickable) {
        imgClickable = clickable;
    }

    public void setButtonStyle(int style) {
        buttonStyle = style;
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setLinkTextColor(int color) {
        textView.setLinkTextColor(color);
    }

    public void setOnViewClickListener(OnViewClickListener listener) {
        this.listener = listener;
    }

    public void setText(String text) {
        // A null text is shown as an empty one.
        textView.setText(parse(text == null ? "" : text));
    }

    private CharSequence parse(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Each entry holds the tag name, the output length where its content starts, and its
        // argument, which is null when the tag had none.
        Deque<Object[]> open = new ArrayDeque<>();
        Matcher m = TAG.matcher(text);
        int last = 0;
        while (m.find()) {
            // Copies the plain text between the previous tag and this one; the tag itself is not
            // copied.
            out.append(text, last, m.start());
            last = m.end();
            String name = m.group(2);
            // Opening tags are not written out but wait on the stack, so an opening tag that is
            // never closed leaves no text and no span.
            if (m.group(1).isEmpty()) {
                open.push(new Object[]{name, out.length(), m.group(3)});
                continue;
            }
            // A closing tag matches only the most recent open tag, and only if it has the same
            // name. For "[b][i]x[/b]", "i" is on top, so "[/b]" is kept as literal text and the
            // output is "x[/b]" with no styling.
            Object[] start = open.isEmpty() || !name.equals(open.peek()[0]) ? null : open.pop();
            if (start == null) {
                out.append(m.group());
                continue;
            }
            int from = (Integer) start[1];
            String arg = (String) start[2];
            // The already-built content becomes the link target when [url] has no argument, so
            // "[url]x[/url]" links to "x". For [att] it becomes the attachment name.
            String inner = out.subSequence(from, out.length()).toString();
            Object span;
            if ("b".equals(name)) {
                span = new StyleSpan(Typeface.BOLD);
            } else if ("i".equals(name)) {
                span = new StyleSpan(Typeface.ITALIC);
            } else if ("u".equals(name)) {
                span = new UnderlineSpan();
            } else if ("url".equals(name)) {
                span = new URLSpan(arg != null ? arg : inner);
            } else {
                final Attachment attachment = new Attachment(inner);
                span = new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) {
                            listener.onAttClick(attachment);
                        }
                    }
                };
            }
            // EXCLUSIVE_EXCLUSIVE keeps the span from growing over text appended later. An inner
            // tag's span is set when that tag closes, so nested styles stack.
            out.setSpan(span, from, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // Text after the last tag, or the whole text when there is no tag, is appended as is.
        out.append(text, last, text.length());
        return out;
    }
}
