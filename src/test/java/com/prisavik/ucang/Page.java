package com.prisavik.ucang;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the shell as its page would. Robolectric's WebView runs no script, so the page's calls
 * are made here on the objects that wrapper adds to the WebView, and what wrapper sends back to
 * the page is read from RecordingWebView.
 */
public final class Page {

    public static final String INDEX = "file:///android_asset/www/index.html";

    public final ActivityController<wrapper> controller;
    public final wrapper activity;
    private int read;

    Page(ActivityController<wrapper> controller) {
        this.controller = controller;
        this.activity = controller.get();
        RecordingWebView.SENT.removeIf(sent -> ((android.view.View) sent[0]).getContext() != activity); // earlier tests'
    }

    /** Starts wrapper and lets index.html load and do its handshake. */
    public static Page start() {
        forgetFileProviderRoots();
        Page page = new Page(Robolectric.buildActivity(wrapper.class).setup());
        page.load(page.activity.mainWebView);
        page.call("TouMetis", "onModelLoaded");
        if (page.sent().contains("onStdLoad")) {
            page.call("TouMetis", "onStart");
            page.call("TouMetis", "removeSplash", "");
            page.call("TouMetis", "showBars", "n");
        }
        advance(300);
        return page;
    }

    /** The WebView engine's part of loading the URL last given to the view. */
    public void load(WebView view) {
        ShadowWebView shadow = shadowOf(view);
        WebViewClient client = shadow.getWebViewClient();
        client.onPageStarted(view, shadow.getLastLoadedUrl(), null);
        client.onPageFinished(view, shadow.getLastLoadedUrl());
        idle();
    }

    /** A call of the page on object.method, in the main page. */
    public Object call(String object, String method, Object... args) {
        return call(activity.mainWebView, object, method, args);
    }

    public Object call(WebView view, String object, String method, Object... args) {
        Object target = shadowOf(view).getJavascriptInterface(object);
        try {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object result = m.invoke(target, args);
                    idle();
                    return result;
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(object + "." + method, e.getCause() != null ? e.getCause() : e);
        }
        throw new IllegalArgumentException("no " + object + "." + method + "/" + args.length);
    }

    /** @return the scripts sent to any page since the last call, one a line */
    public String sent() {
        idle();
        StringBuilder text = new StringBuilder();
        for (; read < RecordingWebView.SENT.size(); read++) {
            text.append(RecordingWebView.SENT.get(read)[1]).append('\n');
        }
        return text.toString();
    }

    /** Runs the main thread until a script containing text has been sent; returns what was sent. */
    public String await(String text) {
        StringBuilder sent = new StringBuilder();
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            sent.append(sent());
            if (sent.indexOf(text) >= 0) {
                return sent.toString();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("no " + text + " in:\n" + sent);
    }

    /** @return the scripts sent to view so far */
    public static List<String> sentTo(WebView view) {
        List<String> scripts = new ArrayList<>();
        for (Object[] sent : RecordingWebView.SENT) {
            if (sent[0] == view) {
                scripts.add((String) sent[1]);
            }
        }
        return scripts;
    }

    /** FileProvider keeps the roots it resolved in a static map; each test has other folders. */
    static void forgetFileProviderRoots() {
        try {
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms of the main thread's time pass, running what falls due: layout, delayed posts. */
    public static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
