package com.prisavik.ucang;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's WebView, which also keeps every script the shell sends to a page, in order, and
 * takes the size its parent lays it out at (the real engine does the latter).
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {

    /** Pairs of WebView and script. */
    static final List<Object[]> SENT = new ArrayList<>();

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        SENT.add(new Object[]{real, script});
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, real).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    interface ViewReflector {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    @Resetter
    public static void reset() {
        SENT.clear();
        ShadowWebView.reset();
    }
}
