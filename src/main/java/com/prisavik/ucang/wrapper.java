/*
 * Hosts a web app inside WebViews and exposes native features to its JavaScript. Page script calls
 * the @JavascriptInterface bridges (NativeBridge, ToolbarBridge, ProgressBridge, SendFilesBridge
 * and plug-ins loaded by reflection) on WebView background threads. Many of those calls pack their
 * arguments into a Message with a numeric what code and post it to handler, and handleMessage then
 * does the UI work on the main thread. Results go back through evaluateJs or postScript, which run
 * guarded callbacks such as tmts.* functions in mainWebView or activeWebView. The activity keeps a
 * list of WebViewContainer views, tracks which one is active, and relays lifecycle events to the
 * page and to plug-ins. Stored text can be encrypted with an AES key that is rebuilt from a salt
 * and the device id through the nested SeedableRandom.
 */
package com.prisavik.ucang;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.toumetis.plugin.Plugin;

import helpers.FileDownload;
import helpers.PushInitializer;
import payload.PushPayload;
import helpers.VideoView2;

import app.cloudlink.push.FileLogger;

import viewplugins.PluginHost;
import plugins.ViewPluginFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the click, key, long-click and touch listener of each WebView it creates, and
 * each of those callbacks only restarts the idle timer. As Handler.Callback, it receives in
 * handleMessage the work that bridge and lifecycle methods post to handler.
 */
public class wrapper extends AppCompatActivity implements View.OnClickListener, View.OnKeyListener, View.OnLongClickListener,
  View.OnTouchListener, PluginHost, Handler.Callback {

    /**
     * The first container built in onCreate, tagged "model", with file access, the bridges and the
     * plug-ins. Scripts sent through postScript run here, and loadApp reloads the bundled index
     * page into it.
     */
    protected WebView mainWebView;
    /**
     * The WebView of activeContainer. openRemoteView switches both fields to the new remote view,
     * and closeRemoteView and loadApp fall back to the first entry of webViews. Focus, action
     * sheets, date callbacks and photo callbacks use this view.
     */
    protected WebView activeWebView;
    /**
     * Counter for view ids. Each createWebView call takes the next value, and so does each plug-in
     * control posted with id 0; the counter counts up from the fixed start set in onCreate.
     */
    protected int nextViewId;
    protected WebViewContainer activeContainer;
    protected Dialog splashDialog;
    /**
     * Vertical layout holding navBar, the WebView containers and tabBar. It measures its own gaps
     * to the screen edges to decide whether the soft keyboard is covering it.
     */
    private KeyboardAwareLayout rootLayout;
    /**
     * Overlay for native video or image viewing, created by ensureVideoView inside the active
     * container. While it is non-null, updateViewVisibility hides every container, and onRestart
     * finishes the activity.
     */
    private VideoView2 videoView;
    /**
     * Every live container, with the main one first: closeRemoteView and loadApp use index 0 as
     * the fallback active view. Containers join the list in createWebView and leave it in
     * closeRemoteView, loadApp or clearWebViews.
     */
    List<WebViewContainer> webViews;
    /**
     * Loaded plug-ins, keyed by their JavaScript interface name. Lifecycle, configuration and
     * permission events are forwarded to the entries that implement the matching Plugin listener
     * interface.
     */
    Map<String, Plugin> plugins;
    NavBar navBar;
    TabBar tabBar;
    Handler handler;
    /**
     * Set when page script calls NativeBridge.onStart. Until then, onSearchRequested skips the
     * round trip to the page and runs the default search.
     */
    boolean appStarted;
    /**
     * Last size in dp sent to the page's _onSize. updateViewSize compares against these two, so an
     * unchanged size is not reported again unless forced.
     */
    int viewWidthDp;
    int viewHeightDp;
    InputMethodManager inputMethodManager;
    /**
     * Created fresh for each hardware search request and filled in by NativeBridge.Return from
     * page script.
     */
    BlockingResponse searchResponse;
    CancellableProgressDialog progressDialog;
    SpinnerDialog spinnerDialog;
    Dialog genericDialog;
    Dialog multiDialog;
    Dialog internetDialog;
    /**
     * Only one upload runs at a time. SendFilesBridge.start creates this only when it is null,
     * every other SendFilesBridge call is ignored while it is null, and sendFilesCallback clears
     * it after reporting the result.
     */
    MultipartUploader uploader;
    boolean resumed;
    String appMode;
    /**
     * Push payload JSON taken from an intent's extras. The start script (message 5546) passes it
     * as the app URL with mode "push" and then clears it, so it is delivered once.
     */
    String pendingPush;
    /**
     * Dates are packed as (year * 12 + month) * 32 + day, with a zero-based month. A minDate or
     * maxDate of 0 means that bound is not checked.
     */
    int minDate;
    int maxDate;
    int pickedDate;
    /**
     * Action sheet contents from the page. Element 0 is the menu title and elements 1 onward are
     * the choices; each choice's menu item id equals its array index.
     */
    String[] actionSheetItems;
    /**
     * Set when a choice is picked, so onContextMenuClosed does not also report a cancel (-1).
     */
    boolean actionSheetChosen;
    String localeTag;
    String appUrl;
    /**
     * When not empty, a back press shows this text through the active container's message dialog
     * instead of calling the page's _onBack.
     */
    String backButtonAction;
    boolean backButtonDisabled;
    BroadcastReceiver lowStorageReceiver;
    /**
     * True only for soft-keyboard mode 1 (adjust resize). When false, checkKeyboardOverlap does
     * not report a new size while the keyboard is judged to be showing.
     */
    boolean resizeOnKeyboard;
    boolean keyboardShowing;
    public DownloadManager downloadManager;
    /**
     * File or URI string taken from a VIEW intent at launch. The start script hands it to
     * onStdLoad once and then resets it to "".
     */
    private String fileToOpen;
    /**
     * Idle timeout in milliseconds, set by setIdleTimer. 0 turns idle detection off, and loadApp
     * resets it to 0.
     */
    private int idleTimeout;
    /**
     * Time of the last touch, key or click, in epoch milliseconds. 0 means not yet set, and
     * setIdleTimer replaces it with the current time.
     */
    private long lastActivityTime;
    private boolean idle;
    /**
     * Optional commands run through handleCommand when the page becomes idle or wakes. When they
     * are empty, the page's idleCallback or wakeCallback is called instead.
     */
    private String idleCommand;
    private String wakeCommand;
    /**
     * Players keyed by the page's sound id. A new sound with an existing id stops the old player
     * first; players remove themselves when stopped, or on completion when not looping.
     */
    HashMap<Integer, SoundPlayer> soundPlayers;
    /**
     * Starts false. When set, onRestart finishes the activity, onStart and onStop clear web data,
     * onPause and onUserLeaveHint send _onTmtsPause, and onResume posts message 2553 instead of
     * the foreground event.
     */
    private boolean finishOnRestart = false;
    /**
     * Last push token from Firebase Messaging. "" means there is none yet, so registerPush
     * requests a token instead of reporting this one.
     */
    static String pushToken = "";
    /**
     * Set in onPause; cleared in onResume and by message 2553.
     */
    public boolean paused = false;
    private boolean usingDefaultVideo = true;
    /**
     * Time of the last upload progress report, used to send at most one report per 15 ms.
     */
    private long lastProgressTime = System.currentTimeMillis();

    /**
     * Display metrics captured in onCreate and shared by every dp conversion. Conversions use 160
     * dpi as the base, so at densityDpi 480 one dp is three pixels.
     */
    static DisplayMetrics metrics;
    /**
     * A weak reference does not keep the activity from being garbage-collected. onDestroy also
     * clears it, after which getInstance returns null.
     */
    private static WeakReference<wrapper> instanceRef;

    private static SharedPreferences prefs;
    /**
     * Part of the AES key seed, so a value encrypted under one device id cannot be decrypted under
     * another.
     */
    private static String androidId;
    private static final char[] HEX_DIGITS = { '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F' };

    /**
     * Pending WebView file chooser callback. It is held until onFileChooserResult delivers the
     * picked URIs, or until a newer launchFileChooser call answers it with null.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Registered in onCreate: the photo picker launcher when the system picker is available,
     * otherwise the generic content launcher. After onCreate, exactly one of these two is
     * non-null.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher = null;
    private ActivityResultLauncher<String> contentPickerLauncher = null;
    private ActivityResultLauncher<Uri> cameraLauncher = null;
    private ActivityResultLauncher<Intent> fileChooserLauncher = null;

    static final byte[] MARKER_BYTES = new byte[]{ -12, 104 };
    private static final int[] MESSAGE_CODES = new int[]{ 511, 677, 956, 1066, 1356, 1730, 2030, 2157, 2553, 2793, 2911, 3244,
        3570, 3594, 4025, 4338, 4500, 4651, 4959, 5257, 5546, 5729, 6058, 6186, 6653, 6864, 7050,
        7392, 7592, 7916, 8099, 8238, 8591, 8756, 8987, 9465, 9620, 9771 };
    // Pairs of JavaScript interface name and plugin class name
    private static final String[] PLUGINS = new String[]{ "ucaPlugin", "com.prisavik.ucaplugin.ucaPlugin", "pspPlugin",
        "com.prisavik.pspplugin.PspPlugin" };

    /**
     * Intent extra names. handlePushIntent treats an intent as a push when its type extra equals
     * INTENT_TYPE_PUSH and it carries a push message extra.
     */
    public static String EXTRA_INTENT_TYPE = "INTENTTYPE";
    public static String INTENT_TYPE_PUSH = "PUSH";
    public static String EXTRA_PUSH_MESSAGE = "PUSH_MESSAGE";

    /**
     * Main-thread dispatcher for messages that the bridges and lifecycle methods post to handler.
     * msg.what picks the action, and arg1, arg2 and obj carry the arguments in the shape the
     * sender packed them. Returning false for an unknown code lets the Handler fall back to its
     * own handleMessage.
     */
    @Override
    public boolean handleMessage(Message msg) {
      switch(msg.what) {
        case 511: {
          // updateNavBar packs these in the order background colour, left title, title, right
          // title, left action, right action, left image, foreground colour. arg1 is the bar type
          // and arg2 the selected index.
          String[] navBarArgs = (String[])msg.obj;
          navBar.configure(msg.arg1, msg.arg2, navBarArgs[0], navBarArgs[1],
                  navBarArgs[2], navBarArgs[3], navBarArgs[4], navBarArgs[5],
                  navBarArgs[6], navBarArgs[7]);
          return true;
        }
        // These codes are consumed without doing any work.
        case 677:
        case 16384:
          return true;
        case 956:
          // arg1 is 1 when sent by showBars and 0 when sent by hideBars.
          shouldShowBars((String)msg.obj, msg.arg1 != 0);
          return true;
        case 1066:
          tabBar.buildTabs((String)msg.obj, msg.arg1);
          return true;
        case 1356:
          // Sent once the page reports that it has started. The size is reported unconditionally,
          // but the storage-low receiver is registered only the first time, so repeated starts do
          // not stack receivers.
          updateViewSize(true);
          if(lowStorageReceiver == null) {
            registerReceiver(lowStorageReceiver = new BroadcastReceiver() {
              @Override
              public void onReceive(Context context, Intent intent) {
                // On the storage-low broadcast, the page's onLowMemory gets -1, then the available
                // memory, the threshold and the low-memory flag from the memory snapshot.
                ActivityManager.MemoryInfo info = DeviceInfo.getMemoryInfo2(wrapper.this);
                String script = "if (window.tmts && tmts.app && typeof(tmts.app.onLowMemory) == 'function') tmts.app.onLowMemory(-1,"
                        + info.availMem + "," + info.threshold + "," + info.lowMemory + ");";
                wrapper.this.postScript(script);
              }
            }, new IntentFilter("android.intent.action.DEVICE_STORAGE_LOW"));
          }
          return true;
        case 1730: {
          // Sent by ProgressBridge.show: the pair's mode field carries the dialog text, its url
          // field carries the cancel command, and arg1 carries the maximum.
          ModeUrlPair modeUrlPair = (ModeUrlPair)msg.obj;
          showProgress(modeUrlPair.mode, msg.arg1, modeUrlPair.url);
          return true;
        }
        case 2030:
          updateProgress((String)msg.obj, msg.arg1, msg.arg2);
          return true;
        case 2157:
          dismissDialogs();
          return true;
        case 2553:
          // Posted by onResume when finishOnRestart is set. It refreshes the size report and calls
          // the page's resume hook only while paused is set.
          updateViewSize(false);
          if(paused) {
            paused = false;
            evaluateJs(mainWebView, "if (typeof(window._onTmtsResume) == 'function') _onTmtsResume();");
          }
          return true;
        case 2793:
          // An arg1 of -1 first tries to open obj as a URL in another activity, ignoring failures.
          // The default back handling runs in either case.
          if(msg.arg1 == -1) {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse((String)msg.obj));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
              startActivity(intent);
            } catch(Exception exception) {}
          }
          defaultBackPressed();
          return true;
        case 3570:
          actionSheetItems = (String[])msg.obj;
          // A sheet needs a title slot plus at least one choice. Opening the context menu on
          // activeWebView leads to onCreateContextMenu, which builds the items.
          if(actionSheetItems != null && actionSheetItems.length > 1) {
            actionSheetChosen = false;
            registerForContextMenu(activeWebView);
            openContextMenu(activeWebView);
          }
          return true;
        case 3594:
          checkIdleTimer();
          return true;
        case 4025:
          handleCommand((String)msg.obj);
          return true;
        case 4338: {
          // Packed by openRemote as tag, start URL, callback URL, then top, left, width and height
          // as decimal strings. arg1 is the message id that selects how links are handled.
          String[] remoteArgs = (String[])msg.obj;
          openRemoteView(remoteArgs[0], remoteArgs[1],
                  remoteArgs[2], msg.arg1,
                  Integer.parseInt(remoteArgs[3]),
                  Integer.parseInt(remoteArgs[4]),
                  Integer.parseInt(remoteArgs[5]),
                  Integer.parseInt(remoteArgs[6]));
          return true;
        }
        case 4500:
          closeRemoteView((String)msg.obj);
          return true;
        case 4651:
          clearWebData((String)msg.obj);
          return true;
        case 4959: {
          ModeUrlPair modeUrlPair = (ModeUrlPair)msg.obj;
          loadApp(modeUrlPair.mode, modeUrlPair.url);
          return true;
        }
        case 5546: {
          // Start script for a page whose model script and page load have both finished. A pending
          // push replaces appMode with "push" and appUrl with the payload. The file to open is
          // consumed here, so a later reload passes "". onStdLoad receives, in order, the mode,
          // locale tag, URL, an empty object, the file and the seed object.
          String openFile = this.fileToOpen;
          String push = this.pendingPush;
          if(push != null) {
            appMode = "push";
            appUrl = push;
          }
          this.fileToOpen = "";
          String script = "if (window.onStdLoad) onStdLoad (" + JSONObject.quote(appMode) + ", '" + localeTag + "'," + JSONObject.quote(appUrl) + ",{}," + JSONObject.quote(openFile) + "," + buildSeedJs() + ");";
          evaluateJs(((CustomWebViewClient)msg.obj).webView, script);
          this.pendingPush = null;
          System.gc();
          return true;
        }
        case 5729:
          closeApp();
          return true;
        case 6058:
          evaluateJs(this.mainWebView, (String)msg.obj);
          return true;
        case 6186:
          evaluateJs(this.mainWebView, "if (typeof(window._onTmtsPause) == 'function') _onTmtsPause(false);");
          return true;
        case 6653:
          // arg1 is the tab index sent by ToolbarBridge.setSelected.
          this.tabBar.setSelected(msg.arg1);
          return true;
        case 6864:
          evaluateJs(this.mainWebView, "if (typeof(window._onTmtsPause) == 'function') _onTmtsPause(true);");
          return true;
        case 7050: {
          String[] imageArgs = (String[])msg.obj;
          // arg2 is the viewer flag. The string array holds the URL, auth, first image and two
          // further values, in that order.
          openImage(msg.arg1,
            imageArgs[0],
            imageArgs[1],
            (msg.arg2 != 0),
            imageArgs[2],
            imageArgs[3],
            imageArgs[4]);
          return true;
        }
        case 7392: {
          String[] videoArgs = (String[]) msg.obj;
          openVideoPlugin(msg.arg1, videoArgs[0], videoArgs[1]);
          return true;
        }
        case 7592: {
          // A finished download posts itself here; its callback script, when present, runs in
          // mainWebView.
          DownloadTask downloadTask = (DownloadTask) msg.obj;
          String callbackScript = downloadTask.getCallbackScript();
          if(callbackScript != null) evaluateJs(this.mainWebView, callbackScript);

          return true;
        }
        case 7916:
          if(this.videoView != null)
            this.videoView.setText((String)msg.obj);

          return true;
        case 8238: {
          // The order is height, top, width, left, matching both sizeVideoView and
          // positionVideoView.
          Integer[] bounds = (Integer[])msg.obj;
          positionVideoView(bounds[0], bounds[1], bounds[2], bounds[3]);
          return true;
        }
        case 8591: {
          PluginUiArgs pluginUiArgs = (PluginUiArgs)msg.obj;
          // A control id of 0 asks for a new view id; an existing control gets 0 as its new-id
          // argument.
          int controlId = pluginUiArgs.controlId;
          int id = 0;
          if(controlId == 0) id = this.nextViewId++;
          pluginUiArgs.view.dispatchCommand(controlId, pluginUiArgs.controlType,
                  pluginUiArgs.controlValue, pluginUiArgs.left,
                  pluginUiArgs.top, pluginUiArgs.width,
                  pluginUiArgs.height, pluginUiArgs.viewIndex, id);
          return true;
        }
        case 8756: {
          int softInputMode;
            // Page modes 1, 2 and 3 select resize, pan and nothing. 0 and any other value leave
            // the mode unspecified.
            switch(msg.arg1) {
              case 1:
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
                break;
              case 2:
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
                break;
              case 3:
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
                break;
              case 0:
              default:
                softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED;
                break;
            }
            this.resizeOnKeyboard = (msg.arg1 == 1);
            getWindow().setSoftInputMode(softInputMode);
          return true;
        }
        case 8987: {
          // sendRemote packs the tag, then the message. The message is passed as a handleMessage
          // argument, not run as a script.
          String[] remoteMessage = (String[])msg.obj;
          sendMessageToView(remoteMessage[0], remoteMessage[1], false);
          return true;
        }
        case 9465:
          evaluateJs(this.mainWebView, "if (typeof(window._onTmtsEnterBackground) == 'function') _onTmtsEnterBackground();");
          return true;
        case 9620:
          evaluateJs(this.mainWebView, "if (typeof(window._onTmtsEnterForeground) == 'function') _onTmtsEnterForeground();");
          return true;
        case 9771:
          moveToBackground();
          return true;
        case 10239: {
          // A non-zero arg1 makes mainWebView transparent (0); otherwise it is white (-1). obj is
          // a colour only when makeUITransparent got all four channels in 0..255; when it is null,
          // the root background is left unchanged.
          boolean transparent = msg.arg1 != 0;
          this.mainWebView.setBackgroundColor(transparent ? 0 : -1);
          if(msg.obj != null) this.rootLayout.setBackgroundColor((Integer) msg.obj);
          return true;
        }
        case 10495: {
          // The keyboard is hidden for whichever view has focus. If no view has focus, nothing
          // happens.
          View view = getCurrentFocus();
          if(view != null && this.inputMethodManager != null)
            this.inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
          return true;
        }
        default:
          return false;
      }
    }

    /**
     * clearWebViews removes and destroys every WebView before finish runs.
     */
    private void closeApp() {
        clearWebViews();
        finish();
    }

    private WebViewContainer createWebView(boolean visible, String tag, boolean allowFileAccess) {
        // -1 is MATCH_PARENT for both dimensions, and weight 1 lets the container take the space
        // left between navBar and tabBar in the vertical root.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1, 1.0F);
        // Containers are added to webViews here but not to rootLayout; callers add
        // container.container to the layout themselves.
        final WebViewContainer container = new WebViewContainer(this, tag, this.nextViewId++);
        container.container.setLayoutParams(params);

        final WebViewContainer.TouchWebView webView = container.webView;
        // Each container gets its own client, so page-load state flags are kept per view.
        final CustomWebViewClient client = new CustomWebViewClient(container);
        webView.setWebViewClient(client);

        // Each of these listeners restarts the idle timer and returns false, so the WebView still
        // handles the event.
        webView.setOnClickListener(this);
        webView.setOnLongClickListener(this);
        webView.setOnKeyListener(this);
        webView.setOnTouchListener(this);
        webView.setVerticalScrollBarEnabled(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(false);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // Universal access from file URLs is granted only to views created with file access
        // allowed.
        setUniversalFileAccess(settings, allowFileAccess);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Only the app's own page (file access allowed) gets the bridges and the plug-ins; a
        // remote view shows an outside page.
        if (allowFileAccess) {
            webView.addJavascriptInterface(new NativeBridge(container, client), "TouMetis");
            webView.addJavascriptInterface(new ToolbarBridge(), "TmToolbar");
            webView.addJavascriptInterface(new ProgressBridge(), "TmProgress");
            webView.addJavascriptInterface(new SendFilesBridge(), "TmSendFiles");
        }

        // Starting at PLUGINS.length skips the loop body, so remote views get no plug-ins. For the
        // main view, index visits the pairs at 0 and 2.
        int index = allowFileAccess ? 0 : PLUGINS.length;
        while (true) {
            if (index >= PLUGINS.length) {
                webView.setVisibility(visible ? View.VISIBLE : View.GONE);
                webViews.add(container);
                return container;
            } else {
                String pluginClassName = PLUGINS[index + 1];
                try {
                    // A plug-in whose class is missing, or whose construction or Init fails, is
                    // skipped silently, and the next pair is tried.
                    Plugin plugin = (Plugin)Class.forName(pluginClassName).newInstance();
                    plugin.Init(this, this);
                    webView.addJavascriptInterface(plugin, PLUGINS[index]);
                    // If a later view loads the same interface name, its plug-in replaces the
                    // earlier map entry.
                    this.plugins.put(PLUGINS[index], plugin);
                } catch (Exception e) {}
                index += 2;
            }
        }
    }

    /**
     * Reloads with the current mode and URL. onCreate calls this after the main view exists, and
     * loadApp then loads the bundled index page.
     */
    private synchronized void reloadApp() {
        loadApp(appMode, appUrl);
    }

    /**
     * Writes two uppercase digits per byte, high nibble first. The & 0xF strips the sign
     * extension, so byte -1 gives "FF" and byte 10 gives "0A". A null array gives null.
     */
    private static String toHex(byte[] bytes) {
        if(bytes == null) return null;
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for(byte b : bytes) {
            stringBuilder.append(HEX_DIGITS[(b >>> 4) & 0xF]);
            stringBuilder.append(HEX_DIGITS[b & 0xF]);
        }
        return stringBuilder.toString();
    }

    private void setUniversalFileAccess(WebSettings settings, boolean allow) {
        settings.setAllowUniversalAccessFromFileURLs(allow);
    }

    /**
     * Stored values take three forms. A value of 32 characters or fewer decrypts to "". A leading
     * '_' marks plain hex written by encryptPref's fallback. Otherwise the first 32 hex characters
     * are the salt and the rest is the ciphertext in hex.
     */
    private static String decryptPref(String stored) throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if(stored.length() <= 32) return "";
        if(stored.charAt(0) == '_') return new String(hexToBytes(stored.substring(1)));
        String keySalt = stored.substring(0, 32);
        String encryptedHex = stored.substring(32);
        // The salt is passed on as hex text, the same form encryptPref used, so aesCrypt rebuilds
        // the same key from the same salt and device id.
        return new String(aesCrypt(keySalt, hexToBytes(encryptedHex), false));
    }

    private synchronized void checkIdleTimer() {
        // Runs only while a timeout is set and the page is not already idle.
        if(idleTimeout>0 && !idle) {
            // Removing pending ticks first keeps just one tick queued, however often this is
            // called.
            handler.removeMessages(3594);

            // Each tick waits at most one second. With a 30000 ms timeout and the last activity
            // 29600 ms ago, the delay is 400 ms; at 31000 ms it is negative and the idle branch
            // runs.
            long delay = Math.min(lastActivityTime+idleTimeout - System.currentTimeMillis(), 1000L);
            if(delay > 0L) {
                handler.sendEmptyMessageDelayed(3594, delay);
            } else {
                // No further tick is scheduled once idle; resetIdleTimer clears the flag and
                // restarts the checks.
                idle = true;
                if(idleCommand!=null && idleCommand.length()>0) {
                    handleCommand(idleCommand);
                    return;
                }
                evaluateJs(mainWebView, "if (window.tmts && tmts.idleCallback) tmts.idleCallback();");
            }
        }
    }

    /**
     * Builds the AES key deterministically. The generator is seeded with the salt text followed by
     * the device id, so the same pair always yields the same 128-bit key. That is how decryption
     * recovers the key used for encryption.
     */
    private static byte[] aesCrypt(String keySalt, byte[] data, boolean encrypt)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        SeedableRandom secureRandom = new SeedableRandom();
        secureRandom.setSeed((keySalt + androidId).getBytes());
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // KeyGenerator draws its 16 key bytes from the seeded generator.
        keyGenerator.init(128, secureRandom);

        SecretKeySpec secretKeySpec = new SecretKeySpec(keyGenerator.generateKey().getEncoded(), "AES");
        // The bare "AES" name leaves the mode and padding to the provider's defaults.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKeySpec);
        return cipher.doFinal(data);
    }

    /**
     * Closes any video overlay first, because it lives inside a container. Then it detaches and
     * destroys each WebView, empties webViews and calls DownloadTask.clearDownloads.
     */
    private void clearWebViews() {
        closeVideoView();
        for (WebViewContainer container : webViews) {
            ViewGroup viewGroup = container.container;
            WebView webView = container.webView;
            viewGroup.removeView(webView);
            this.rootLayout.removeView(viewGroup);
            webView.destroy();
        }
        webViews.clear();
        DownloadTask.clearDownloads();
    }

    /**
     * Reads two hex digits per byte; an odd trailing digit is dropped, so "FF0" gives one byte,
     * 255 cast to -1. A null string gives null.
     */
    private static byte[] hexToBytes(String hex) {
        if(hex == null) return null;
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for(int i = 0; i < length; i++)
            bytes[i] = (byte)Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return bytes;
    }

    /**
     * Reads the "_data" column of the first matching row, or returns null when the cursor is null
     * or empty. The cursor is closed in finally, even when the query or the read throws.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        String column = "_data";
        String[] projection = { column };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    public static wrapper getInstance() {
        return (instanceRef != null) ? instanceRef.get() : null;
    }

    /**
     * Uses fresh randomness on every call: 32 bytes become 64 hex characters, sent together with
     * the screen metrics and the OS release string.
     */
    private String buildSeedJs() {
        SecureRandom secureRandom = new SecureRandom();
        byte[] seed = new byte[32];
        secureRandom.nextBytes(seed);
        return "{seed:'" + toHex(seed) + "',screen:" + screenInfoJs() + ",version:'" + Build.VERSION.RELEASE + "'}";
    }

    /**
     * Every container's cache and all stored HTTP auth credentials are cleared first; cookies are
     * then handled for one URL or globally.
     */
    protected void clearWebData(String url) {
        for (WebViewContainer container : this.webViews)
            container.webView.clearCache(true);
        WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(this);
        if (webViewDatabase != null)
            webViewDatabase.clearHttpAuthUsernamePassword();
        CookieManager cookieManager = CookieManager.getInstance();
        if (cookieManager != null) {
            // For a URL, each cookie name in the "name=value; ..." string is rewritten with an
            // empty value and an expiry in the past: "a=1; b=2" becomes "a=" and "b=". An empty or
            // null URL only removes session cookies.
            if(url != null && !url.equals("")) {
                String cookies = cookieManager.getCookie(url);
                if (cookies != null) {
                    Log.i("prisavik", "Found cookies for " + url + " - removing ...");
                    String[] cookieList = cookies.split(";");
                    int cookieCount = cookieList.length;
                    for (int i = 0; i < cookieCount; i++) {
                        String[] keyVal = cookieList[i].split("=");
                        cookieManager.setCookie(url, keyVal[0].trim() + "="
                                + "; Expires=Wed, 4 Dec 2013 23:59:59 GMT");
                    }
                }
            } else {
                cookieManager.removeSessionCookies(null);
            }
        }
    }

    public void closeRemoteView(String key) {
        // Only containers marked ready, which openRemoteView sets, are closed; an unknown tag does
        // nothing.
        WebViewContainer webViewContainer = findViewByName(key);
        if (webViewContainer != null && webViewContainer.ready) {
            webViewContainer.webView.clearCache(true);
            this.rootLayout.removeView(webViewContainer.container);
            webViews.remove(webViewContainer);
            // If the closed view was active, the first container becomes active again before
            // visibility is refreshed.
            if(webViewContainer == activeContainer) {
                activeContainer = webViews.get(0);
                activeWebView = activeContainer.webView;
                updateViewVisibility();
            }
            // The WebView is destroyed last, after it has been removed from the layout and the
            // list.
            webViewContainer.webView.destroy();
        }
    }

    /**
     * Returns the data URI of a VIEW intent, or "" otherwise. Any extras bundle is also checked
     * for a push message: valid JSON is normalised into pendingPush, and a missing or invalid
     * extra is caught and printed.
     */
    private String extractIntentFile(Intent intent) {
        String file = "";
        if(intent != null) {
            String action = intent.getAction();
            Uri uri = intent.getData();
            if ("android.intent.action.VIEW".equals(action) && uri != null)
                file = uri.toString();
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                try {
                    pendingPush = new JSONObject(bundle.getString(EXTRA_PUSH_MESSAGE)).toString();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Log.i("Intent", "action=" + action + " fileToOpen=" + file);
        }
        return file;
    }

    /**
     * A random 16-byte salt becomes 32 hex characters, prefixed to the hex ciphertext, so each
     * call yields a different string for the same value. If encryption throws, the value is stored
     * as "_" plus its plain hex.
     */
    private static String encryptPref(String value) {
        try {
            SecureRandom secureRandom = new SecureRandom();
            byte[] salt = new byte[16];
            secureRandom.nextBytes(salt);
            String keySalt = toHex(salt);
            return keySalt + toHex(aesCrypt(keySalt, value.getBytes(), true));
        } catch(Exception exception) {
            return "_" + toHex(value.getBytes());
        }
    }

    /**
     * Runs before onCreate. Each plug-in class may provide a static wrapContext(Context,
     * AppCompatActivity) whose result replaces the context. The wrappers chain in PLUGINS order,
     * and classes without the method are skipped.
     */
    @Override
    protected void attachBaseContext(Context context) {
        for (int i = 0; i < PLUGINS.length; i += 2) {
            String pluginClassName = wrapper.PLUGINS[i + 1];
            try {
                Class<?> clazz = Class.forName(pluginClassName);
                Method method = clazz.getMethod("wrapContext", Context.class, AppCompatActivity.class);
                context = (Context)method.invoke(null, context, this);
            } catch(Exception exception) {}
        }
        super.attachBaseContext(context);
    }

    /**
     * Pins fontScale to 1 and sets scaledDensity equal to density, so the system font size setting
     * does not change scaledDensity, the scale value that screenInfoJs reports.
     */
    public void fixFontScale(Configuration config) {
        config.fontScale = 1.0F;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        displayMetrics.scaledDensity = (config.fontScale * displayMetrics.density);
        getBaseContext().getResources().updateConfiguration(config, displayMetrics);
    }

    /**
     * Joins only non-empty parts and stops at the first empty one: ("en","US","") gives "en_US",
     * ("de","","X") gives "de", and an empty language gives "".
     */
    private String joinLocale(String language, String country, String variant) {
        if(language.length() > 0)
            if(country.length() > 0)
                if(variant.length() > 0)
                    language = language + "_" + country + "_" + variant;
                else
                    language = language + "_" + country;
        return language;
    }

    private String getLocaleTag() {
        Locale locale = getResources().getConfiguration().getLocales().get(0);
        String tag = joinLocale(locale.getLanguage(), locale.getCountry(), locale.getVariant());
        // If the device locale has no language, the tag falls back to "en_US".
        if(tag.length() == 0) tag = joinLocale("en", "US", "");
        return tag;
    }

    /**
     * Turns a picked media URI into a file path and a data URI for the page. Document URIs are
     * resolved by their provider, content URIs through the "_data" column, and file URIs by their
     * path. Any failure leaves the callback at false, with an empty path and null data.
     */
    private void handleSelectedMediaUri(Uri uri) {
        FileLogger.debug("prisavik", "handleSelectedMediaUri - Selected photo URI: " + uri);

        String success = "false";
        String path = "\"\"";
        String dataUri = "null";

        if (uri != null) {
            try {
                String filePath = "";
                Uri contentUri = null;
                if (DocumentsContract.isDocumentUri(this, uri)) {
                    if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                        // A document id such as "primary:DCIM/a.jpg" maps to the external storage
                        // root plus "/DCIM/a.jpg". Other volumes leave the path empty.
                        String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                        if ("primary".equalsIgnoreCase(parts[0]))
                            filePath = Environment.getExternalStorageDirectory() + "/" + parts[1];
                    } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                        String docId = DocumentsContract.getDocumentId(uri);
                        // Download document ids are numeric and are appended to the public
                        // downloads content URI.
                        filePath = wrapper.getDataColumn(this, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId)), null, null);
                    } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                        String[] parts = DocumentsContract.getDocumentId(uri).split(":");
                        String type = parts[0];
                        if ("image".equals(type)) {
                            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        } else if ("video".equals(type)) {
                            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else if ("audio".equals(type)) {
                            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        }
                        filePath = wrapper.getDataColumn(this, contentUri, "_id=?", new String[] { parts[1] });
                    }
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    filePath = wrapper.getDataColumn(this, uri, null, null);
                } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                    filePath = uri.getPath();
                }

                // PhotoHelper receives both the path, which may be empty, and the original URI.
                // Only a non-null data URI counts as success.
                String data = PhotoHelper.getDataUri(filePath, uri, getContentResolver());
                if(data != null) {
                    success = "true";
                    path = JSONObject.quote(filePath);
                    dataUri = JSONObject.quote(data);
                }
            } catch (Exception exception) {
                Log.e("prisavik", "handleSelectedMediaUri - Choose photo Exception: " + exception.getMessage());
            }
        }

        String script = String.format("if (window.tmts && tmts.photoCallback) tmts.photoCallback(%s, %s, %s);", success, path, dataUri);
        evaluateJs(activeWebView, script);
    }

    /**
     * One value becomes a plain quoted string rather than an array, no values become '', and two
     * or more become a bracketed list with each element quoted, so ["a","b"] gives ["a","b"].
     */
    private String toJsArray(List<String> values) {
        String result;
        if (values.size() > 1) {
            String json = "[";
            boolean first = true;
            for (String value : values) {
                if (first) {
                    first = false;
                } else {
                    json = json + ",";
                }
                json = json + JSONObject.quote(value);
            }
            result = json + "]";
        } else if (values.size() == 1) {
            result = JSONObject.quote(values.get(0));
        } else {
            result = "''";
        }
        return result;
    }

    private String screenInfoJs() {
        // Pixel sizes, dpi and scaledDensity come from the shared metrics; after fixFontScale,
        // scaledDensity equals density.
        return "{width:" + metrics.widthPixels + ",height:" + metrics.heightPixels + ",xdpi:" + metrics.xdpi + ",ydpi:" + metrics.ydpi + ",scale:" + metrics.scaledDensity + "}";
    }

    private void moveToBackground() {
        moveTaskToBack(true);
    }

    // Shows or hides the tab bar ('l') and nav bar ('n'); an empty selection with hide applies to both
    private boolean shouldShowBars(String bars, boolean show) {
        // With show false and an empty string, both bars are affected; otherwise only the letters
        // present count. setShown is called only for selected bars, and the method returns true
        // when either call returned true.
        boolean all = bars.length() == 0 && !show;
        if (!all)
            bars.indexOf('t');
        boolean tabBarChanged = (all || bars.indexOf('l') >= 0) && this.tabBar.setShown(show);
        if ((all || bars.indexOf('n') >= 0) && this.navBar.setShown(show))
            return true;
        return tabBarChanged;
    }

    /**
     * On success, the saved photo's path and data URI are sent. A cancelled capture, a null data
     * URI or an exception all lead to the failure callback.
     */
    private void onCameraResult(boolean success) {
        if(success) {
            try {
                Uri uri = PhotoHelper.getTempUri();
                String path = PhotoHelper.getTempPath();
                String data = PhotoHelper.getPhotoDataUri(uri);
                if (data != null) {
                    String script = String.format("if (window.tmts && tmts.photoCallback) tmts.photoCallback(true, %s, %s);",
                            JSONObject.quote(path), JSONObject.quote(data));
                    evaluateJs(activeWebView, script);
                    return;
                }
            } catch (Exception exception) {
                Log.e("prisavik", "Take photo Exception: " + exception.getMessage());
            }
        }
        evaluateJs(activeWebView, "if (window.tmts && tmts.photoCallback) tmts.photoCallback(false, \"\", null);");
    }

    /**
     * parseResult turns the activity result into the URI array, or null for a cancelled result.
     * The callback is cleared afterwards so a later chooser does not reuse it.
     */
    private void onFileChooserResult(ActivityResult result) {
        ValueCallback<Uri[]> callback = this.fileChooserCallback;
        if (callback == null) return;
        callback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        this.fileChooserCallback = null;
    }

    /**
     * An empty URL cancels the download with this id and, when showViewer is set, also closes the
     * viewer. Otherwise the image opens in the overlay viewer, or is handed to a DownloadTask
     * without a viewer.
     */
    void openImage(int id, String url, String auth, boolean showViewer,
                  String firstImage, String unused1, String unused2) {
        if (url != null && url.length() != 0) {
            if (showViewer) {
                try {
                    JSONObject options = new JSONObject().put("url", url).put("auth", auth).put("firstImage", firstImage);
                    ensureVideoView();
                    this.videoView.open(new ImageViewPlugin(), id, options);
                } catch (JSONException e) {}
            } else {
                new DownloadTask(this, id, url, auth, null);
            }
        } else {
            DownloadTask.cancelDownload(id);
            if (showViewer)
                closeVideoView();
        }
    }

    /**
     * Must run on the main thread, as WebView calls require; code on other threads uses
     * postScript. Exceptions, for example from a destroyed view, are swallowed, and the script
     * result is ignored.
     */
    void evaluateJs(WebView webView, String jsString) {
        try {
            webView.evaluateJavascript(jsString, new ValueCallback() {
                @Override
                public void onReceiveValue(Object value) {
                    handleResult((String)value);
                }

                public void handleResult(String result) {}
            });
        } catch (Exception e) {}
    }

    /**
     * Copies every data entry into a PushPayload and dispatches it. A failing key or a failing
     * dispatch is printed, and the remaining keys are still copied. A message without data is
     * ignored.
     */
    public void onPushMessage(RemoteMessage message) {
        Map<String, String> data = message.getData();
        PushPayload pushPayload = new PushPayload();
        if(data != null) {
            for (String key : data.keySet()) {
                try {
                    pushPayload.put(key, data.get(key));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            try {
                pushPayload.dispatch();
                if(getInstance() != null)
                    Log.d("prisavik", " pushnotification Message recieved when app is running in foreground or background ");
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        // Removes every menu item whose alphabetic shortcut is 'a' before the action mode menu is
        // shown.
        Menu menu = mode.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem.getAlphabeticShortcut() == 'a')
                menu.removeItem(menuItem.getItemId());
        }
        super.onActionModeStarted(mode);
    }

    /**
     * Runs the page's left or right nav bar function, when it is defined.
     */
    public void navBarTapped(boolean left) {
        evaluateJs(this.mainWebView, (left
                ? "if (window.tmts && tmts.navBar.leftFunc) tmts.navBar.leftFunc();"
                : "if (window.tmts && tmts.navBar.rightFunc) tmts.navBar.rightFunc();"));
    }

    public void navBarSelected(int index) {
        evaluateJs(this.mainWebView, "if (window.tmts && tmts.navBar.onSelect) tmts.navBar.onSelect(" + index + ");");
    }

    /**
     * Bypasses this class's onBackPressed, which never calls the superclass.
     */
    void defaultBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Order of precedence: a disabled back button wins, then a set back action, then the
        // page's _onBack. _onBack runs only while the main view is active, so with a remote view
        // on top, back does nothing unless an action is set.
        if(backButtonDisabled) return;
        if(backButtonAction.length() > 0) {
            activeContainer.showMessageDialog(backButtonAction);
        } else {
            if(activeWebView == mainWebView) evaluateJs(mainWebView,
                    "if (window._onBack) _onBack();");
        }
    }

    @Override
    public void onClick(View view) {
        resetIdleTimer();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Each plug-in call is wrapped so a throwing plug-in does not stop the others. The same
        // pattern repeats in every lifecycle callback below.
        for (Plugin plugin : this.plugins.values()) {
            if (plugin instanceof Plugin.LifecycleListener)
                try {
                    ((Plugin.LifecycleListener)plugin).onConfigurationChanged(newConfig);
                } catch (Throwable th) {}
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (this.actionSheetItems != null) {
            // Menu ids equal sheet indexes, so id 1 is the first choice and reaches the page as 0.
            // With items [title, "Copy", "Delete"], picking "Delete" (id 2) calls
            // onActionSheetChoice(1).
            int choice = item.getItemId();
            if (choice > 0 && choice < this.actionSheetItems.length) {
                this.actionSheetChosen = true;
                String script = "if (window.tmts && tmts.onActionSheetChoice) tmts.onActionSheetChoice(" + (choice - 1) + ");";
                evaluateJs(this.activeWebView, script);
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        // Unregistering stops later long presses on the view from opening this menu. A sheet
        // closed without a pick reports -1.
        if (this.actionSheetItems != null) {
            unregisterForContextMenu(this.activeWebView);
            this.actionSheetItems = null;
            if (!this.actionSheetChosen)
                evaluateJs(this.activeWebView, "if (window.tmts && tmts.onActionSheetChoice) tmts.onActionSheetChoice(-1);");
        }
        super.onContextMenuClosed(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: fixFontScale runs before metrics are read, and the handler, shared
        // fields and lists exist before createWebView adds the first view and its bridges.
        super.onCreate(savedInstanceState);
        fixFontScale(getResources().getConfiguration());

        FileLogger.initialize(this);
        FileLogger.debug("prisavik", "Wrapper.onCreate()");

        // Feature 1 is FEATURE_NO_TITLE, which must be requested before content is set.
        supportRequestWindowFeature(1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        instanceRef = new WeakReference<>(this);

        // The splash shows unless finishOnRestart is set.
        if(!this.finishOnRestart) showSplash();
        this.handler = new Handler(this);
        this.appMode = "";
        // Reading the launch intent also fills pendingPush when the intent carries a push message.
        this.fileToOpen = extractIntentFile(getIntent());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        metrics = displayMetrics;

        this.inputMethodManager = ((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE));
        this.downloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

        // The preference store and device id are static so that the static encryptPref and
        // decryptPref can use them.
        prefs = getSharedPreferences("settings", 0);
        androidId = Settings.Secure.getString(getContentResolver(), "android_id");
        this.localeTag = getLocaleTag();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1, 0.0F);

        this.rootLayout = new KeyboardAwareLayout(this);
        // On each global layout, keyboard overlap is rechecked using the layout's full size.
        this.rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                wrapper.this.rootLayout.checkKeyboardOverlap(false, 0, 0, wrapper.this.rootLayout.getWidth(),
                        wrapper.this.rootLayout.getHeight());
            }
        });
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        // Opaque black behind all views.
        this.rootLayout.setBackgroundColor(-16777216);
        this.rootLayout.setLayoutParams(params);

        this.webViews = new ArrayList<>(8);
        // One map slot per name/class pair.
        this.plugins = new HashMap<>(PLUGINS.length / 2);
        // Starting value for view ids; each new container or plug-in control increments it.
        this.nextViewId = 2131234948;

        // At start, the main view is both active and main, and it is the only container.
        this.activeWebView = this.mainWebView = (this.activeContainer = createWebView(true, "model", true)).webView;
        disableDebugging();
        this.navBar = new NavBar(this);
        this.tabBar = new TabBar(this);
        this.backButtonAction = "";
        this.backButtonDisabled = false;
        // tabBar is added last; openRemoteView inserts new views relative to its index.
        this.rootLayout.addView(this.navBar);
        for (WebViewContainer container : this.webViews)
            this.rootLayout.addView(container.container);
        this.rootLayout.addView(this.tabBar);
        setContentView(this.rootLayout);
        getWindow().setFormat(PixelFormat.RGBA_8888);
        this.soundPlayers = new HashMap<>();

        // Loads the bundled page into the main view.
        reloadApp();
        // Enables the push messaging service component without killing the app.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this,
                PushMessagingService.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        // Activity result launchers for picking photos, taking pictures and the web file chooser
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this)) {
            // Activity result launchers must be registered before the activity starts, so they are
            // created here. Results come back to handleSelectedMediaUri, onCameraResult and
            // onFileChooserResult.
            this.photoPickerLauncher = registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> handleSelectedMediaUri(uri)
            );
        } else {
            this.contentPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> handleSelectedMediaUri(uri)
            );
        }

        this.cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), success -> onCameraResult(success));

        this.fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onFileChooserResult(result));

        FileLogger.debug("prisavik", "Wrapper.onCreate() finished");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Needs a title slot plus at least one choice. An empty or null title leaves the menu
        // header unset.
        if (this.actionSheetItems != null && this.actionSheetItems.length > 1) {
            if (this.actionSheetItems[0] != null && this.actionSheetItems[0].length() > 0)
                menu.setHeaderTitle(this.actionSheetItems[0]);
            for (int i = 1; i < this.actionSheetItems.length; i++)
                menu.add(0, i, 0, this.actionSheetItems[i]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true lets the options menu show; onPrepareOptionsMenu fills it from tabBar.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        FileLogger.debug("prisavik", "Wrapper.onDestroy()");

        // Copy first: stopping a player removes it from the map
        for (SoundPlayer soundPlayer : new ArrayList<>(this.soundPlayers.values()))
            soundPlayer.stopAndRelease();
        for (Plugin plugin : this.plugins.values()) {
            if (plugin instanceof Plugin.LifecycleListener)
                try {
                    ((Plugin.LifecycleListener)plugin).onDestroy();
                } catch (Throwable th) {}
        }
        // WebViews are destroyed after the plug-ins have received onDestroy.
        clearWebViews();
        instanceRef = null;
        // The receiver exists only if message 1356 has run.
        if (this.lowStorageReceiver != null) {
            Log.i("prisavik", "Removing listener");
            unregisterReceiver(this.lowStorageReceiver);
            this.lowStorageReceiver = null;
        }
        FileLogger.debug("prisavik", "Wrapper.onDestroy() finished");
        super.onDestroy();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        resetIdleTimer();
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        for (Plugin plugin : this.plugins.values()) {
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        for (Plugin plugin : this.plugins.values()) {
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onLongClick(View view) {
        resetIdleTimer();
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // handlePushIntent fully handles a push intent; only other intents are checked for a file.
        if (handlePushIntent(intent)) return;

        String file = extractIntentFile(intent);
        if(file.length() > 0) {
            // A URL carrying the OAuth code marker also closes the remote view with the fixed tag
            // used for that flow, before the page receives the URL through onLoadFileRequest.
            if(file.contains("micollab://?code=")) closeRemoteView("MICOLLABCL");
            evaluateJs(this.mainWebView, "if (window.onLoadFileRequest) onLoadFileRequest(" + JSONObject.quote(file) + ");");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Ids 1000 to 1999 belong to toolbar items: id 1003 calls the toolbar function with index
        // 3. Other ids are not handled.
        if (itemId >= 1000 && itemId < 2000) {
            invokeToolBarFunc(itemId - 1000);
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.paused = true;
        // A normal pause tells the page it has entered the background. With finishOnRestart set,
        // the page gets _onTmtsPause(false) and open dialogs are closed.
        if(this.finishOnRestart) {
            this.resumed = false;
            Message.obtain(this.handler, 6186).sendToTarget();
            dismissDialogs();
        } else {
            Message.obtain(this.handler, 9465).sendToTarget();
        }
        for (Plugin plugin : this.plugins.values()) {
            if(plugin instanceof Plugin.LifecycleListener) {
                try {
                    ((Plugin.LifecycleListener)plugin).onPause();
                } catch (Throwable th) {}
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // tabBar decides both the menu's content and whether it shows.
        return this.tabBar.populateMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request codes from 800 up go to the page as a JSON object mapping permission name to
        // granted flag, e.g. permissionsCallback(800, {"android.permission.CAMERA":true}), and to
        // every plug-in that listens for permission results. Lower codes are only logged.
        if (requestCode >= 800) {
            try {
                JSONObject results = new JSONObject();
                for (int i = 0; i < permissions.length; i++)
                    results.put(permissions[i], (grantResults[i] == PackageManager.PERMISSION_GRANTED));
                postScript("if (window.tmts && tmts.permissionsCallback) tmts.permissionsCallback(" + requestCode + ", " + results + ");");
            } catch (JSONException e) {
                Log.e("prisavik", "onRequestPermissionsResult() - JSONException: " + e);
            }
            for (Plugin plugin : this.plugins.values()) {
                if (plugin instanceof Plugin.PermissionsListener)
                    try {
                        ((Plugin.PermissionsListener)plugin).permissionsRequestResult(requestCode, permissions, grantResults);
                    } catch (Throwable th) {
                        Log.e("prisavik", "onRequestPermissionsResult() - exception thrown by plugin: " + th);
                    }
            }
        } else {
            Log.i("prisavik", "onRequestPermissionsResult() - Unhandled permissions result with request code: " + requestCode);
        }
    }

    @Override
    protected void onRestart() {
        // If a video overlay is open or finishOnRestart is set, returning to the activity finishes
        // it.
        if (this.videoView != null || this.finishOnRestart)
            finish();
        super.onRestart();

        for(Plugin plugin : this.plugins.values())
            if(plugin instanceof Plugin.LifecycleListener)
                try {
                    ((Plugin.LifecycleListener)plugin).onRestart();
                } catch (Throwable th) {}
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.paused = false;
        this.resumed = true;
        // A normal resume posts the foreground event. With finishOnRestart set, message 2553
        // refreshes the size report instead.
        if (this.finishOnRestart) {
            Message.obtain(this.handler, 2553).sendToTarget();
        } else {
            Message.obtain(this.handler, 9620).sendToTarget();
            this.finishOnRestart = false;
        }
        for (Plugin plugin : this.plugins.values()) {
            if (plugin instanceof Plugin.LifecycleListener)
                try {
                    ((Plugin.LifecycleListener)plugin).onResume();
                } catch (Throwable th) {}
        }
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    public boolean onSearchRequested() {
        // Before the page has started, the system search runs directly.
        if(this.appStarted) {
            this.searchResponse = new BlockingResponse();
            // The page must answer through TouMetis.Return; if it has no search handler, the
            // script itself answers 'false'. awaitResponse blocks this thread until the answer
            // arrives, and "true" means the page handled the search, so the system search is
            // skipped.
            evaluateJs(this.mainWebView, "if (window.tmts && tmts._onHardwareSearch) tmts._onHardwareSearch(); else TouMetis.Return('false');");
            if(this.searchResponse.awaitResponse().equals("true")) return false;
        }
        return super.onSearchRequested();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if(this.finishOnRestart) {
            // The orientation string is fixed to "p", so this requests orientation 7 (sensor
            // portrait). 6 would be sensor landscape and -1 unspecified.
            String orientations = "p";
            int orientation = -1;
            if (orientations.indexOf("p") >= 0 && orientations.indexOf("l") < 0)
                orientation = 7;
            if (orientations.indexOf("l") >= 0 && orientations.indexOf("p") < 0)
                orientation = 6;
            setRequestedOrientation(orientation);
            showSplash();
            clearWebData("");
        }

        for (Plugin plugin : this.plugins.values()) {
            if (plugin instanceof Plugin.LifecycleListener)
                try {
                    ((Plugin.LifecycleListener)plugin).onStart();
                } catch (Throwable th) {}
        }

        // Push setup runs on every start.
        PushInitializer.initialize(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // With finishOnRestart set, web data is cleared whenever the activity stops.
        if(this.finishOnRestart) clearWebData("");
        for (Plugin plugin : this.plugins.values()) {
            if (plugin instanceof Plugin.LifecycleListener)
                try {
                    ((Plugin.LifecycleListener)plugin).onStop();
                } catch (Throwable th) {}
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        resetIdleTimer();
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Leaving through user action tells the page _onTmtsPause(true), but only when
        // finishOnRestart is set.
        if (this.finishOnRestart)
            Message.obtain(this.handler, 6864).sendToTarget();
    }

    public void invokeToolBarFunc(int index) {
        evaluateJs(this.mainWebView, "if (window.tmts && tmts.toolBar.func) tmts.toolBar.func(" + index + ");");
    }

    /**
     * appUrl is tried first when some activity can handle it; otherwise url opens in whatever
     * handles it. A missing handler for url is logged, not thrown.
     */
    public void openAppOrUrl(String url, String appUrl) {
        try {
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(appUrl));
            if(intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            } else {
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url)));
            }
        } catch (ActivityNotFoundException exception) {
            Log.e("prisavik", "openApp: " + exception);
        }
    }

    /**
     * Creates a remote view without bridges or plug-ins, makes it active and loads startUrl. title
     * keeps the start URL and url keeps the callback URL for CustomWebViewClient, and messageId
     * selects how links are opened.
     */
    public void openRemoteView(String tag, String startUrl, String callbackUrl, int messageId, int top, int left, int width, int height) {
        FileLogger.debug("prisavik", "Wrapper.openRemote(" + tag + ") " + startUrl);
        final WebViewContainer container = createWebView(true, tag, false);
        container.ready = true;
        container.url = callbackUrl;
        container.title = startUrl;
        container.messageId = messageId;
        container.webView.setBackgroundColor(0);

        // Placement applies only when all four values are given. The coordinates are in dp and
        // become ratios of the active container's current size: at densityDpi 320, width 100
        // becomes 200 px, which is a widthRatio of 0.2 in a 1000 px wide container.
        if (top != -1 && left != -1 && width != -1 && height != -1) {
            int densityDpi = metrics.densityDpi;
            int heightPx = height * densityDpi / 160;
            int widthPx = width * densityDpi / 160;

            WebViewContainer.RatioLayoutParams layoutParams = (WebViewContainer.RatioLayoutParams) container.webView.getLayoutParams();
            double containerWidth = this.activeContainer.container.getWidth();
            double containerHeight = this.activeContainer.container.getHeight();
            layoutParams.heightRatio = heightPx / containerHeight;
            layoutParams.widthRatio = widthPx / containerWidth;
            // left * densityDpi / 160 is computed in integer arithmetic before the division by the
            // container size.
            layoutParams.xRatio = left * densityDpi / 160 / containerWidth;
            layoutParams.yRatio = top * densityDpi / 160 / containerHeight;
        }

        // With children navBar, main container and tabBar, tabBar sits at index 2, so the new view
        // is inserted at index 1, ahead of the main container.
        this.rootLayout.addView(container.container, this.rootLayout.indexOfChild(this.tabBar) - 1);
        this.activeWebView = container.webView;
        this.activeContainer = container;
        this.activeWebView.loadUrl(startUrl);
        updateViewVisibility();
    }

    public void registerForPush() {
        // The token arrives asynchronously. A failed task or an empty token is reported as a
        // registration failure; a good token is cached in pushToken.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("wrapper", "getInstanceId failed", task.getException());
                    notifyPushRegFailed("getInstanceId failed");
                    return;
                }
                String token = task.getResult();

                Log.d("wrapper", "onNewToken received");
                if(!token.equals("")) {
                    pushToken = token;
                    notifyPushRegistered(pushToken);
                } else {
                    notifyPushRegFailed("Invalid Token from FCM");
                }
            }
        });

    }

    /**
     * Removal is delayed by 250 ms. removeSplashScreen clears the field before dismissing, so a
     * second call, from the page or from showSplash's timer, does nothing.
     */
    public void removeSplash() {
      if(splashDialog != null) {
        final wrapper self = this;
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            self.removeSplashScreen();
          }
        },250);
      }
    }

    private void removeSplashScreen() {
        Dialog dialog = this.splashDialog;
        this.splashDialog = null;
        if(dialog != null) {
            try {
                if(dialog.isShowing()) dialog.dismiss();
            } catch(IllegalArgumentException e) {
                Log.v("prisavik", "removeSplashScreen -> Error dismissing splash screen. Continuing anyway ...");
            }
        }
    }

    /**
     * The splash removes itself after 5 seconds, even if the page never asks.
     */
    public void showSplash() {
        (this.splashDialog = new Dialog(this, com.prisavik.ucang.R.style.SplashScreen))
                .setContentView(com.prisavik.ucang.R.layout.splashscreen);
        this.splashDialog.setCancelable(false);
        this.splashDialog.show();
        new Handler().postDelayed(this::removeSplash, 5000L);
    }

    /**
     * 160 dpi is the base: 48 dp at densityDpi 480 is 144 px. Integer division truncates any
     * fraction.
     */
    public int dpToPx(int dp) {
        return dp * metrics.densityDpi / 160;
    }

    /**
     * Unknown tags are ignored. A non-script message is inserted unchanged into the argument list,
     * so it must be a valid JavaScript expression such as JSON text.
     */
    public void sendMessageToView(String tag, String message, boolean isScript) {
        WebViewContainer webViewContainer = findViewByName(tag);
        if(webViewContainer == null) return;
        if(isScript) {
            evaluateJs(webViewContainer.webView, message);
        } else {
            String script = "if (tmtsExt.handleMessage) {tmtsExt.handleMessage(" + message + ");}";
            evaluateJs(webViewContainer.webView, script);
        }
    }

    public void setPushToken(String token) {
        this.pushToken = token;
        notifyPushRegistered(token);
    }

    /**
     * Any input ends the idle state: the wake command or the page's wakeCallback runs once, and
     * then the timer is rescheduled.
     */
    public void resetIdleTimer() {
        this.lastActivityTime = System.currentTimeMillis();
        if(this.idle) {
            this.idle = false;
            if(this.wakeCommand != null && this.wakeCommand.length() > 0) {
                handleCommand(this.wakeCommand);
            } else {
                postScript("if (window.tmts && tmts.wakeCallback) tmts.wakeCallback();");
            }
        }
        checkIdleTimer();
    }

    /**
     * Removing the overlay from the active container lets updateViewVisibility show that container
     * again.
     */
    void closeVideoView() {
        Log.i("test", "wrapper closeVideoView()");
        if (this.videoView != null) {
            Log.i("test", "wrapper closeVideoView() Closing video view");
            this.videoView.close();
            this.activeContainer.container.removeView(this.videoView);
            this.videoView = null;
            updateViewVisibility();
        }
    }

    /**
     * Each dialog is dismissed if present, and its field is nulled in finally. A failed dismiss
     * therefore still clears the field, so showProgress and the alerts can create new dialogs
     * later.
     */
    void dismissDialogs() {
        if (this.progressDialog != null)
            try {
                this.progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "DismissProgress -> Error dismissing progressDialog. Continuing anyway ...");
            } finally {
                this.progressDialog = null;
            }
        if (this.spinnerDialog != null)
            try {
                this.spinnerDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "DismissProgress -> Error dismissing spinnerDialog. Continuing anyway ...");
            } finally {
                this.spinnerDialog = null;
            }
        if (this.genericDialog != null)
            try {
                this.genericDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "DismissProgress -> Error dismissing genericDialog. Continuing anyway ...");
            } finally {
                this.genericDialog = null;
            }
        if (this.multiDialog != null)
            try {
                this.multiDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "DismissProgress -> Error dismissing multiDialog. Continuing anyway ...");
            } finally {
                this.multiDialog = null;
            }
        if (this.internetDialog != null)
            try {
                this.internetDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "DismissProgress -> Error dismissing internetDialog. Continuing anyway ...");
            } finally {
                this.internetDialog = null;
            }
    }

    /**
     * "true" calls the page's progress cancelCallback, any other non-empty command goes through
     * handleCommand, and null or empty does nothing.
     */
    void onProgressCancel(String cancelCommand) {
        if (cancelCommand != null && cancelCommand.length() > 0)
            if (cancelCommand.equals("true")) {
                evaluateJs(this.mainWebView, "if (window.tmts && tmts.progress.cancelCallback) tmts.progress.cancelCallback();");
            } else {
                handleCommand(cancelCommand);
            }
    }

    /**
     * A missing key reads as "", which decryptPref turns into "". Any decryption failure also
     * gives "".
     */
    public String getSecureString(String key) {
        try {
            return decryptPref(prefs.getString(key, ""));
        } catch(Exception e) {
            return "";
        }
    }

    /**
     * Commands have the form "name:argument", and only "loadapp" does anything: "loadapp:demo"
     * calls loadApp("demo", ""). A command without a colon has an empty argument, and unknown
     * names are ignored.
     */
    void handleCommand(String command) {
        String argument = "";
        int colon = command.indexOf(':');
        if (colon >= 0) {
            argument = command.substring(colon + 1);
            command = command.substring(0, colon);
        }
        if (command.equals("loadapp")) loadApp(argument, "");
    }

    /**
     * Returns true only when the intent is marked as a push and carries a payload; the payload
     * goes to the page through deliverPush.
     */
    boolean handlePushIntent(Intent intent) {
        String intentType = intent.getStringExtra(EXTRA_INTENT_TYPE);
        if (intentType != null && intentType.equals(INTENT_TYPE_PUSH)) {
            String payload = intent.getStringExtra(EXTRA_PUSH_MESSAGE);
            if (payload != null) {
                deliverPush(payload);
                return true;
            }
        }
        return false;
    }

    /**
     * A callback still pending from an earlier chooser is answered with null first. If no activity
     * can take the intent, the new callback is dropped and the exception passes to the caller.
     */
    public void launchFileChooser(Intent intent, ValueCallback<Uri[]> callback) {
        if (fileChooserLauncher != null) {
            if (fileChooserCallback != null)
                fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = callback;
            try {
                fileChooserLauncher.launch(intent);
            } catch (ActivityNotFoundException exception) {
                fileChooserCallback = null;
                throw exception;
            }
        } else {
            Log.e("prisavik", "launchWebViewFileChooser - error, no file chooser launcher instance");
        }
    }


    /**
     * Resets the idle, back-button and dialog state, then walks webViews from the end so that
     * removing by index does not skip entries. Containers marked ready are removed and destroyed;
     * the others only lose their plug-in views. If any container remains, the first one becomes
     * active and the main view reloads the bundled index page.
     */
    void loadApp(String mode, String url) {
        FileLogger.log3(0, "prisavik", "Wrapper.loadApp() with mode:" + mode + ", url: " + url);
        this.appMode = mode;
        this.appUrl = url;
        deactivateAllViews();
        this.idle = false;
        this.lastActivityTime = 0L;
        this.idleTimeout = 0;
        this.backButtonAction = "";
        this.backButtonDisabled = false;
        for(int i = this.webViews.size() - 1; i >= 0; i--) {
            WebViewContainer webViewContainer = this.webViews.get(i);
            webViewContainer.removeAllPluginViews();
            if(webViewContainer.ready) {
                this.webViews.remove(i);
                this.rootLayout.removeView(webViewContainer.container);
                webViewContainer.webView.destroy();
            }
        }
        if (!this.webViews.isEmpty()) {
            activeContainer = this.webViews.get(0);
            this.activeWebView = this.activeContainer.webView;
            updateViewVisibility();
            this.mainWebView.loadUrl("file:///android_asset/www/index.html");
        }
    }

    public void postDownloadTask(DownloadTask downloadTask) {
        // Posted so that the download's callback script runs on the main thread.
        Message.obtain(this.handler, 7592, downloadTask).sendToTarget();
    }

    @Override
    public void postScript(String script) {
        // Callable from any thread: the script goes to the main thread as message 6058 and runs in
        // mainWebView.
        Message.obtain(this.handler, 6058, script).sendToTarget();
    }

    public void deliverPush(String payload) {
        // The payload is inserted as a JavaScript expression, so it must already be JSON text.
        String script = "if (window.tmts) tmts.app._push(" + payload + ");";
        postScript(script);
    }

    public void notifyPushRegistered(String pushToken) {
        // Sends both the token and the device UUID, each quoted.
        String script = "if (window.tmts) tmts.app._pushRegistered("
                + JSONObject.quote(pushToken) + ","
                + JSONObject.quote(DeviceInfo.getUuid(getInstance()))
                + ");";
        postScript(script);
    }

    public void notifyPushRegFailed(String error) {
        String script = "if (window.tmts) tmts.app._pushRegFailed("
                + JSONObject.quote(error) + ");";
        postScript(script);
    }

    /**
     * Returns the first container whose tag equals name, or null.
     */
    WebViewContainer findViewByName(String name) {
        if (name == null)
            return null;
        for (WebViewContainer webViewContainer : webViews) {
            if (webViewContainer.tag.equals(name))
                return webViewContainer;
        }
        return null;
    }

    /**
     * Closes the activity's dialogs first, then each container's own dialog.
     */
    void deactivateAllViews() {
        dismissDialogs();
        for (WebViewContainer container : this.webViews)
            container.finishDialog(false);
    }

    void disableDebugging() {
        // This WebView setting applies to the whole process.
        WebView.setWebContentsDebuggingEnabled(false);
    }

    /**
     * The overlay fills the active container (ratios 0, 0, 1, 1). updateViewVisibility hides every
     * container while the overlay exists, so the active container is made visible again to show
     * it.
     */
    void ensureVideoView() {
        if (videoView == null) {
            (this.videoView = new VideoView2(this)).setBackgroundColor(-16777216);
            WebViewContainer.RatioLayoutParams ratioLayoutParams = new WebViewContainer.RatioLayoutParams(0.0D, 0.0D, 1.0D, 1.0D);
            this.activeContainer.container.addView(this.videoView, ratioLayoutParams);
            updateViewVisibility();
            this.activeContainer.container.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Converts px * 160 / densityDpi and rounds up: 1080 px at 420 dpi is 411.43, reported as 412.
     * Only changes are reported unless forceUpdate is set.
     */
    void updateViewSize(boolean forceUpdate) {
        View view = activeWebView;
        if(view != null) {
            int widthPx = view.getWidth(), heightPx = view.getHeight();
            int widthDp = (int)Math.ceil(((widthPx + 0.0D) * 160.0D / metrics.densityDpi));
            int heightDp = (int)Math.ceil(((heightPx + 0.0D) * 160.0D / metrics.densityDpi));
            if(widthDp != viewWidthDp || heightDp != viewHeightDp || forceUpdate) {
                viewWidthDp = widthDp;
                viewHeightDp = heightDp;
                String script = "if (window._onSize) _onSize(" + widthDp + "," + heightDp + ");";
                evaluateJs(this.mainWebView, script);
            }
        }
    }

    protected void updateViewVisibility() {
        for(WebViewContainer container : webViews) {
            // The active container is visible only while no video overlay exists. Visibility is
            // set only when it differs from the current value.
            boolean visible = (container == activeContainer) && (videoView == null);
            View view = container.container;
            int visibility = visible ? View.VISIBLE : View.GONE;
            if(view.getVisibility() != visibility) view.setVisibility(visibility);
        }
        this.activeWebView.requestFocus();
    }

    void updateProgress(String text, int progress, int total) {
        if (this.progressDialog != null)
            this.progressDialog.updateProgress(text, progress, total);
    }

    /**
     * Only one progress UI shows at a time, and a request while one is showing is ignored. Empty
     * text gives a spinner; any other text gives a progress dialog with total as its maximum.
     */
    void showProgress(String text, int total, String cancelCallback) {
        if (this.progressDialog == null && this.spinnerDialog == null)
            if (TextUtils.isEmpty(text)) {
                this.spinnerDialog = new SpinnerDialog(cancelCallback);
            } else {
                this.progressDialog = new CancellableProgressDialog(this, text, total, cancelCallback);
            }
    }

    /**
     * Values are in dp. Height always applies, and a width of -1 keeps the current width ratio.
     * When only one of top and left is -1 it counts as 0; when both are -1 the position is kept.
     * Ratios are relative to the active container's current size.
     */
    void positionVideoView(int height, int top, int width, int left) {
        int densityDpi = metrics.densityDpi;
        int heightPx = height * densityDpi / 160;
        if (width != -1)
            width = width * densityDpi / 160;
        if (this.videoView == null)
            ensureVideoView();
        this.activeContainer.container.setVisibility(View.VISIBLE);
        WebViewContainer.RatioLayoutParams ratioLayoutParams = (WebViewContainer.RatioLayoutParams)this.videoView.getLayoutParams();
        double containerWidth = this.activeContainer.container.getWidth();
        double containerHeight = this.activeContainer.container.getHeight();
        ratioLayoutParams.heightRatio = (heightPx / containerHeight);
        if (width != -1)
            ratioLayoutParams.widthRatio = (width / containerWidth);
        if (top != -1 || left != -1) {
            if (top == -1)
                top = 0;
            if (left == -1)
                left = 0;
            ratioLayoutParams.xRatio = left * densityDpi / 160 / containerWidth;
            ratioLayoutParams.yRatio = top * densityDpi / 160 / containerHeight;
        }
        this.activeWebView.requestLayout();
    }

    /**
     * An empty class name closes the overlay. "DefaultVideo" uses the built-in media player
     * plug-in; any other name is loaded by reflection and must implement ViewPluginFactory with a
     * public no-argument constructor. Empty options become "{}", and failures are logged.
     */
    void openVideoPlugin(int id, String pluginClass, String optionsJson) {
        if (pluginClass == null || pluginClass.length() == 0) {
            closeVideoView();
        } else {
            ensureVideoView();
            try {
                JSONObject options;
                if(optionsJson == null || optionsJson.length() == 0) optionsJson = "{}";
                options = new JSONObject(optionsJson);
                ViewPluginFactory viewPluginFactory;
                if ("DefaultVideo".equals(pluginClass)) {
                    viewPluginFactory = new MediaPlayerViewPlugin();
                } else {
                    this.usingDefaultVideo = false;
                    Class<?> clazz = Class.forName(pluginClass);
                    viewPluginFactory = (ViewPluginFactory)clazz.newInstance();
                }
                this.videoView.open(viewPluginFactory, id, options);
            } catch (Exception e) {
                Log.e("prisavik", "Failed to open video plugin " + e);
            }
        }
    }

    /**
     * Runs only while an upload exists. Headers become a JavaScript object with lowercased names
     * and values from toJsArray, so {"Content-Type":["text/html"]} becomes
     * {"content-type":"text/html"}, and entries with a null name are skipped. Clearing uploader
     * allows the next upload.
     */
    void sendFilesCallback(boolean success, int responseCode, String msg, String body, Map headerFields) {
        if (this.uploader != null) {
            String headers;
            if (headerFields != null) {
                headers = "{";
                boolean first = true;
                for (Object object : headerFields.entrySet()) {
                    Map.Entry entry = (Map.Entry) object;
                    String name = (String)entry.getKey();
                    String values = toJsArray((List<String>)entry.getValue());
                    if (name != null) {
                        if (first) {
                            first = false;
                        } else {
                            headers = headers + ",";
                        }
                        headers = headers + JSONObject.quote(name.toLowerCase());
                        headers = headers + ":";
                        headers = headers + values;
                    }
                }
                headers = headers + "}";
            } else {
                headers = "{}";
            }
            postScript("if (window.tmts && tmts.sendFiles.callback) tmts.sendFiles.callback(" + success + "," + responseCode + "," + JSONObject.quote(msg) + "," + JSONObject.quote(body) + "," + headers + ");");
            this.uploader = null;
        }
    }

    void sendFilesProgress(int sentBytes, int totalBytes) {
        long now = System.currentTimeMillis();
        // Sends at most one report per 15 ms; reports arriving in between are dropped.
        if (this.uploader != null && now > this.lastProgressTime + 15L) {
            this.lastProgressTime = now;
            String script = "if (window.tmts && tmts.sendFiles.progress) tmts.sendFiles.progress(" + sentBytes + "," + totalBytes + ");";
            postScript(script);
        }
    }

    /**
     * Carries the pluginUiControl arguments to the main thread in a single Message.
     */
    private static class PluginUiArgs {
        WebViewContainer view;
        int controlId;
        String controlType;
        String controlValue;
        double left;
        double height;
        double width;
        double top;
        int viewIndex;
    }

    /**
     * Tracks one page load at a time: pendingUrl is the URL whose finish counts. scriptLoaded and
     * pageLoaded reset at every page start, so the start script fires once per load, after both
     * events.
     */
    private class CustomWebViewClient extends WebViewClient {
        private String pendingUrl;
        private boolean scriptLoaded;
        private boolean pageLoaded;
        /**
         * Becomes true when the first load finishes; until then, no link is sent to another app.
         */
        private boolean firstPageLoaded = false;
        private final WebViewContainer container;
        protected WebView webView;

        CustomWebViewClient(WebViewContainer container) {
            this.container = container;
            this.webView = container.webView;
        }

        private boolean isOauthCallback(String url) {
            boolean result = url.contains("micollab://?code=");
            Log.e("prisavik", "IsOauthCallback: " + url + ", returns: " + result);
            return result;
        }

        // The start script runs once both the model script and the page have loaded
        public synchronized void markScriptLoaded() {
            if (!this.scriptLoaded) {
                this.scriptLoaded = true;
                if (this.pageLoaded)
                    wrapper.this.handler.obtainMessage(5546, this).sendToTarget();
            }
        }

        /**
         * Both setters are synchronized because onModelLoaded arrives on a bridge thread and
         * onPageFinished on the main thread. Whichever of the two runs second posts message 5546.
         */
        public synchronized void markPageLoaded() {
            if (!this.pageLoaded) {
                this.pageLoaded = true;
                if (this.scriptLoaded)
                    wrapper.this.handler.obtainMessage(5546, this).sendToTarget();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Finishes of any other URL are ignored.
            if (url.equals(this.pendingUrl)) {
                this.pendingUrl = null;
                wrapper.this.dismissDialogs();
                this.firstPageLoaded = true;
                super.onPageFinished(view, url);
                // Only the client's own view counts toward the start script.
                if (view == this.webView) {
                    if (this.webView == wrapper.this.activeWebView) updateViewVisibility();
                    markPageLoaded();
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            FileLogger.debug("prisavik", "Wrapper.onPageStarted with url:" + url);
            // about:blank loads pass through without resetting the load state.
            if (url.equals("about:blank")) {
                super.onPageStarted(view, url, favicon);
                return;
            }
            // A URL with the OAuth code marker is stopped, passed to the page's onLoadFileRequest,
            // and the remote view with the fixed tag is closed.
            if(isOauthCallback(url)) {
                view.stopLoading();
                if(url.length() > 0) {
                    evaluateJs(wrapper.this.mainWebView, "if (window.onLoadFileRequest) onLoadFileRequest(" + JSONObject.quote(url) + ");");
                    wrapper.this.closeRemoteView("MICOLLABCL");
                    return;
                }
            }
            this.pendingUrl = url;
            this.scriptLoaded = false;
            this.pageLoaded = false;
            String callbackUrl = this.container.url;
            if (callbackUrl != null && callbackUrl.length() > 0) {
                try {
                    URL pageUrl = new URL(url);
                    String pagePath = pageUrl.getHost() + pageUrl.getPath();
                    String callbackPath;
                    try {
                        URL callback = new URL(this.container.url);
                        callbackPath = callback.getHost() + callback.getPath();
                    } catch(Exception exception) {
                        callbackPath = this.container.url;
                    }
                    if (pagePath.equalsIgnoreCase(callbackPath) || pagePath.contains(this.container.url)) {
                        view.stopLoading();
                        String script = "if (window.tmts && tmts.onCallbackUrl) tmts.onCallbackUrl(" +
                                    JSONObject.quote(this.container.tag) + "," +
                                    JSONObject.quote(url) + ");";
                        evaluateJs(wrapper.this.mainWebView, script);
                        return;
                    }
                } catch(Exception exception) {}
            }
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Returns true only when a link goes to another app, which can happen only after the first
         * load has finished. file, local and javascript schemes, and URIs without a scheme, stay
         * in the view, while other non-http schemes go out. For http and https, a container not
         * marked ready sends links out; messageId 1 sends every link out, 2 sends out links whose
         * host or scheme differ from the start URL, and any other value keeps them in the view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Log.i("prisavik", "shouldOverrideUrlLoading with url: " + request.getUrl());
            boolean result = false;
            try {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (scheme != null && !scheme.equalsIgnoreCase("file") && !scheme.equalsIgnoreCase("local")
                        && !scheme.equalsIgnoreCase("javascript")) {
                    boolean openExternally;
                    if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                        if (!this.container.ready) {
                            openExternally = true;
                        } else {
                            int messageId = this.container.messageId;
                            if (messageId == 1) {
                                openExternally = true;
                            } else if (messageId == 2) {
                                Uri start = Uri.parse(this.container.title);
                                openExternally = !host.equalsIgnoreCase(start.getHost()) || !scheme.equalsIgnoreCase(start.getScheme());
                            } else {
                                openExternally = false;
                            }
                        }
                    } else {
                        openExternally = true;
                    }
                    if (openExternally && this.firstPageLoaded) {
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        wrapper.this.startActivity(intent);
                    }
                    // Cleared for every link checked here; onPageStarted sets it again for a load
                    // that goes ahead.
                    this.pendingUrl = null;
                    if (openExternally && this.firstPageLoaded)
                        result = true;
                }
            } catch (Exception exception) {}
            // Any exception leaves the load in the view.
            return result;
        }
    }

    /**
     * Used for progress requests (mode holds the text, url holds the cancel command) and for
     * loadApp requests.
     */
    class ModeUrlPair {
        public String mode;

        public String url;

        public ModeUrlPair(String mode, String url) {
            this.mode = mode;
            this.url = url;
        }
    }

    protected static class NavRect extends RectF {
        /**
         * Whether the region is active; its edges come from setUiResponseMap.
         */
        public boolean enabled;
    }

    public static class DatePickerFragment extends DialogFragment {
        private final DatePickerListener listener;
        private final int initialDate;

        public DatePickerFragment(int rawDate, DatePickerListener myDatePickerListener) {
            this.initialDate = rawDate;
            this.listener = myDatePickerListener;
        }

        // Dates are encoded as (year * 12 + month) * 32 + day
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // An initialDate of 0 opens on today's date. Decoding 389 gives year 389 / 384 = 1,
            // month 389 / 32 % 12 = 0 and day 389 % 32 = 5. Calendar fields 1, 2 and 5 are YEAR,
            // MONTH and DAY_OF_MONTH.
            int year, month, day;
            if (this.initialDate == 0) {
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                year = gregorianCalendar.get(1);
                month = gregorianCalendar.get(2);
                day = gregorianCalendar.get(5);
            } else {
                year = this.initialDate / 384;
                month = this.initialDate / 32 % 12;
                day = this.initialDate % 32;
            }
            return new DatePickerDialog(requireContext(), this.listener, year, month, day);
        }

        // DialogFragment takes the dialog's dismiss listener for itself, so it is handed on here.
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            this.listener.onDismiss(dialog);
        }
    }

    /**
     * Handles one picker session: onDateSet records the choice, onDismiss shows the range warning
     * or reports a cancel, and onClick handles the warning's buttons. Both flags reset after every
     * dismiss.
     */
    class DatePickerListener implements DatePickerDialog.OnDateSetListener, DialogInterface.OnDismissListener, DialogInterface.OnClickListener {
        boolean dateChosen;
        boolean outOfRange;

        protected String formatDate(int rawDate) {
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(wrapper.this);
            // Decodes the packed date with a zero-based month, as GregorianCalendar expects.
            GregorianCalendar cal = new GregorianCalendar(rawDate / 384, rawDate / 32 % 12, rawDate % 32);
            return dateFormat.format(cal.getTime());
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // OK on the range warning reopens the picker at the rejected date with a fresh
            // listener; Cancel reports a cancelled pick.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                (new DatePickerFragment(wrapper.this.pickedDate, new DatePickerListener())).show(wrapper.this.getSupportFragmentManager(), "datePicker");
            } else {
                evaluateJs(wrapper.this.activeWebView, "if (window.tmts && window.tmts.onDateCancelled) tmts.onDateCancelled();");
            }
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            this.dateChosen = true;
            // A pick outside the bounds is not sent, and onDismiss then shows the warning. A pick
            // in range reaches the page as a Date built with the same zero-based month.
            wrapper.this.pickedDate = (year * 12 + month) * 32 + day;
            if ((wrapper.this.minDate > 0 && wrapper.this.pickedDate < wrapper.this.minDate) || (wrapper.this
                    .maxDate > 0 && wrapper.this.pickedDate > wrapper.this.maxDate)) {
                this.outOfRange = true;
            } else {
                this.outOfRange = false;
                evaluateJs(wrapper.this.activeWebView, "if (window.tmts && tmts.onDatePicked) tmts.onDatePicked(new Date(" + year + "," + month + "," + day + "));");
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The message text depends on which bounds are set: both, only a minimum, or only a
            // maximum.
            if (this.outOfRange) {
                AlertDialog.Builder builder = new AlertDialog.Builder(wrapper.this);
                if (wrapper.this.minDate > 0) {
                    String minDateText = formatDate(wrapper.this.minDate);
                    if (wrapper.this.maxDate > 0) {
                        builder.setMessage("Please select a date between " + minDateText + " and " + formatDate(wrapper.this.maxDate));
                    } else {
                        builder.setMessage("Please select a date from " + minDateText);
                    }
                } else {
                    builder.setMessage("Please select a date up to " + formatDate(wrapper.this.maxDate));
                }
                builder.setPositiveButton("OK", this);
                builder.setNegativeButton("Cancel", this);
                builder.show();
            } else if (!this.dateChosen) {
                evaluateJs(wrapper.this.activeWebView, "if (window.tmts && window.tmts.onDateCancelled) tmts.onDateCancelled();");
            }
            this.outOfRange = false;
            this.dateChosen = false;
        }
    }

    /**
     * Full-screen translucent dialog with a centred indeterminate spinner. Tapping anywhere runs
     * the cancel command, back presses are swallowed, and the constructor itself shows the dialog.
     */
    private class SpinnerDialog extends Dialog implements View.OnClickListener {
        private final String cancelCommand;

        public SpinnerDialog(String cancelCommand) {
            super(wrapper.this, android.R.style.Theme_Translucent_NoTitleBar);
            Window window = getWindow();
            Objects.requireNonNull(window);
            // A translucent black backdrop.
            window.setBackgroundDrawable(new ColorDrawable(1610612736));
            RelativeLayout layout = new RelativeLayout(wrapper.this);
            ProgressBar bar = new ProgressBar(wrapper.this);
            bar.setIndeterminate(true);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
            // Rule 13 is CENTER_IN_PARENT.
            params.addRule(13);
            layout.addView(bar, params);
            setContentView(layout);
            layout.setOnClickListener(this);
            this.cancelCommand = cancelCommand;
            show();
        }

        @Override
        public void onBackPressed() {
            Log.v("prisavik", "Swallowing back press");
        }

        @Override
        public void onClick(View view) {
            wrapper.this.onProgressCancel(this.cancelCommand);
        }
    }

    private class KeyboardAwareLayout extends LinearLayout {
        public KeyboardAwareLayout(Context context) {
            super(context);
        }

        // Treats the layout as overlapped by the soft keyboard when it is more than 100dp away from any screen edge
        protected void checkKeyboardOverlap(boolean changed, int l, int t, int r, int b) {
            // Sums the layout's offsets up to the root view; if the parent chain ends before the
            // root, nothing is decided. The gaps to each edge are converted to dp: at 320 dpi a
            // 600 px bottom gap is 300 dp, more than 100, so the keyboard counts as showing. The
            // size is reported when resize mode is on or when no keyboard is seen.
            View rootView = getRootView();
            int top = 0;
            int left = 0;
            View view = this;
            while (view != rootView) {
                top += view.getTop();
                left += view.getLeft();
                ViewParent viewParent = view.getParent();
                if (viewParent == null || !(viewParent instanceof View))
                    return;
                view = (View) viewParent;
            }
            int right = rootView.getWidth() - left - (r - l);
            int bottom = rootView.getHeight() - top - (b - t);
            int densityDpi = wrapper.metrics.densityDpi;
            int leftDp = left * 160 / densityDpi;
            int rightDp = right * 160 / densityDpi;
            int topDp = top * 160 / densityDpi;
            int bottomDp = bottom * 160 / densityDpi;
            keyboardShowing = !(leftDp <= 100 && rightDp <= 100 && topDp <= 100 && bottomDp <= 100);
            if (resizeOnKeyboard || !keyboardShowing)
                updateViewSize(false);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            checkKeyboardOverlap(changed, l, t, r, b);
        }
    }

    /**
     * Bridge methods are called on a WebView background thread, so many of them post their UI work
     * to handler.
     */
    class NativeBridge {
        private final WebViewContainer container;

        private final CustomWebViewClient client;

        protected NativeBridge(WebViewContainer container, CustomWebViewClient client) {
            this.container = container;
            this.client = client;
        }

        @JavascriptInterface
        public void Return(String response) {
            // Requires the searchResponse created by onSearchRequested.
            wrapper.this.searchResponse.setResponse(response);
        }

        @JavascriptInterface
        public void allowDirections(boolean enableLandscape, boolean enablePortrait) {
            // Orientation constants are 0 for landscape, 1 for portrait and -1 for unspecified.
            // Landscape only gives 0, portrait only gives 1, and both or neither compare equal and
            // give -1.
            int landscape = enableLandscape ? 0 : 1;
            int portrait = enablePortrait ? 0 : 1;
            setRequestedOrientation((landscape == portrait) ? -1 : landscape);
        }

        @JavascriptInterface
        public void showBars(String bars) {
            Message.obtain(wrapper.this.handler, 956, 1, 0, bars).sendToTarget();
        }

        @JavascriptInterface
        public void hideBars(String bars) {
            Message.obtain(wrapper.this.handler, 956, 0, 0, bars).sendToTarget();
        }

        @JavascriptInterface
        public void setWindowState(int x, int y, double zoom) {}

        @JavascriptInterface
        public void setUiResponseMap(String regionsJson) {
            // Format: [consume, then per region enabled, left, top, width, height], so the length
            // must be 5n + 1. [1, 1, 0, 0, 50, 20] is one enabled region from (0,0) to (50,20).
            // Other lengths are ignored, and an empty string clears the regions with touch
            // consumption on.
            if (regionsJson.length() == 0) {
                this.container.setRegions(true, null);
            } else {
                try {
                    JSONArray values = new JSONArray(regionsJson);
                    boolean consumeTouch = (values.getInt(0) != 0);
                    if (values.length() % 5 == 1) {
                        int count = values.length() / 5;
                        NavRect[] regions = new NavRect[count];
                        for (int i = 0; i < count; i++) {
                            NavRect navRect = new NavRect();
                            int base = i * 5;
                            navRect.enabled = (values.getInt(base + 1) != 0);
                            navRect.left = (float)values.getDouble(base + 2);
                            navRect.top = (float)values.getDouble(base + 3);
                            navRect.right = navRect.left + (float)values.getDouble(base + 4);
                            navRect.bottom = navRect.top + (float)values.getDouble(base + 5);
                            regions[i] = navRect;
                        }
                        this.container.setRegions(consumeTouch, regions);
                    }
                } catch (Exception exception) {}
            }
        }

        @JavascriptInterface
        public void onResize() {}

        @JavascriptInterface
        public void onStart() {
            // Marks the app as started before asking the main thread to report the size and
            // register the storage receiver.
            wrapper.this.appStarted = true;
            Message.obtain(wrapper.this.handler, 1356).sendToTarget();
        }

        @JavascriptInterface
        public void removeSplash(String unused) {
            wrapper.this.removeSplash();
        }

        @JavascriptInterface
        public void returnToPhone() {
            Message.obtain(wrapper.this.handler, 5729).sendToTarget();
        }

        @JavascriptInterface
        public void getPlatformData() {
            // The device data is inserted as a JavaScript expression.
            String jsonData = DeviceInfo.collectInfo(wrapper.this);
            String script = "if (window.tmts && typeof(tmts.platformDataCallback) == 'function') tmts.platformDataCallback(" + jsonData + ");";
            wrapper.this.postScript(script);
        }

        @JavascriptInterface
        public void launchFileViewer(String path, String mimeType) {
            // The authority is the package name plus ".fileprovider", and the receiving app gets
            // read permission through the intent flag. An empty MIME type sets only the data URI.
            // If no app accepts the intent, the page's onFileViewFailed runs.
            Uri uri = FileProvider.getUriForFile(wrapper.this, wrapper.this.getPackageName() + ".fileprovider", new File(path));
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (mimeType.length() > 0) {
                intent.setDataAndType(uri, mimeType);
            } else {
                intent.setData(uri);
            }
            try {
                wrapper.this.startActivity(intent);
            } catch (Exception exception) {
                wrapper.this.evaluateJs(wrapper.this.activeWebView, "if (window.tmts && tmts.onFileViewFailed) tmts.onFileViewFailed()");
            }
        }

        @JavascriptInterface
        public void getImageData(int id, String url, String auth, boolean showViewer, String firstImage, String unused1, String unused2) {
            // Packed for message 7050; the viewer flag travels in arg2.
            String[] args = new String[5];
            args[0] = url;
            args[1] = auth;
            args[2] = firstImage;
            args[3] = unused1;
            args[4] = unused2;
            Message.obtain(wrapper.this.handler, 7050, id, showViewer ? 1 : 0, args).sendToTarget();
        }

        @JavascriptInterface
        public void download(int id, String url, String base, String name, boolean overWrite, boolean saveToGallery, String appName, boolean notify) {

            Log.i("test","wrapper.download(id="+id+", url="+url
                    +", base="+base+", name="+name
                    +", overWrite="+overWrite+", saveToGallery="+saveToGallery
                    +", appName="+appName+")");
            FileDownload webViewDownload = new FileDownload(wrapper.this, id, url, base, name,
                    overWrite, saveToGallery, appName, notify);
            // When the download needs a completion receiver, it is registered before the download
            // starts so the completion broadcast is not missed.
            if (webViewDownload.receiverNeeded) {
                IntentFilter intentFilter = new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE");
                wrapper.this.registerReceiver(webViewDownload.completionReceiver, intentFilter);
            }
            webViewDownload.start();
        }

        @JavascriptInterface
        public void timedAlert(String title, String message, int delayMs) {
            // A new alert replaces any earlier generic dialog. After delayMs, dismissTimedAlert
            // reports button 0 if the alert is still showing.
            wrapper.this.genericDialog = createAlert(title, message, wrapper.this.genericDialog);
            wrapper.this.genericDialog.show();
            final NativeBridge self = this;
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    self.dismissTimedAlert();
                }
            },delayMs);
        }

        @JavascriptInterface
        public void multiAlert(String title, String message, String[] buttonLabels) {
            // Needs at least three labels; the buttons report 0, 1 and 2 to the page's
            // alertCallbackFunc.
            wrapper.this.multiDialog = new Dialog(wrapper.this);
            wrapper.this.multiDialog.setTitle(title);
            LinearLayout linearLayout = new LinearLayout(wrapper.this);
            linearLayout.setOrientation(1);
            TextView textView = new TextView(wrapper.this);
            textView.setText(message);
            textView.setWidth(240);
            textView.setPadding(4, 0, 4, 10);
            linearLayout.addView(textView);
            Button button1 = new Button(wrapper.this);
            button1.setText(buttonLabels[0]);
            button1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMultiAlertButton1(view);
                }
            });
            linearLayout.addView(button1);
            Button button2 = new Button(wrapper.this);
            button2.setText(buttonLabels[1]);
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMultiAlertButton2(view);
                }
            });
            linearLayout.addView(button2);
            Button button3 = new Button(wrapper.this);
            button3.setText(buttonLabels[2]);
            button3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMultiAlertButton3(view);
                }
            });
            linearLayout.addView(button3);
            wrapper.this.multiDialog.setContentView(linearLayout);
            wrapper.this.multiDialog.show();
        }

        @JavascriptInterface
        public void actionSheet(String[] items) {
            // Posted because the context menu has to be opened on the main thread.
            Message.obtain(wrapper.this.handler, 3570, items).sendToTarget();
        }

        @JavascriptInterface
        public void internetSettings(String[] texts) {
            // texts holds the message, then the OK label, then the Cancel label. OK opens the
            // wireless settings screen.
            AlertDialog.Builder builder = new AlertDialog.Builder(wrapper.this);
            builder.setMessage(texts[0]);
            final NativeBridge self = this;
            builder.setPositiveButton(texts[1], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    self.onInternetSettingsOk(dialog, which);
                }
            });
            builder.setNegativeButton(texts[2], new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    self.onInternetSettingsCancel(dialog, which);
                }
            });
            wrapper.this.internetDialog = builder.create();
            wrapper.this.internetDialog.show();
        }

        @JavascriptInterface
        public void openRemote(String tag, String startUrl, String callbackUrl, int messageId, int top, int left, int width, int height) {
            // The integers travel as strings inside the array and are parsed back in
            // handleMessage; messageId goes in arg1.
            String[] args = new String[7];
            args[0] = tag;
            args[1] = startUrl;
            args[2] = callbackUrl;
            args[3] = Integer.toString(top);
            args[4] = Integer.toString(left);
            args[5] = Integer.toString(width);
            args[6] = Integer.toString(height);
            Message.obtain(wrapper.this.handler, 4338, messageId, 0, args).sendToTarget();
        }

        @JavascriptInterface
        public void setBackButton(String action) {
            wrapper.this.backButtonAction = action;
        }

        @JavascriptInterface
        public void disableBackButton(boolean disabled) {
            wrapper.this.backButtonDisabled = disabled;
        }

        @JavascriptInterface
        public void closeRemote(String tag) {
            Message.obtain(wrapper.this.handler, 4500, tag).sendToTarget();
        }

        @JavascriptInterface
        public void externalAppOrUrl(String url, String appUrl) {
            wrapper.this.openAppOrUrl(url, appUrl);
        }

        @JavascriptInterface
        public void externalUrl(String url) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            wrapper.this.startActivity(intent);
        }

        @JavascriptInterface
        public void clearCaches(String url) {
            Message.obtain(wrapper.this.handler, 4651, url).sendToTarget();
        }

        @JavascriptInterface
        public void registerPush() {
            // A cached token is reported again at once; otherwise a new token is requested from
            // Firebase Messaging.
            if (!wrapper.this.pushToken.equals("")) {
                wrapper.this.notifyPushRegistered(wrapper.this.pushToken);
            } else {
                wrapper.getInstance().registerForPush();
            }
        }

        @JavascriptInterface
        public void unregisterPush() {
            Log.d("wrapper", "unregisterPush : ");

            // Runs on a background thread; failures are only printed.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void ... setterArgs) {
                    try {
                        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                        FirebaseMessaging.getInstance().deleteToken();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) { }
            }.execute();

        }

        @JavascriptInterface
        public void setPushFeature(boolean enabled) {
            // Enabling also registers at once; disabling only turns off auto-init.
            FirebaseMessaging.getInstance().setAutoInitEnabled(enabled);
            if (enabled) {
                Log.d("wrapper", "enablePush : " + enabled);
                registerPush();
            }
        }

        @JavascriptInterface
        public void nativeFunc(String command) {
            Message.obtain(wrapper.this.handler, 4025, command).sendToTarget();
        }

        @JavascriptInterface
        public void nativeAlert(String title, String message) {
            wrapper.this.genericDialog = createAlert(title, message, wrapper.this.genericDialog);
            wrapper.this.genericDialog.show();
        }

        @JavascriptInterface
        public String getWindowState() {
            // Always returns this fixed answer.
            return "{x:0,y:0,zoom:1.0}";
        }

        public void setTitle(String title) {
        }

        @JavascriptInterface
        public void setText(String key, String value, String store) {
            // "_internal" encrypts the value into the "settings" preferences, saved synchronously
            // with commit. "temp" writes the value to a file named key in the cache directory and
            // reports that file's URI. Any other store fails. The result goes to
            // setTextCallback(success, uri).
            boolean success = true;
            String fileUri = "";
            if ("_internal".equals(store)) {
                String encrypted = wrapper.encryptPref(value);
                SharedPreferences.Editor editor = wrapper.prefs.edit();
                editor.putString(key, encrypted);
                editor.commit();
            } else if ("temp".equals(store)) {
                try {
                    File file = new File(wrapper.this.getCacheDir(), key);
                    file.delete();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    fileOutputStream.write(value.getBytes());
                    fileOutputStream.close();
                    fileUri = file.toURI().toString();
                } catch (Exception exception) {
                    success = false;
                }
            } else {
                success = false;
            }
            String script =
                    "if (window.tmts && tmts.setTextCallback) tmts.setTextCallback(" + success + ", " +
                            JSONObject.quote(fileUri) + ");";
            wrapper.this.postScript(script);
        }

        @JavascriptInterface
        public void setSoftKeyboardResizeMode(int mode) {
            // setSoftInputMode must run on the main thread, so the mode travels to it in arg1.
            Message.obtain(wrapper.this.handler, 8756, mode, 0).sendToTarget();
        }

        @JavascriptInterface
        public boolean softKeyboardShowing() {
            return wrapper.this.keyboardShowing;
        }

        @JavascriptInterface
        public void log(String message) {
            Log.i("prisavik", message);
        }

        @JavascriptInterface
        public void getText(String key, String store) {
            // Mirrors setText: "_internal" decrypts from preferences, and "temp" reads the cache
            // file as characters. Any failure, or any other store, returns "".
            String text = "";
            if ("_internal".equals(store)) {
                text = wrapper.this.getSecureString(key);
            } else if ("temp".equals(store)) {
                try {
                    File file = new File(wrapper.this.getCacheDir(), key);
                    FileReader fileReader = new FileReader(file);
                    BufferedReader bufferedReader = new BufferedReader(fileReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    while (true) {
                        int ch = bufferedReader.read();
                        if (ch != -1) {
                            stringBuilder.append((char) ch);
                            continue;
                        }
                        break;
                    }
                    fileReader.close();
                    text = stringBuilder.toString();
                } catch (Exception exception) {
                    text = "";
                }
            }
            wrapper.this.postScript("if (window.tmts && tmts.getTextCallback) tmts.getTextCallback(" + JSONObject.quote(text) + ");");
        }

        @JavascriptInterface
        public void playSound(int soundId, String path, String html5uri, int volume, boolean loop, int route) {
            Log.i("prisavik", "Play sound with route " + route);
            AudioManager audioManager = (AudioManager)wrapper.this.getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                boolean inCall;
                if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION || audioManager.getMode() == AudioManager.MODE_IN_CALL) {
                    inCall = true;
                } else {
                    inCall = false;
                }
                boolean speakerOn = audioManager.isSpeakerphoneOn();
                // Plays only during a call, for route 1, or when the ringer is normal, so silent
                // and vibrate skip other routes. In a call with the speaker on, the route becomes
                // 2; in a call without it, route 1 or 2 switches the speaker off or on and the
                // route becomes 1. Outside a call, route 1 puts audio in call mode with the
                // speaker off, and any other route sets normal mode with the speaker on.
                if (inCall || route == 1 || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    if (inCall) {
                        if (speakerOn) {
                            route = 2;
                        } else {
                            if (route == 1 || route == 2)
                                audioManager.setSpeakerphoneOn((route != 1));
                            route = 1;
                        }
                    } else if (route == 1) {
                        audioManager.setMode(AudioManager.MODE_IN_CALL);
                        audioManager.setSpeakerphoneOn(false);
                    } else {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(true);
                    }
                    // A sound id that is already playing is stopped first; the new player starts
                    // in its constructor.
                    SoundPlayer previous = wrapper.this.soundPlayers.get(soundId);
                    if (previous != null)
                        previous.stopAndRelease();
                    wrapper.this.soundPlayers.put(soundId, new SoundPlayer(soundId, path, html5uri, volume, loop, route));
                }
            }
        }

        @JavascriptInterface
        public void pluginUiControl(int controlId, String controlType, String controlValue, double left, double top, double width, double height, int viewIndex) {
            // Packed for message 8591 together with this bridge's container, so the control lands
            // in the view that asked for it.
            PluginUiArgs pluginUiArgs = new PluginUiArgs();
            pluginUiArgs.view = this.container;
            pluginUiArgs.controlId = controlId;
            pluginUiArgs.controlType = controlType;
            pluginUiArgs.left = left;
            pluginUiArgs.top = top;
            pluginUiArgs.width = width;
            pluginUiArgs.height = height;
            pluginUiArgs.viewIndex = viewIndex;
            pluginUiArgs.controlValue = controlValue;
            Message.obtain(wrapper.this.handler, 8591, pluginUiArgs).sendToTarget();
        }

        @JavascriptInterface
        public void stopSound(int soundId) {
            // Unknown ids are ignored; stopAndRelease also removes the player from the map.
            if (wrapper.this.soundPlayers.get(soundId) != null)
                wrapper.this.soundPlayers.get(soundId).stopAndRelease();
        }

        @JavascriptInterface
        public void updateNavBar(String backColor, String leftTitle, String titleText, String rightTitle, int type, int selected, String leftAction, String rightAction, String leftImageName, String foreColor) {
            // The array order differs from the parameter order: the actions and the left image
            // come after the titles, and type and selected travel as arg1 and arg2.
            String[] args = new String[8];
            args[0] = backColor;
            args[1] = leftTitle;
            args[2] = titleText;
            args[3] = rightTitle;
            args[4] = leftAction;
            args[5] = rightAction;
            args[6] = leftImageName;
            args[7] = foreColor;

            Message.obtain(wrapper.this.handler, 511, type, selected, args).sendToTarget();

        }

        @JavascriptInterface
        public void sendRemote(String tag, String message) {
            String[] args = new String[2];
            args[0] = tag;
            args[1] = message;
            Message.obtain(wrapper.this.handler, 8987, args).sendToTarget();
        }

        @JavascriptInterface
        public void showNativeVideo(int id, String pluginClass, String optionsJson) {
            String[] args = new String[4];
            args[0] = pluginClass;
            args[1] = optionsJson;
            Message.obtain(wrapper.this.handler, 7392, id, 0, args).sendToTarget();
        }

        @JavascriptInterface
        public void sizeVideoView(int id, int height, int top, int width, int left) {
            Integer[] bounds = { height, top, width, left };
            Message.obtain(wrapper.this.handler, 8238, id, 0, bounds).sendToTarget();
        }

        @JavascriptInterface
        public void videoProgress(String text, String unused) {
            Message.obtain(wrapper.this.handler, 7916, text).sendToTarget();
        }

        @JavascriptInterface
        public void getNetworkStatus() {
            String networkName = "";
            ConnectivityManager connectivityManager = (ConnectivityManager)wrapper.this.getSystemService(CONNECTIVITY_SERVICE);
            // Transports 0, 1, 2 and 3 are cellular, Wi-Fi, Bluetooth and Ethernet. Any of them
            // gives type 2, cellular gives 1, and no network gives 0. The name is the Wi-Fi SSID
            // on Wi-Fi, otherwise the operator name on cellular.
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            int networkType = 0;
            if (networkCapabilities != null && (networkCapabilities.hasTransport(0) || networkCapabilities.hasTransport(1) || networkCapabilities.hasTransport(3) || networkCapabilities.hasTransport(2))) {
                networkType = 2;
                if (networkCapabilities.hasTransport(0))
                    networkType = 1;
                if (networkCapabilities.hasTransport(1)) {
                    networkName = ((WifiManager)wrapper.this.getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getSSID();
                } else if (networkCapabilities.hasTransport(0)) {
                    networkName = ((TelephonyManager)wrapper.this.getSystemService(TELEPHONY_SERVICE)).getNetworkOperatorName();
                }
            }
            String script = "if (window.tmts && tmts.cbNetworkStatus) tmts.cbNetworkStatus(" + networkType + "," + JSONObject.quote(networkName) + ")";
            wrapper.this.postScript(script);
        }

        @JavascriptInterface
        public void sendEmail(String recipient, String subject, String body, String attachmentPath) {
            String[] recipientList = { recipient };
            Intent emailIntent = new Intent();
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipientList);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, body);

            Uri attachmentUri = null;
            // An attachment is shared through the FileProvider authority, and every activity that
            // resolves the chooser intent is granted read access to it. Without an attachment,
            // only the address, subject and body are sent.
            if(attachmentPath != null) {
                Context context = wrapper.getInstance();
                File file = new File(attachmentPath);
                attachmentUri = FileProvider.getUriForFile(context,
                        context.getApplicationContext().getPackageName() + ".fileprovider", file);
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
            }

            Intent shareIntent = Intent.createChooser(emailIntent, "Send mail...");
            if(attachmentUri != null) {
                Context context = wrapper.getInstance();
                List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(shareIntent,
                        PackageManager.MATCH_DEFAULT_ONLY);

                for (ResolveInfo resolveInfo : resInfoList) {
                    context.grantUriPermission(resolveInfo.activityInfo.packageName,
                            attachmentUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                FileLogger.debug("prisavik", "sendEmail() without file uri.");
            }

            wrapper.this.startActivity(shareIntent);
        }

        @JavascriptInterface
        public void sendToBackground() {
            Message.obtain(wrapper.this.handler, 9771).sendToTarget();
        }

        @JavascriptInterface
        public void onModelLoaded() {
            // One half of the start-script condition; the other half is the page finish in
            // CustomWebViewClient.
            this.client.markScriptLoaded();
        }

        @JavascriptInterface
        public void setIdleTimer(int timeoutMs, int unused, String idleCommand, String wakeCommand, String resetTimer) {
            // A non-positive timeout switches idle detection off and clears both commands. The
            // activity clock starts at the first call or when resetTimer is "true", and message
            // 3594 starts the checks.
            wrapper.this.idleTimeout = (timeoutMs <= 0) ? 0 : timeoutMs;
            if (wrapper.this.idleTimeout == 0) {
                wrapper.this.idle = false;
                wrapper.this.idleCommand = null;
                wrapper.this.wakeCommand = null;
            } else {
                wrapper.this.idleCommand = idleCommand;
                wrapper.this.wakeCommand = wakeCommand;
            }
            if (wrapper.this.lastActivityTime == 0L || resetTimer.equalsIgnoreCase("true"))
                wrapper.this.lastActivityTime = System.currentTimeMillis();
            wrapper.this.handler.sendEmptyMessage(3594);
        }

        @JavascriptInterface
        public void pickDate(int initialDate, int minDate, int maxDate) {
            // The bounds and the start date use the packed form decoded in DatePickerFragment.
            wrapper.this.minDate = minDate;
            wrapper.this.maxDate = maxDate;
            wrapper.this.pickedDate = initialDate;
            (new DatePickerFragment(wrapper.this.pickedDate, new DatePickerListener())).show(wrapper.this.getSupportFragmentManager(), "datePicker");
        }

        @JavascriptInterface
        public void deleteFile(String name, String store) {
            boolean deleted = false;
            File file = null;
            try {
                // "_internal" uses name as a path as given, and "temp" as a file in the cache
                // directory. Other stores and failures report false.
                if ("_internal".equals(store)) {
                    file = new File(name);
                } else if ("temp".equals(store)) {
                    file = new File(wrapper.this.getCacheDir(), name);
                }
                if (file != null) {
                    deleted = file.delete();
                }
            } catch (Exception exception) {}
            wrapper.this.postScript("if (window.tmts && tmts.onFilesDeleted) tmts.onFilesDeleted(" + deleted + ");");
        }

        @JavascriptInterface
        public void hideSoftKeyboard() {
            Message.obtain(wrapper.this.handler, 10495).sendToTarget();
        }

        @JavascriptInterface
        public void takePhoto(String source, int maxSize, boolean unused) {
            try {
                // "p" opens the photo picker, or the generic image picker where it is unavailable;
                // "c" captures into a new photo URI. Results return through handleSelectedMediaUri
                // or onCameraResult. Clearing finishOnRestart keeps onRestart from finishing the
                // activity when the picker returns.
                if (source.equals("p")) {
                    wrapper.this.finishOnRestart = false;
                    PhotoHelper.setMaxSize(maxSize);

                    if(wrapper.this.photoPickerLauncher!=null) {
                        wrapper.this.photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                    } else if(wrapper.this.contentPickerLauncher!=null){
                        Log.d("prisavik", "takePhoto() - Photo Picker not available, using normal content picker instead");
                        wrapper.this.contentPickerLauncher.launch("image/*");
                    } else {
                        Log.e("prisavik", "takePhoto() - Cannot choose photo, neither Photo Picker nor generic content picker are available on this device");
                    }
                } else if (source.equals("c")) {
                    wrapper.this.finishOnRestart = false;
                    if (wrapper.this.cameraLauncher != null) {
                        Log.d("prisavik", "takePhoto() - launching camera app to take a picture");
                        PhotoHelper.setMaxSize(maxSize);
                        Uri uri = PhotoHelper.createPhotoUri();
                        if (uri != null) {
                            wrapper.this.cameraLauncher.launch(uri);
                        } else {
                            Log.e("prisavik", "takePhoto() - Failed to create file to save photo to.");
                        }
                    }
                }
            } catch (Exception exception) {
                log(exception.toString());
            }
        }

        @JavascriptInterface
        public void disableSleep(final int keepOn) {
            final NativeBridge self = this;
            // Window flags are changed on the main thread.
            wrapper.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    self.setKeepScreenOn(keepOn);
                }
            });
        }

        @JavascriptInterface
        public void makeUITransparent(int isNative, int r, int g, int b, int a) {
            Integer color = null;
            // A colour is built only when all four channels are in 0..255; otherwise null leaves
            // the root background unchanged.
            if(a >= 0 && a <= 255 && r >= 0 && r <= 255 && g >= 0 && g <= 255 && b >= 0 && b <= 255)
                color = Color.argb(a, r, g, b);
            Message.obtain(wrapper.this.handler, 10239, isNative, 0, color).sendToTarget();
        }

        /**
         * Dismisses the previous dialog, if any, before building the new one; OK reports button 1.
         */
        private AlertDialog createAlert(String title, String message, Dialog existingDialog) {
            if(existingDialog != null) {
                try {
                    existingDialog.dismiss();
                } catch(IllegalArgumentException e) {
                    Log.v("prisavik", "genericAlert -> Error dismissing dialog. Continuing anyway ...");
                }
            }

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(wrapper.this);
            final NativeBridge self = this;
            alertBuilder.setMessage(message)
                    .setTitle(title)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            self.onGenericAlertClick(dialog, which);
                        }
                    });

            return alertBuilder.create();
        }

        private void dismissTimedAlert() {
            if(wrapper.this.genericDialog != null) {
                // Reports 0 only if the alert is still on screen, so an alert already closed with
                // OK is not reported twice.
                if(wrapper.this.genericDialog.isShowing())
                    wrapper.this.postScript("if (window.tmts && tmts.alertCallbackFunc) tmts.alertCallbackFunc(0);");
                try {
                    wrapper.this.genericDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.v("prisavik", "timedAlert -> Error dismissing genericDialog. Continuing anyway ...");
                } finally {
                    wrapper.this.genericDialog = null;
                }
            }
        }

        private void onGenericAlertClick(DialogInterface dialog, int which) {
            // Tapping OK counts as activity for the idle timer.
            wrapper.this.resetIdleTimer();
            wrapper.this.postScript("if (window.tmts && tmts.alertCallbackFunc) tmts.alertCallbackFunc(1);");
            if(dialog != null)
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    Log.v("prisavik", "genericAlert onClick -> Error dismissing dialog. Continuing anyway ...");
                }
        }

        private void onMultiAlertButton1(View view) {
            wrapper.this.postScript("if (window.tmts && tmts.alertCallbackFunc) tmts.alertCallbackFunc(0);");
            try {
                if (wrapper.this.multiDialog != null)
                    wrapper.this.multiDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "multiAlert b1 -> Error dismissing multiDialog. Continuing anyway ...");
            } finally {
                wrapper.this.multiDialog = null;
            }
        }

        private void onMultiAlertButton2(View view) {
            wrapper.this.postScript("if (window.tmts && tmts.alertCallbackFunc) tmts.alertCallbackFunc(1);");
            try {
                if (wrapper.this.multiDialog != null)
                    wrapper.this.multiDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "multiAlert b2 -> Error dismissing multiDialog. Continuing anyway ...");
            } finally {
                wrapper.this.multiDialog = null;
            }
        }

        private void onMultiAlertButton3(View view) {
            wrapper.this.postScript("if (window.tmts && tmts.alertCallbackFunc) tmts.alertCallbackFunc(2);");
            try {
                if (wrapper.this.multiDialog != null)
                    wrapper.this.multiDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "multiAlert b3 -> Error dismissing multiDialog. Continuing anyway ...");
            } finally {
                wrapper.this.multiDialog = null;
            }
        }

        private void onInternetSettingsOk(DialogInterface dialog, int which) {
            try {
                if (wrapper.this.internetDialog != null)
                    wrapper.this.internetDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "internetSettings setPositiveButton -> Error dismissing internetDialog. Continuing anyway ...");
            } finally {
                wrapper.this.internetDialog = null;
            }
            wrapper.this.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
        }

        private void onInternetSettingsCancel(DialogInterface dialog, int which) {
            try {
                if (wrapper.this.internetDialog != null)
                    wrapper.this.internetDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Log.v("prisavik", "internetSettings setNegativeButton -> Error dismissing internetDialog. Continuing anyway ...");
            } finally {
                wrapper.this.internetDialog = null;
            }
        }

        private void setKeepScreenOn(int keepOn) {
            // 1 keeps the screen on; any other value allows sleep again.
            if(keepOn==1) {
                wrapper.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                wrapper.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Upload builder: start(url) creates the uploader, the add and header calls fill it, and send
     * or sendRaw starts it. start is ignored while an uploader exists, and every other call is
     * ignored while none exists.
     */
    class SendFilesBridge {
        @JavascriptInterface
        public void start(String url) {
            if (wrapper.this.uploader == null)
                wrapper.this.uploader = new MultipartUploader(wrapper.this, url);
        }

        @JavascriptInterface
        public void setHeader(String name, String value) {
            if (wrapper.this.uploader != null)
                wrapper.this.uploader.addHeader(name, value);
        }

        @JavascriptInterface
        public void addFile(String fieldName, String value) {
            if (wrapper.this.uploader != null)
                wrapper.this.uploader.addFile(fieldName, value);
        }

        @JavascriptInterface
        public void addText(String fieldName, String value) {
            if (wrapper.this.uploader != null)
                wrapper.this.uploader.addField(fieldName, value);
        }

        @JavascriptInterface
        public void addBase64(String fieldName, String value) {
            if (wrapper.this.uploader != null)
                wrapper.this.uploader.addBase64Part(fieldName, value);
        }

        @JavascriptInterface
        public void addAsset(String fieldName, String value) {
            if (wrapper.this.uploader != null)
                wrapper.this.uploader.addAsset(fieldName, value);
        }

        @JavascriptInterface
        public void sendRaw(String method, String contentType, String rawBody) {
            if (wrapper.this.uploader != null)
                wrapper.this.uploader.sendRawBody(method, contentType, rawBody);
        }

        @JavascriptInterface
        public void send() {
            if (wrapper.this.uploader != null)
                wrapper.this.uploader.start2();
        }

        /**
         * cancel only closes the streams; the field itself is cleared only in sendFilesCallback.
         */
        @JavascriptInterface
        public void cancel() {
            if (wrapper.this.uploader != null)
                wrapper.this.uploader.closeStreams();
        }
    }

    /**
     * A rebuild is beginUpdate, then addItem calls, then endUpdate, which posts the build to the
     * main thread with the menu icon and mode.
     */
    class ToolbarBridge {
        @JavascriptInterface
        public void addItem(String label, String icon, int type) {
            wrapper.this.tabBar.addItem(label, icon, type);
        }

        @JavascriptInterface
        public void beginUpdate() {
            wrapper.this.tabBar.clearItems();
        }

        @JavascriptInterface
        public void endUpdate(String icon, int mode) {
            Message.obtain(wrapper.this.handler, 1066, mode, 0, icon).sendToTarget();
        }

        @JavascriptInterface
        public void setMenu(boolean visible) {
            wrapper.this.runOnUiThread(() -> wrapper.this.tabBar.setMenu(visible));
        }

        @JavascriptInterface
        public void setSelected(int index) {
            Message.obtain(wrapper.this.handler, 6653, index, 0).sendToTarget();
        }
    }

    class ProgressBridge {
        @JavascriptInterface
        public void show(String mode, int max, String url) {
            // The text travels in the pair's mode field and the cancel command in its url field.
            Message.obtain(wrapper.this.handler, 1730, max, 0, wrapper.this.new ModeUrlPair(mode, url)).sendToTarget();
        }

        @JavascriptInterface
        public void dismiss() {
            Message.obtain(wrapper.this.handler, 2157).sendToTarget();
        }

        @JavascriptInterface
        public void update(String message, int progress, int max) {
            Message.obtain(wrapper.this.handler, 2030, progress, max, message).sendToTarget();
        }
    }

    /**
     * Single use: ready is never reset, so onSearchRequested creates a new instance per request.
     * The wait loop repeats on spurious wake-ups and on interrupts.
     */
    class BlockingResponse {
        String response;

        boolean ready;

        boolean waiting;

        public synchronized String awaitResponse() {
            while (!this.ready) {
                try {
                    this.waiting = true;
                    wait();
                } catch (Exception exception) {}
            }
            return this.response;
        }

        public synchronized void setResponse(String response) {
            this.response = response;
            this.ready = true;
            if (this.waiting)
                notify();
        }
    }

    /**
     * Plays one asset under www/ as soon as it is constructed. onCompletion releases a non-looping
     * player and removes it from the map.
     */
    private class SoundPlayer implements MediaPlayer.OnCompletionListener {
        MediaPlayer player;

        int soundId;

        public SoundPlayer(int soundId, String path, String html5uri, int volume, boolean loop, int route) {
            this.player = new MediaPlayer();
            this.player.setOnCompletionListener(this);
            this.soundId = soundId;
            try {
                float v;
                // Maps volume 0..100 onto an exponential gain, exp((volume - 100) * 0.04605): 1.0
                // at 100, 0.1 at 50 and about 0.0105 at 1. Values at or below 0 are silent.
                if (volume <= 0) {
                    v = 0.0F;
                } else if (volume >= 100) {
                    v = 1.0F;
                } else {
                    v = (float)Math.exp(((volume - 100) * 0.046051701859881D));
                }
                // Routes 1, 2 and 3 set AudioAttributes usage 2, 5 and 6 (voice communication,
                // notification, notification ringtone). The content type is 1 (speech) for route 1
                // and 0 (unknown) otherwise. Other routes keep the player's defaults.
                if(route>0 && route<4) {
                    int i = 1;
                    if(route == 1) {
                        route = 2;
                    } else {
                        i = 0;
                        if(route == 2) {
                            route = 5;
                        } else if(route == 3) {
                            route = 6;
                        }
                    }
                    AudioAttributes aa = (new AudioAttributes.Builder())
                            .setUsage(route)
                            .setContentType(i).build();
                    this.player.setAudioAttributes(aa);
                }
                // Asset paths are relative to www/. A missing asset throws IOException, and the
                // player is left unstarted.
                AssetFileDescriptor descriptor = wrapper.this.getAssets().openFd("www/" + path);
                try {
                    this.player.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
                this.player.setLooping(loop);
                this.player.setVolume(v, v);
                this.player.prepare();
                this.player.start();

            } catch (IOException e) {
            }
        }

        /**
         * stop throws IllegalStateException on a player that never started, which is ignored; the
         * player is released in either case.
         */
        public void stopAndRelease() {
            try {
                this.player.stop();
            } catch (IllegalStateException e) {}
            wrapper.this.soundPlayers.remove(Integer.valueOf(this.soundId));
            this.player.release();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // Looping players never complete, so only one-shot sounds are released here.
            if (!this.player.isLooping()) {
                wrapper.this.soundPlayers.remove(Integer.valueOf(this.soundId));
                mp.release();
            }
        }
    }

    // SHA-1 based generator that yields a repeatable byte stream for a given seed; used to derive the preference key
    public static class SeedableRandom extends SecureRandom implements Serializable {
        /**
         * Words written after the last message byte. Each has a single set bit at byte offset 0 to
         * 3, chosen by how many message bytes already fill the last word.
         */
        private static final int[] END_FLAGS = {Integer.MIN_VALUE, 8388608, 32768, 128};
        /**
         * Shift and mask tables that split the 64-bit counter across three words when the message
         * ends partway through a word. The index is the number of bytes already used in that word.
         */
        private static final int[] RIGHT1;
        private static final int[] RIGHT2;
        private static final int[] LEFT;
        private static final int[] MASK;
        /**
         * /dev/urandom, opened by the static block if it is readable, supplies bits only when
         * output is requested before any seed.
         */
        private static FileInputStream randomStream;
        private static File randomFile;
        private static boolean randomAvailable;
        private static final String[] DEVICE_NAMES;
        /**
         * Layout: 0..15 hold the current 64-byte block, 16..79 the expanded schedule, 81 the byte
         * count within the block modulo 64, and 82..86 the five hash state words.
         */
        private final transient int[] words = new int[87];
        /**
         * Total number of seed bytes hashed; its bit count goes into the length field.
         */
        private transient long seedBytes;
        /**
         * Slots 0..4 keep the hash state from before output began, so a later seed restarts from
         * it. Slots 5..20 hold a second block when the length field does not fit in the first, and
         * slots 21..36 back up the first block meanwhile.
         */
        private final transient int[] scratch;
        private final transient byte[] outputBuffer;
        /**
         * outputBuffer holds the last 20-byte output and outputIndex the next unread byte; 20
         * means the buffer is used up.
         */
        private transient int outputIndex;
        private transient long counter;
        /**
         * 0 means unseeded, 1 means seeded but not yet generating, and 2 means generating.
         */
        private transient int state;

        static {
            RIGHT1 = new int[]{0, 40, 48, 56};
            RIGHT2 = new int[]{0, 8, 16, 24};
            LEFT = new int[]{0, 24, 16, 8};
            MASK = new int[]{-1, 16777215, 65535, 255};
            randomStream = null;
            randomFile = null;
            randomAvailable = false;
            DEVICE_NAMES = new String[]{"/dev/urandom"};
            for (String name : DEVICE_NAMES) {
                try {
                    File file = new File(name);
                    if (file.canRead()) {
                        randomStream = new FileInputStream(file);
                        randomFile = file;
                        randomAvailable = true;
                    }
                } catch (FileNotFoundException e) {}
            }
        }

        public SeedableRandom() {
            // Initial values of the five hash state words.
            words[82] = 1732584193;
            words[83] = -271733879;
            words[84] = -1732584194;
            words[85] = 271733878;
            words[86] = -1009589776;
            seedBytes = 0L;
            scratch = new int[37];
            outputBuffer = new byte[20];
            outputIndex = 20;
            counter = 0L;
            state = 0;
        }

        /**
         * One block compression over w[0..15]. It expands the schedule to 80 words with a one-bit
         * left rotation, runs four groups of twenty rounds, each with its own mixing function and
         * constant, and adds the result into the state at w[82..86].
         */
        static void computeHash(int[] w) {
            int a = w[82];
            int b = w[83];
            int c = w[84];
            int d = w[85];
            int e = w[86];
            for (int t = 16; t < 80; t++) {
                int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
                w[t] = x >>> 31 | x << 1;
            }
            for (int t = 0; t < 20; t++) {
                int temp = e + w[t] + 1518500249 + ((a << 5 | a >>> 27) + (b & c | ~b & d));
                e = d;
                d = c;
                c = b >>> 2 | b << 30;
                b = a;
                a = temp;
            }
            for (int t = 20; t < 40; t++) {
                int temp = e + w[t] + 1859775393 + ((a << 5 | a >>> 27) + (b ^ c ^ d));
                e = d;
                d = c;
                c = b >>> 2 | b << 30;
                b = a;
                a = temp;
            }
            for (int t = 40; t < 60; t++) {
                int temp = e + w[t] - 1894007588 + ((a << 5 | a >>> 27) + (b & c | b & d | c & d));
                e = d;
                d = c;
                c = b >>> 2 | b << 30;
                b = a;
                a = temp;
            }
            for (int t = 60; t < 80; t++) {
                int temp = e + w[t] - 899497514 + ((a << 5 | a >>> 27) + (b ^ c ^ d));
                e = d;
                d = c;
                c = b >>> 2 | b << 30;
                b = a;
                a = temp;
            }
            w[82] += a;
            w[83] += b;
            w[84] += c;
            w[85] += d;
            w[86] += e;
        }

        private static byte[] getRandomBits(int numBytes) {
            // Rejects a non-positive count, and fails when no random device was opened.
            if (numBytes <= 0) {
                throw new IllegalArgumentException(Integer.toString(numBytes));
            }
            if (!randomAvailable) {
                throw new ProviderException("ATTENTION: service is not available : no random devices");
            }
            return readRandomBits(numBytes);
        }

        /**
         * Keeps reading until all bytes arrive, since one read may return fewer. End of stream or
         * an I/O error becomes a ProviderException.
         */
        private static synchronized byte[] readRandomBits(int numBytes) {
            byte[] bytes = new byte[numBytes];
            int offset = 0;
            int total = 0;
            try {
                do {
                    int read = randomStream.read(bytes, offset, numBytes - total);
                    if (read == -1) {
                        throw new ProviderException("bytesRead == -1");
                    }
                    total += read;
                    offset += read;
                } while (total < numBytes);
                return bytes;
            } catch (IOException e) {
                throw new ProviderException("ATTENTION: IOException in RandomBitsSupplier.getLinuxRandomBits(): " + e);
            }
        }

        /**
         * Appends bytes[from..to] big-endian to the block words, hashing each time 16 words are
         * filled. A partly filled word is topped up first, then whole words are stored, then up to
         * three leftover bytes start a new word.
         */
        static void updateHash(int[] w, byte[] bytes, int from, int to) {
            int index = w[81];
            int wordIndex = index >> 2;
            int byteIndex = index & 3;
            // The new count is stored modulo 64 before any bytes are copied: with 60 bytes
            // buffered and 8 more, it becomes 68 & 63 = 4.
            w[81] = index + to - from + 1 & 0x3f;
            if (byteIndex != 0) {
                for (; from <= to && byteIndex < 4; byteIndex++, from++) {
                    w[wordIndex] |= (bytes[from] & 0xff) << (3 - byteIndex << 3);
                }
                if (byteIndex == 4 && ++wordIndex == 16) {
                    computeHash(w);
                    wordIndex = 0;
                }
                if (from > to) {
                    return;
                }
            }
            int wholeWords = to - from + 1 >> 2;
            for (int k = 0; k < wholeWords; k++) {
                w[wordIndex] = (bytes[from] & 0xff) << 24 | (bytes[from + 1] & 0xff) << 16 | (bytes[from + 2] & 0xff) << 8
                        | bytes[from + 3] & 0xff;
                from += 4;
                if (++wordIndex >= 16) {
                    computeHash(w);
                    wordIndex = 0;
                }
            }
            int rest = to - from + 1;
            if (rest != 0) {
                int word = (bytes[from] & 0xff) << 24;
                if (rest != 1) {
                    word |= (bytes[from + 1] & 0xff) << 16;
                    if (rest != 2) {
                        word |= (bytes[from + 2] & 0xff) << 8;
                    }
                }
                w[wordIndex] = word;
            }
        }

        private void addSeed(byte[] bytes) {
            updateHash(words, bytes, 0, bytes.length - 1);
            seedBytes += bytes.length;
        }

        /**
         * In state 0, the generator first seeds itself from the random device. In state 1, it
         * saves the hash state, zeroes the block after the message and writes the total bit
         * length, seedBytes * 8 + 64 for the counter, into the last two words, or into scratch
         * when the block is too full. Each output round appends the 64-bit counter and end bit,
         * hashes, and emits the 20 state bytes; bytes left over from one call serve the next call
         * first.
         */
        protected synchronized void generateBytes(byte[] bytes) {
            if (bytes == null) {
                throw new NullPointerException("bytes == null");
            }
            int byteCount = words[81];
            int wordIndex;
            if (byteCount == 0) {
                wordIndex = 0;
            } else {
                // The counter's word index is (count + 7) >> 2 when count is non-zero, so 20
                // buffered bytes give 6.
                byteCount += 7;
                wordIndex = byteCount >> 2;
            }
            if (state == 0) {
                addSeed(getRandomBits(20));
                outputIndex = 20;
            } else if (state == 1) {
                System.arraycopy(words, 82, scratch, 0, 5);
                for (int t = wordIndex + 3; t < 18; t++) {
                    words[t] = 0;
                }
                long bits = (seedBytes << 3) + 64L;
                if (words[81] < 48) {
                    words[14] = (int) (bits >>> 32);
                    words[15] = (int) bits;
                } else {
                    scratch[19] = (int) (bits >>> 32);
                    scratch[20] = (int) bits;
                }
                outputIndex = 20;
            }
            state = 2;
            if (bytes.length == 0) {
                return;
            }
            int start = outputIndex;
            int copied;
            if (20 - start < bytes.length) {
                copied = 20 - start;
            } else {
                copied = bytes.length;
            }
            if (copied > 0) {
                System.arraycopy(outputBuffer, start, bytes, 0, copied);
                outputIndex += copied;
            } else {
                copied = 0;
            }
            if (copied >= bytes.length) {
                return;
            }
            // The number of bytes already used in the last message word picks how the counter and
            // the end bit are split.
            int extra = words[81] & 3;
            do {
                if (extra == 0) {
                    words[wordIndex] = (int) (counter >>> 32);
                    words[wordIndex + 1] = (int) counter;
                    words[wordIndex + 2] = END_FLAGS[0];
                } else {
                    int previous = words[wordIndex];
                    words[wordIndex] = (int) (counter >>> RIGHT1[extra] & MASK[extra]) | previous;
                    words[wordIndex + 1] = (int) (counter >>> RIGHT2[extra]);
                    words[wordIndex + 2] = (int) (counter << LEFT[extra] | END_FLAGS[extra]);
                }
                // When the buffered count is past 48, the length field does not fit after the
                // counter, so a second block from scratch is hashed and the first block is then
                // restored.
                if (words[81] > 48) {
                    scratch[5] = words[16];
                    scratch[6] = words[17];
                }
                computeHash(words);
                if (words[81] > 48) {
                    System.arraycopy(words, 0, scratch, 21, 16);
                    System.arraycopy(scratch, 5, words, 0, 16);
                    computeHash(words);
                    System.arraycopy(scratch, 21, words, 0, 16);
                }
                // Incrementing the counter makes every 20-byte round differ.
                counter += 1L;
                int pos = 0;
                for (int t = 0; t < 5; t++) {
                    int value = words[t + 82];
                    outputBuffer[pos] = (byte) (value >>> 24);
                    outputBuffer[pos + 1] = (byte) (value >>> 16);
                    outputBuffer[pos + 2] = (byte) (value >>> 8);
                    outputBuffer[pos + 3] = (byte) value;
                    pos += 4;
                }
                outputIndex = 0;
                int chunk;
                if (20 < bytes.length - copied) {
                    chunk = 20;
                } else {
                    chunk = bytes.length - copied;
                }
                if (chunk > 0) {
                    System.arraycopy(outputBuffer, 0, bytes, copied, chunk);
                    copied += chunk;
                    outputIndex += chunk;
                }
            } while (copied < bytes.length);
        }

        /**
         * If output has already begun, the hash state saved before generation is restored, so new
         * seed bytes extend the original seed hash rather than the output state. An empty seed
         * adds no bytes.
         */
        public synchronized void applySeed(byte[] bytes) {
            if (bytes == null) {
                throw new NullPointerException("seed == null");
            }
            if (state == 2) {
                System.arraycopy(scratch, 0, words, 82, 5);
            }
            state = 1;
            if (bytes.length != 0) {
                addSeed(bytes);
            }
        }

        /**
         * SecureRandom's public methods route here: aesCrypt calls setSeed, and key generation
         * then calls nextBytes.
         */
        @Override
        public void nextBytes(byte[] bytes) {
            generateBytes(bytes);
        }

        @Override
        public void setSeed(byte[] bytes) {
            applySeed(bytes);
        }
    }
}
