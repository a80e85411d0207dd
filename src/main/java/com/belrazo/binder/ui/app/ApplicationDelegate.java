/*
 * Holds the application context and app-wide state for the SDK's UI layer as one lazily created
 * singleton, and exposes static resource, preference and context helpers that throw until an
 * Application has been set. Startup has two steps: initialize(Application) prepares the data
 * folder, branding, the native crash logger, foreground tracking and proxy detection, and
 * initInternalSDK then registers this object as the SDK's listener and starts the core SDK with
 * settings taken from the BizServerFactory. After startup it reacts to user, connection, storage
 * and proxy events by posting bus events, reconnecting through a changed proxy and asking for
 * proxy credentials. The last user id, portal URL and org branding values persist in
 * SharedPreferences, and cleanup releases either the current session or the whole core SDK.
 * setBizServerFactory and the parser setters must run before initialize, and initialize must run
 * before initInternalSDK, because the later steps read what the earlier ones store.
 */
package com.belrazo.binder.ui.app;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.text.InputType;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.emoji2.bundled.BundledEmojiCompatConfig;
import androidx.emoji2.text.EmojiCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.SDKConstant;
import com.belrazo.binder.lifecycle.ContextTracker;
import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.sdk.MXUICustomizer;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.call.uc.PBXCallManager;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.contacts.MobileContactsDataMgr;
import com.belrazo.binder.ui.customization.Branding;
import com.belrazo.binder.ui.eventbus.ActionEvent;
import com.belrazo.binder.ui.eventbus.BusProvider;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.notification.MXRemoteNotificationService;
import com.belrazo.binder.ui.provider.PushNotificationProvider;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.MXProxyAuthorizationDialog;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.util.UserCapUtil;
import com.belrazo.binder.ui.util.ZipFileUtil;
import com.belrazo.core.MXNetworkHelper;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.BinderSdkProxyConfig;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.core.FileDescriptorParser;
import com.belrazo.isdk.core.IcalParser;
import com.belrazo.meetsdk.internal.MxSessionManager;
import com.belrazo.meetsdk.util.MXProxyInfoUtil;
import com.belrazo.meetsdk.util.ProxyChangeListener;
import com.belrazo.mxtp.NetworkProxy;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXNativeCrashLogger;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.sdk.ChatClient;
import com.belrazo.sdk.R;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

/**
 * The listener interfaces implemented here only take effect once initInternalSDK registers this
 * object with the SDK, and ProxyChangeListener.Delegate once initialize starts the proxy listener.
 */
public class ApplicationDelegate implements MxBinderSdk.OnStorageUsageListener, MxBinderSdk.OnUserOrgStateListener, MxBinderSdk.OnUserStateListener, MxBinderSdk.OnConnectionStateListener, ProxyChangeListener.Delegate {
    private static final String TAG = ApplicationDelegate.class.getSimpleName();

    /**
     * Created on the first getInstance call; every static helper below reads mApplication through
     * this reference.
     */
    private static ApplicationDelegate instance;
    private Application mApplication;
    /**
     * Absolute path of the data folder, set by createAppDataFolder; getAppDataFolder throws while
     * it is null.
     */
    private String mAppFolder;
    /**
     * Fallback base folder for getPicturesFolder when the SDK reports no temp folder; set during
     * initialize.
     */
    private File mCacheDir;
    private BizServerFactory mBizServerFactory;
    private PartnerServiceFactory mPartnerServiceFactory;
    private AppVersionFactory mVersionFactory;
    private LocationServiceFactory mLocationServiceFactory;
    private IcalFactory mIcalFactory;
    /**
     * Handed to the SDK during initInternalSDK, so setIcalParserImpl must be called before that to
     * take effect.
     */
    private IcalParser icalParser;
    /**
     * Same as the iCal parser: read only when initInternalSDK runs, so it must be set beforehand.
     */
    private FileDescriptorParser fileDescriptorParser;
    private OnAppKilledListener mOnAppKilledListener;
    private List<Uri> mOpenInUris;
    private UserBinder mOpenedBinder;

    /**
     * Set at the end of a successful initialize and cleared by setBizServerFactory and
     * cleanup(true), which lets initialize run again.
     */
    private boolean initialized;
    /**
     * Guards initInternalSDK against running twice and gates applyProxySettings; cleared by the
     * same calls as initialized.
     */
    private boolean isdkInitialized = false;
    private boolean openChatFromNotification = false;

    private ProxyChangeListener mProxyChangeListener;

    private MxBinderSdk.OnUserOrgStateListener mOnUserOrgStateListener;

    private Navigator.OnViewMeetListener mViewMeetListener;

    /**
     * Shared across instances; filled from preferences by readUserIdFromLocal, refreshed on each
     * non-NONE user state, and nulled by cleanup(false).
     */
    private static String lastUserId;
    /**
     * Invited org values and the two flags below are only stored and returned here; nothing in
     * this class reads them.
     */
    private static String invitedOrgId;
    private static String invitedOrgName;
    private static boolean fromSignUp;
    private static boolean userGroupStatesChanged;
    /**
     * PREF_KEY_USER_ID and PREF_KEY_PORTAL_URL live in the PREF_LAST_USER preferences file, which
     * clearLastUserPrefs wipes as a whole.
     */
    public static final String PREF_KEY_USER_ID = "userId";
    public static final String PREF_KEY_PORTAL_URL = "portal_url";
    public static final String PREF_LAST_USER = "last_user";
    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get it.
     */
    public static final String ACTION_CHECK_UPDATE = "com.belrazo.action.ACTION_CHECK_UPDATE";
    /**
     * A separate preferences file, so clearing the last-user preferences leaves branding values in
     * place.
     */
    public static final String PREF_ORG_BRANDING = "org_branding";
    private boolean mIsForceUpgrading;           // true if current version is too old,
                                                 // need to download the latest version

    private static Activity topActivity;
    /**
     * Lazily defaulted to the package name by getNotificationChannelID.
     */
    private String mNotificationChannelId;

    /**
     * Keeps a second proxy-credential dialog from opening while one is shown; cleared only by the
     * dialog's cancel or confirm callbacks.
     */
    private boolean authorizationDialogShowing = false;
    /**
     * Together with mDisconnectCount this throttles the proxy warning: at most one warning until a
     * connection succeeds, a non-proxy disconnect occurs, or the proxy settings change.
     */
    private boolean mProxyAlertEnabled = true;
    private int mDisconnectCount = 0;
    private String mTicketTitle;

    /**
     * One-shot action deferred until the next CONNECTED state.
     */
    private interface PendingTask {
        void run();
    }

    /**
     * Set by applyProxySettings and run then cleared by onConnectionStateChanged on CONNECTED, so
     * the connected event follows a proxy reconnect only once.
     */
    private PendingTask pendingTask = null;

    public void setProxyStateObserver(ProxyNotificationObserver proxyStateObserver) {
    }

    public interface ProxyNotificationObserver {
        public void onProxyAuthorization();
    }

    /**
     * Returns the folder that holds the core native library found by the class loader, or null
     * when it cannot be found; initInternalSDK then falls back to
     * ApplicationInfo.nativeLibraryDir.
     */
    private String getNativeLibraryDir() {
        String libPath = findNativeLibrary("mxisdkcore");
        if (libPath == null)
            return null;
        File f = new File(libPath);
        return f.getParent();
    }

    /**
     * Only a BaseDexClassLoader can resolve a library path here; with any other loader, or when
     * findLibrary finds nothing, the result is null.
     */
    private String findNativeLibrary(String libName) {
        String libPath = null;
        ClassLoader loader = mApplication.getClassLoader();
        if (loader instanceof BaseDexClassLoader) {
            BaseDexClassLoader dexLoader = (BaseDexClassLoader) loader;
            libPath = dexLoader.findLibrary(libName);
        }
        return libPath;
    }


    /**
     * Uses the default time zone and the pattern month-day-year then hour.minute.second, so each
     * part of the timestamp is separated by a dot or dash and contains no characters unsuitable
     * for a file name.
     */
    private static String getLogTimestamp() {
        return DateFormatUtils.format(new Date(), "MM-dd-yyyy.HH.mm.ss");
    }

    /**
     * Scans the app data folder for native dump files and the last Java exception file, renames
     * each to a fixed pattern in the SDK temp folder, uploads it through the SDK, and attaches
     * related logs. Runs only after the SDK is initialized, since uploadCrashReport and
     * getTempFolder go through it.
     */
    private void uploadCrashLogs2() {
        // Uploads happen only when the Wi-Fi network is connected; on mobile data or no network
        // the files stay for a later start.
        final ConnectivityManager cm = (ConnectivityManager) mApplication.getSystemService(Application.CONNECTIVITY_SERVICE);
        final NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo == null || !netInfo.isConnected()) return;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // listFiles returns null when the folder is missing or cannot be read, which ends
                // the task without uploading.
                final File dir = new File(getAppDataFolder());
                File[] files = dir.listFiles();

                if (files == null) {
                    // no logs
                    return null;
                }

                // Full log archive that accompanies exception-file uploads; it is copied, not
                // removed, by this task.
                File logFile = new File(dir, "lastlogs.zip");

                try {
                    for (File file : files) {
                        boolean isIncomintDmpFile = false;
                        boolean isIncomingExceptionFile = false;
                        String filename = file.getName();

                        // A name qualifies when it contains ".dmp" (a native dump) or
                        // "lastcrash.exception" (a Java crash); all other files in the folder are
                        // skipped.
                        if (filename.indexOf(".dmp") != -1) {
                            isIncomintDmpFile = true;
                        }
                        if (filename.indexOf("lastcrash.exception") != -1) {
                            isIncomingExceptionFile = true;
                        }

                        if (false == isIncomintDmpFile && false == isIncomingExceptionFile) {
                            // File not accepted
                            continue;
                        }

                        // The format should be like:
                        // android.xeshare.<version>.crash.timestamp.exception
                        StringBuffer fileBuffer = new StringBuffer();
                        // The name is built as prefix + version, then for dumps "-native." +
                        // encoded device info, then ".crash." + timestamp. For an exception file
                        // the result is prefix, version, ".crash.", timestamp, with ".exception"
                        // added below.
                        fileBuffer.append("android.xeshare.");
                        String versionName = getVersionFactory().getVersionProvider().getVersionName();
                        // When StringUtils.isEmpty holds for the version name, a fixed version is used so the
                        // file name keeps its shape.
                        if (StringUtils.isEmpty(versionName)) {
                            versionName = "6.0.29";
                        }
                        fileBuffer.append(versionName);

                        File crashFile = null;
                        if (isIncomintDmpFile) {
                            // Device info is Android release and model joined by "/",
                            // Base64-encoded URL-safe without padding or line breaks so the slash
                            // and other characters cannot break the file name.
                            fileBuffer.append("-native");

                            String deviceInfo = String.format("%s/%s", Build.VERSION.RELEASE, Build.MODEL);
                            Log.i(TAG, "originalDeviceInfo={}", deviceInfo);
                            try {
                                String encodedDeviceInfo = new String(Base64.encode(deviceInfo.getBytes("utf-8"), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE), "utf-8");
                                Log.i(TAG, "encodedDeviceInfo={}", encodedDeviceInfo);
                                fileBuffer.append(".");
                                fileBuffer.append(encodedDeviceInfo);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            // The native crash logger's text log is expected beside the dump; the
                            // device line is appended so the log carries the same device details
                            // as the file name.
                            crashFile = new File(file.getParent(), "crash.log");
                            if (crashFile.exists()) {
                                // add device info into the crash log
                                String log = String.format("\r\n(Device: %s/%s)", Build.VERSION.RELEASE, Build.MODEL);
                                FileUtils.writeStringToFile(crashFile, log, "utf-8", true);
                            }
                        }

                        fileBuffer.append(".crash.");
                        fileBuffer.append(getLogTimestamp());

                        // Any earlier file with the same name is deleted first; because the name
                        // includes a per-second timestamp, a clash only happens for files
                        // processed within the same second.
                        File destFile = new File(getTempFolder(), String.format("%s.exception", fileBuffer));
                        if (destFile.exists()) {
                            destFile.delete();
                        }

                        Log.v(TAG, "uploadCrashLogs(), stack trace file: {}", destFile.getAbsolutePath());

                        // Copy, delete the source, then upload: the original is gone even if the
                        // upload later fails, so a crash is sent at most once.
                        FileUtils.copyFile(file, destFile);
                        // the source crash file is removed once copied, so it is not sent again
                        FileUtils.deleteQuietly(file);
                        SdkFactory.getBinderSdk().uploadCrashReport(destFile.getAbsolutePath());

                        // For a Java crash, lastlogs.zip is copied under the same base name with a
                        // ".zip" extension and uploaded as a second report.
                        if (logFile.exists() && isIncomingExceptionFile) {
                            Log.v(TAG, "upload all logs");

                            // take whole log file as well
                            destFile = new File(getTempFolder(), String.format("%s.zip", fileBuffer));
                            Log.v(TAG, "uploadCrashLogs(), log file: {}", destFile.getAbsolutePath());

                            if (destFile.exists()) {
                                destFile.delete();
                            }

                            FileUtils.copyFile(logFile, destFile);
                            SdkFactory.getBinderSdk().uploadCrashReport(destFile.getAbsolutePath());
                        }

                        // For a native crash, crash.log alone is zipped into the same base name
                        // with ".zip" and deleted after compression.
                        if (crashFile != null && crashFile.exists() && isIncomintDmpFile) {
                            Log.v(TAG, "upload all logs");

                            // take whole log file as well
                            destFile = new File(getTempFolder(), String.format("%s.zip", fileBuffer));
                            Log.v(TAG, "uploadCrashLogs(), log file: {}", destFile.getAbsolutePath());

                            if (!destFile.exists()) {
                                destFile.createNewFile();
                            }

                            // compressed zip file
                            File[] crashLogs = new File[1];
                            crashLogs[0] = crashFile;
                            ZipFileUtil.compressFiles(crashLogs, destFile);

                            // delete the crash log once it is compressed
                            FileUtils.deleteQuietly(crashFile);

                            SdkFactory.getBinderSdk().uploadCrashReport(destFile.getAbsolutePath());
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                return null;
            }
        }.execute();
    }

    /**
     * Starts the notification service with no domain extras.
     */
    public static void startRemoteService(Context ctx, String intentService) {
        startRemoteService(ctx, intentService, null, null, null);
    }

    /**
     * Requires a non-null context. baseDomain wins: when it is non-empty only that extra is added;
     * otherwise the HTTPS and WSS domain extras are added even when they are null. The intent
     * service extra is added only when non-empty.
     */
    public static void startRemoteService(Context ctx, String intentService, String baseDomain, String httpsDomain, String wssDomain) {
        if (ctx == null) {
            Log.e(TAG, "startRemoteService(), please call initialize() first!");
            return;
        }

        Log.d(TAG, "startRemoteService()");

        Intent startIntent = new Intent(ctx, MXRemoteNotificationService.class);
        startIntent.setAction("belrazo.intent.action.START_NOTIFICATION");

        if (!StringUtils.isEmpty(intentService)) {
            startIntent.putExtra("belrazo.push.intentservice", intentService);
        }

        if (!StringUtils.isEmpty(baseDomain)) {
            startIntent.putExtra("belrazo.push.base_domain", baseDomain);
        } else {
            startIntent.putExtra("belrazo.push.https_domain", httpsDomain);
            startIntent.putExtra("belrazo.push.wss_domain", wssDomain);
        }

        // ContextCompat starts a foreground service on API 26 and later and a plain service before
        // that, so MXRemoteNotificationService must promote itself to the foreground.
        ContextCompat.startForegroundService(ctx, startIntent);
    }

    /**
     * Loads the stored user id into the static lastUserId; it becomes null when nothing has been
     * saved.
     */
    public static void readUserIdFromLocal(Context context) {
        if (context == null) {
            Log.w(TAG, "readUserIdFromLocal(), no context!");
            return;
        }

        SharedPreferences config = context.getSharedPreferences(PREF_LAST_USER, Context.MODE_PRIVATE);
        if (config != null) {
            lastUserId = config.getString(PREF_KEY_USER_ID, null);
            Log.i(TAG, "readUserIdFromLocal(), lastUserId={}", lastUserId);
        }
    }

    /**
     * Returns null for a null context or when no portal URL was saved.
     */
    public static String readPortalURLFromLocal(Context context) {
        if (context == null) {
            Log.w(TAG, "readPortalURLFromLocal(), no context!");
            return null;
        }

        SharedPreferences config = context.getSharedPreferences(PREF_LAST_USER, Context.MODE_PRIVATE);
        String portalUrl = null;
        if (config != null) {
            portalUrl = config.getString(PREF_KEY_PORTAL_URL, null);
        }

        return portalUrl;
    }

    public static void writePortalURLToLocal(Context context, String portalUrl) {
        if (context == null) {
            Log.w(TAG, "writeUserIdToLocal(), no context!");
            return;
        }

        SharedPreferences config = context.getSharedPreferences(PREF_LAST_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();

        // When StringUtils.isEmpty holds for the value, nothing is written and the stored URL stays. commit()
        // writes synchronously.
        if (!StringUtils.isEmpty(portalUrl)) {
            editor.putString(PREF_KEY_PORTAL_URL, portalUrl);
            editor.commit();
        }
    }

    /**
     * A null or empty id leaves any saved id unchanged; commit() writes before returning.
     */
    public static void writeUserIdToLocal(Context context, String userId) {
        if (context == null) {
            Log.w(TAG, "writeUserIdToLocal(), no context!");
            return;
        }

        SharedPreferences config = context.getSharedPreferences(PREF_LAST_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();

        // When StringUtils.isEmpty holds for the value, the previous id stays stored.
        if (!StringUtils.isEmpty(userId)) {
            editor.putString(PREF_KEY_USER_ID, userId);
            editor.commit();
        }
    }

    public static void setInvitedOrgId(String id) {
        invitedOrgId = id;
    }

    public static void setInvitedOrgName(String name) {
        invitedOrgName = name;
    }

    public static String getInvitedOrgId() {
        return invitedOrgId;
    }

    public static String getInvitedOrgName() {
        return invitedOrgName;
    }

    public static String getLastUserId() {
        return lastUserId;
    }

    public static void setFromSingUp(boolean fromSignUp) {
        ApplicationDelegate.fromSignUp = fromSignUp;
    }

    public static boolean isFromSingUp() {
        return fromSignUp;
    }

    public static void setOnUserGroupStatesChanged(boolean value) {
        ApplicationDelegate.userGroupStatesChanged = value;
    }

    public static boolean isOnUserGroupStatesChanged() {
        return userGroupStatesChanged;
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls share one instance.
     */
    public static ApplicationDelegate getInstance() {
        if (instance == null) {
            synchronized (ApplicationDelegate.class) {
                if (instance == null)
                    instance = new ApplicationDelegate();
            }
        }
        return instance;
    }

    /**
     * False until initialize completes; an early return from initialize leaves it false.
     */
    public static boolean isInitialized() {
        return instance != null && instance.initialized;
    }

    /**
     * Both accessors synchronize on the class object, so reads and writes of topActivity are
     * serialized.
     */
    public synchronized static Activity getTopActivity() {
        return topActivity;
    }

    public synchronized static void setTopActivity(Activity topActivity) {
        ApplicationDelegate.topActivity = topActivity;
    }

    /**
     * Prefers the tracked current context, then the top activity, then the application; callers
     * check instance first because the last fallback reads instance.mApplication.
     */
    private static Context getCurrentContext() {
        ContextWrapper context = ContextTracker.getInstance().getCurrentContext();
        if (context == null) {
            context = getTopActivity();
            if (context == null) {
                context = instance.mApplication;
            }
        }
        return context;
    }

    /**
     * Like the other static resource helpers below, this throws a RuntimeException instead of
     * returning null when no Application has been set yet.
     */
    public static Drawable getDrawable(int resId) {
        if (instance != null && instance.mApplication != null) {
            return instance.mApplication.getResources().getDrawable(resId);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static Context getContext() {
        if (instance != null && instance.mApplication != null) {
            return instance.mApplication;
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static String getPackageName() {
        if (instance != null && instance.mApplication != null) {
            return instance.mApplication.getPackageName();
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static String getApplicationName() {
        if (instance != null && instance.mApplication != null) {
            return instance.mApplication.getApplicationInfo().loadLabel(instance.mApplication.getPackageManager()).toString();
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static ContentResolver getContentResolver() {
        if (instance != null && instance.mApplication != null) {
            return instance.mApplication.getContentResolver();
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    /**
     * Resolves the string through the current context, so activity-specific locale and
     * configuration apply, then passes it through OrgBranding for org-specific substitution.
     */
    public static String getString(int resId) {
        if (instance == null || instance.mApplication == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        Context context = getCurrentContext();
        return OrgBranding.getInstance().getBrandingString(context.getString(resId));
    }

    public static String getString(int resId, Object... formatArgs) {
        if (instance == null || instance.mApplication == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        Context context = getCurrentContext();
        return OrgBranding.getInstance().getBrandingString(context.getString(resId, formatArgs));
    }

    /**
     * Returns the raw resource text from the application context, without branding substitution.
     */
    public static String getOrigString(int resId) {
        if (instance == null || instance.mApplication == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.getApplication().getString(resId);
    }

    /**
     * Reads the language of the application's configuration, not of the current activity.
     */
    public static String getLanguage() {
        if (instance == null || instance.mApplication == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return instance.getApplication().getResources().getConfiguration().locale.getLanguage();
    }

    public static int getDimen(int resId) {
        if (instance != null && instance.mApplication != null) {
            return instance.mApplication.getResources().getDimensionPixelSize(resId);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static int getColor(int id) {
        if (instance != null && instance.mApplication != null) {
            return instance.mApplication.getResources().getColor(id);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public static int getInteger(int id) {
        if (instance != null && instance.mApplication != null) {
            return instance.mApplication.getResources().getInteger(id);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    /**
     * Uses the current context like getString but applies no branding.
     */
    public static String getQuantityString(int id, int quantity, Object... formatArgs) {
        if (instance == null || instance.mApplication == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        Context context = getCurrentContext();
        return context.getResources().getQuantityString(id, quantity, formatArgs);
    }

    public static SharedPreferences getPrefs(String name, int mode) {
        if (instance != null && instance.mApplication != null) {
            return instance.mApplication.getSharedPreferences(name, mode);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    /**
     * The base is the SDK temp folder, or the cache dir when StringUtils.isEmpty holds for that path. The result
     * is null if the base folder does not exist. The "pictures" subfolder is created on demand.
     */
    public static String getPicturesFolder() {
        // The instance check runs before getTempFolder so that a missing Application gives the
        // standard error rather than an SDK failure.
        if (instance == null || instance.mApplication == null) {
            throw new RuntimeException("Please call initialize() first!");
        }

        String tempFolder = getTempFolder();
        File base = null;
        if (StringUtils.isEmpty(tempFolder)) {
            base = instance.mCacheDir;
        } else {
            base = new File(tempFolder);
        }

        if (base != null && base.exists()) {
            File pictures = new File(base, "pictures");
            if (!pictures.exists()) {
                pictures.mkdirs();
            }
            return pictures.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * Delegates to the SDK, so the value reflects the SDK's resource temp folder setup.
     */
    public static String getTempFolder() {
        return SdkFactory.getBinderSdk().getResourceTempFolder();
    }

    /**
     * Creates files/binder.data in internal storage if absent, records its path, and then asks
     * AndroidUtils to move any older content of that folder into it.
     */
    public void createAppDataFolder(Context context) {
        File dataFolder = new File(context.getFilesDir(), "binder.data");
        if (!dataFolder.exists()) {
            dataFolder.mkdirs();
        }
        mAppFolder = dataFolder.getAbsolutePath();

        // migrate the binder.data folder to the internal storage
        AndroidUtils.migrateToInternalStorage(context, mAppFolder, "binder.data");
    }

    /**
     * Throws until createAppDataFolder has run; initialize calls it when the folder is not yet
     * known.
     */
    public String getAppDataFolder() {
        if (mAppFolder == null) {
            throw new IllegalStateException("Please call createAppDataFolder() first!");
        }
        return mAppFolder;
    }

    /**
     * Only checks that the singleton exists, not that an Application or the SDK was initialized.
     */
    public static boolean isLoggedIn() {
        if (instance == null) {
            throw new RuntimeException("Please call initialize() first!");
        }
        return SdkFactory.getBinderSdk().isLoggedIn();
    }

    public static LayoutInflater getLayoutInflater() {
        if (instance != null && instance.mApplication != null) {
            return (LayoutInflater) instance.mApplication.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        throw new RuntimeException("Please call initialize() first!");
    }

    public void setApplication(Application app) {
        mApplication = app;
    }

    /**
     * Replacing the factory clears both initialized flags, so initialize and initInternalSDK run
     * again with the new server settings.
     */
    public void setBizServerFactory(BizServerFactory factory) {
        mBizServerFactory = factory;
        initialized = false;
        isdkInitialized = false;
    }
    public BizServerFactory getBizServerFactory() {
        return mBizServerFactory;
    }

    public void setVersionFactory(AppVersionFactory factory) {
        mVersionFactory = factory;
    }
    public AppVersionFactory getVersionFactory() {
        return mVersionFactory;
    }

    public void setPartnerServiceFactory(PartnerServiceFactory pf) {
        mPartnerServiceFactory = pf;
    }
    public PartnerServiceFactory getPartnerServiceFactory() {
        return mPartnerServiceFactory;
    }

    public void setLocationServiceFactory(LocationServiceFactory factory) {
        mLocationServiceFactory = factory;
    }
    public LocationServiceFactory getLocationServiceFactory() {
        return mLocationServiceFactory;
    }

    public void setIcalFactory(IcalFactory factory) {
        mIcalFactory = factory;
    }
    public IcalFactory getIcalFactory() {
        return mIcalFactory;
    }

    public boolean isISDKInitialized() {
        return isdkInitialized;
    }

    /**
     * Returns the singleton's application, which is the same as this one's because only one
     * instance is created.
     */
    public Application getApplication() {
        return instance.mApplication;
    }

    /**
     * Returns null and logs when the branded string is not a valid URL; the two getters below
     * behave the same way.
     */
    public URL getPolicyUrl() {
        URL policyUrl = null;
        try {
            policyUrl = new URL(getString(R.string.privacy_policy_url));
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return policyUrl;
    }

    public URL getTermsOfServiceAndPrivacyPolicyUrl() {
        URL policyUrl = null;
        try {
            policyUrl = new URL(getString(R.string.terms_of_service_and_privacy_policy_url));
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return policyUrl;
    }

    public URL getTermsOfServiceUrl() {
        URL policyUrl = null;
        try {
            policyUrl = new URL(getString(R.string.terms_of_service_url));
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return policyUrl;
    }

    /**
     * Null-safe: returns null when no BizServerFactory has been set.
     */
    public String getDomainUrl() {
        BizServerFactory bizServerFactory = mBizServerFactory;
        return bizServerFactory != null ? bizServerFactory.getProvider().getDomainUrl() : null;
    }

    /**
     * Needs a BizServerFactory; the result is the domain URL followed by the fixed reset-password
     * path and query, or null when that does not form a valid URL.
     */
    public URL getResetPasswordUrl() {
        URL resetUrl = null;
        try {
            resetUrl = new URL(mBizServerFactory.getProvider().getDomainUrl() + "/resetpassword?view_model=simple");
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return resetUrl;
    }

    /**
     * Appends an SSO login path whose target is the app's custom URL scheme, so the browser can
     * return to the app after login.
     */
    public URL getSSOLoginUrl() {
        URL ssoLoginUrl = null;
        try {
            ssoLoginUrl = new URL(mBizServerFactory.getProvider().getDomainUrl() + "/ssologin?type=android&target=belrazo-sso-login://");
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return ssoLoginUrl;
    }

    /**
     * Domain URL followed by the fixed web-app portal route; requires a BizServerFactory.
     */
    public String getEmbeddedAppHomeUrl() {
        return getBizServerFactory().getProvider().getDomainUrl() + "/latest/webapp/#/appPortal";
    }

    public boolean isForceUpgrading() {
        return mIsForceUpgrading;
    }

    /**
     * Domain URL followed by the subscription route and the given id, with no encoding of oid.
     */
    public String getSubscriptionAppHomeUrl(String oid) {
        return getBizServerFactory().getProvider().getDomainUrl() + "/latest/webapp/#/subscription/" + oid;
    }

    /**
     * When StringUtils.isEmpty holds for the stored id, it defaults to the package name and keeps that value.
     */
    public String getNotificationChannelID() {
        if (StringUtils.isEmpty(mNotificationChannelId)) {
            mNotificationChannelId = mApplication.getPackageName();
        }
        return mNotificationChannelId;
    }

    public void setNotificationChannelID(String channelId) {
        mNotificationChannelId = channelId;
    }

    public void setOnUserOrgStateListener(MxBinderSdk.OnUserOrgStateListener listener) {
        mOnUserOrgStateListener = listener;
    }

    public void setOnViewMeetListener(Navigator.OnViewMeetListener listener) {
        mViewMeetListener = listener;
    }

    public Navigator.OnViewMeetListener getViewMeetListener() {
        return mViewMeetListener;
    }

    /**
     * For any state except NONE, refreshes the user id, prepares PBX calling and persists the id;
     * for NONE, releases the profile and tears down the session. For NONE and ONLINE it then
     * broadcasts ACTION_CHECK_UPDATE. A null state does nothing beyond logging.
     */
    @Override
    public void onUserStateChanged(MxBinderSdk.UserState userState, int detailCode) {
        Log.i(TAG, "onUserStateChanged(), userState={}", userState);

        if (userState != null) {
            if (userState != MxBinderSdk.UserState.NONE) {
                Log.e("onUserStateChanged", "User State changes:" + userState);

                // User capabilities are only fetched once the user is ONLINE, not in intermediate
                // states.
                if (userState == MxBinderSdk.UserState.ONLINE) {
                    UserCapInteractorImpl.getInstance().fetchUserCap(null);
                }

                // The id is read from the SDK on every non-NONE state and written to preferences
                // at the end of this branch.
                lastUserId = SdkFactory.getBinderSdk().getUserId();

                PBXCallManager.getInstance().initialize();

                // Ghost-meet checks and push registration also wait for ONLINE; the push provider
                // is optional and skipped when the factory or provider is null.
                if (userState == MxBinderSdk.UserState.ONLINE) {
                    MxSessionManager.getInstance().checkGhostMeets();
                    PartnerServiceFactory pf = getPartnerServiceFactory();
                    if (pf != null) {
                        PushNotificationProvider notificationProvider = pf.getPushNotificationProvider();
                        if (notificationProvider != null) {
                            notificationProvider.registered();
                        }
                    }
                }

                writeUserIdToLocal(mApplication, lastUserId);
            } else {
                // NONE means no user, so the profile interactor is released before cleanup(false)
                // clears session data and the last-user preferences.
                MyProfileInteractorImpl.getInstance().release();
                cleanup(false);
            }
        }

        if (userState == MxBinderSdk.UserState.NONE ||
            userState == MxBinderSdk.UserState.ONLINE) {
            Log.i(TAG, "onUserStateChanged: detailCode={}", detailCode);
            // The flag is recomputed on each NONE or ONLINE state: detail code 10 sets it, any
            // other code clears it, and receivers of the broadcast read it through
            // isForceUpgrading.
            mIsForceUpgrading = detailCode == 10;
            Intent intent = new Intent(ACTION_CHECK_UPDATE);
            LocalBroadcastManager.getInstance(mApplication).sendBroadcast(intent);
            Log.i(TAG, "onUserStateChanged: mIsForceUpgrading={}", mIsForceUpgrading);
        }
    }

    /**
     * Acts only when a user-action-exceeded callback is registered; error code 160 reports a
     * file-size limit with the client's maximum, 170 a storage limit, and each also posts its own
     * ActionEvent. Other codes are ignored.
     */
    @Override
    public void onResourceUploadExceedSizeLimitation(int errCode, String message) {
        if (MXUICustomizer.getUserActionExceededCallback() != null) {
            if (errCode == 160) {
                MXUICustomizer.getUserActionExceededCallback().onSizeOfFileExceeded(message, UserCapUtil.getClientFileSizeMax());
                ActionEvent actionEvent = new ActionEvent(190);
                BusProvider.getInstance().post(actionEvent);
            } else if (errCode == 170) {
                MXUICustomizer.getUserActionExceededCallback().onStorageExceeded();
                ActionEvent actionEvent = new ActionEvent(191);
                BusProvider.getInstance().post(actionEvent);
            }
        }
    }

    @Override
    public void onResourceUploadExceedMonthlyLimitation(Bundle message) {
    }

    @Override
    public void onUserOrgStateChanged(String orgId, String orgName) {
        // The listener is called only when StringUtils.isEmpty holds for neither orgId nor orgName.
        if (StringUtils.isEmpty(orgId) || StringUtils.isEmpty(orgName)) {
            Log.e(TAG, "onUserGroupStatesChanged(), orgId or orgName is empty");
            return;
        }

        if (mOnUserOrgStateListener != null) {
            mOnUserOrgStateListener.onUserOrgStateChanged(orgId, orgName);
        }
    }

    /**
     * CONNECTED runs any deferred task and resets the proxy warning state. On DISCONNECTED with a
     * proxy error, a password error opens the credential dialog, while other proxy errors count
     * toward a warning. Any non-proxy disconnect resets the counter.
     */
    @Override
    public void onConnectionStateChanged(MxBinderSdk.ConnectionState connectionState, MxBinderSdk.ConnectionErrorReason errorReason, MxBinderSdk.ConnectionErrorType errorType) {
        if (connectionState == MxBinderSdk.ConnectionState.CONNECTED) {
            if (pendingTask != null) {
                pendingTask.run();
                pendingTask = null;
            }
            mProxyAlertEnabled = true;
            mDisconnectCount = 0;
        } else if (connectionState == MxBinderSdk.ConnectionState.DISCONNECTED) {
            Log.e(TAG, "connection disconnected and errorType:errorReason=" + errorType + ":" + errorReason);
            if (errorType == MxBinderSdk.ConnectionErrorType.ERROR_TYPE_PROXY) {
                if (errorReason == MxBinderSdk.ConnectionErrorReason.PROXY_PASSWD) {
                    showAuthorizationDialog();
                } else {
                    // The count is tested before it is incremented, so from 0 the warning shows on
                    // the sixth consecutive proxy disconnect; the counter then resets to 0 and is
                    // incremented to 1, and no further warning appears until mProxyAlertEnabled is
                    // set again.
                    if (mProxyAlertEnabled && mDisconnectCount == 5) {
                        showProxyWarning();
                        mDisconnectCount = 0;
                        mProxyAlertEnabled = false;
                    }
                    ++mDisconnectCount;
                }
            } else {
                mDisconnectCount = 0;
                mProxyAlertEnabled = true;
            }
        }
    }

    public void setOpenInUris(List<Uri> uris) {
        mOpenInUris = uris;
    }

    public List<Uri> getOpenInUris() {
        return mOpenInUris;
    }

    public void setOpenedBinder(UserBinder binder) {
        mOpenedBinder = binder;
    }

    public UserBinder getOpenedBinder() {
        return mOpenedBinder;
    }

    public void setTicketTitle(String title) {
        mTicketTitle = title;
    }

    public String getTicketTitle() {
        return mTicketTitle;
    }

    public interface OnAppKilledListener {
        void onAppKilled();
    }

    public void setOnAppKilledListener(OnAppKilledListener appKilledListener) {
        this.mOnAppKilledListener = appKilledListener;
    }

    public OnAppKilledListener getOnAppKilledListener() {
        return this.mOnAppKilledListener;
    }

    /**
     * Uses the Application given to setApplication; throws if none was set.
     */
    public void initialize() {
        if (mApplication == null) {
            throw new IllegalStateException("You must call setApplication() first!");
        }

        initialize(mApplication);
    }

    /**
     * Starts the SDK without a certificate configuration.
     */
    public void initInternalSDK() {
        initInternalSDK(null);
    }

    public void initialize(Application appCtx) {
        // A second call is ignored until initialized is cleared by setBizServerFactory or
        // cleanup(true).
        if (initialized) {
            Log.w(TAG, "application delegate is already initialized!");
            return;
        }

        Log.i(TAG, "initialize() begin");
    	mApplication = appCtx;

        // Sets the default font and font attribute for Calligraphy before any view is inflated.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
            .setDefaultFontPath("fonts/ProximaNova-Reg.otf")
            .setFontAttrId(R.attr.fontPath)
            .build());
    	
        // Without a BizServerFactory the method stops here with initialized still false, so a
        // later call after setting the factory runs the rest.
        if (mBizServerFactory == null) {
        	Log.e(TAG, "initialize: no BizServerFactory implementation!");
        	return;
        }

        // The data folder must exist before the native crash logger below, which reads it through
        // getAppDataFolder.
        if (mAppFolder == null) {
        	createAppDataFolder(appCtx);
        }

        mCacheDir = mApplication.getCacheDir();

        OrgBranding.getInstance().initialize();

        // A failure creating the live meet manager is printed and ignored, so the rest of startup
        // still runs.
        try {
            LiveMeetManager.createInst(appCtx);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        MXNativeCrashLogger.initializeLogger(getContext(), getAppDataFolder());

        // Foreground callbacks also detect a replaced process: going to background saves the
        // current PID with a flag, and coming back compares it with the new PID.
        Foreground.init(appCtx).addListener(new Foreground.Listener() {
            @Override
            public void onBecameForeground() {
                Log.i(TAG, "onBecameForeground");
                SdkFactory.getBinderSdk().statisticUserEnterForground();
                // Example: backgrounded in process 1200, the system kills the app, and the user
                // returns in process 1350; the saved flag is true and 1200 differs from 1350, so
                // onAppKilled fires.
                int newPID = Process.myPid();
                SharedPreferences sp = getContext().getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE);

                // The saved PID is only compared when the background flag was set; the default 0
                // is never read in that case.
                if (sp.getBoolean("key_trim_memory", false)) {
                    int oldPID = sp.getInt("key_trim_memory_pud", 0);
                    Log.d(TAG, "onBecameForeground oldPid:{} newPid:{}", oldPID, newPID);
                    if (oldPID != newPID) {
                        //this indicate old app has been killed
                        if (ChatClient.isLinked() && ApplicationDelegate.getInstance().getOnAppKilledListener() != null) {
                            ApplicationDelegate.getInstance().getOnAppKilledListener().onAppKilled();
                        }
                    }
                }
                // The saved PID and flag are reset on each foreground so that a later foreground
                // in the same process does not report a kill.
                SharedPreferences.Editor edit = sp.edit();
                edit.putInt("key_trim_memory_pud", 0);
                edit.putBoolean("key_trim_memory", false);
                edit.commit();

            }

            @Override
            public void onBecameBackground() {
                Log.i(TAG, "onBecameBackground");
                // While a meeting is in progress the SDK is not told the app went to the
                // background.
                if (LiveMeetManager.isMeetInProgress()) {
                    Log.w(TAG, "onBecameBackground: meet in progress!");
                } else {
                    SdkFactory.getBinderSdk().setAppBackground();
                }
                // The SDK cache is written to disk on each background transition, before the
                // process might be killed.
                SdkFactory.getBinderSdk().saveCacheToDisk();

                // commit() writes synchronously so the PID and flag are on disk before the process
                // can be ended.
                int pid = Process.myPid();
                SharedPreferences.Editor sp_editor =
                        ApplicationDelegate.getContext().getSharedPreferences("key_pref_base_pid", Context.MODE_PRIVATE).edit();
                sp_editor.putInt("key_trim_memory_pud", pid);
                sp_editor.putBoolean("key_trim_memory", true);
                sp_editor.commit();
            }
        });

        // Proxy detection is set up for the board domain and read once before the listener starts,
        // so initInternalSDK can pass the current proxy to the SDK.
        MXProxyInfoUtil.getInstance().initWithTargetUrl(SDKConstant.BOARD_DOMAIN_URL, getString(R.string.Encoder));
        MXProxyInfoUtil.getInstance().resetProxyInfo();
        // Changes reported by this listener reach proxySettingsChanged.
        mProxyChangeListener = ProxyChangeListener.create(appCtx, this);
        mProxyChangeListener.start();

        // Set before emoji setup, so a failure in EmojiCompat.init would still leave the delegate
        // marked initialized.
        initialized = true;

    	EmojiCompat.init(new BundledEmojiCompatConfig(appCtx));
        Log.i(TAG, "initialize() end");
    }

    /**
     * Runs only when a BizServerFactory is set and the SDK has not been started yet; otherwise it
     * only logs. Depends on initialize having set the Application and data folder.
     */
    public void initInternalSDK(BinderSdkCertConfig certConfig) {
        Log.i(TAG, "initInternalSDK: begin");
        Log.i(TAG, "initInternalSDK: mBizServerFactory={}, mISDKInitialized={}, mAppFolder={}", mBizServerFactory, isdkInitialized, mAppFolder);
        if (mBizServerFactory != null && !isdkInitialized) {
            // Listeners and parser implementations are registered before init so the SDK has them
            // from its first event.
            SdkFactory.getBinderSdk().setOnUserOrgStateListener(this);
            SdkFactory.getBinderSdk().setOnStorageUsageListener(this);

            SdkFactory.getBinderSdk().addConnectionStateListener(this);
            SdkFactory.getBinderSdk().addUserStateListener(this);
            SdkFactory.getBinderSdk().setIcalParserImpl(icalParser);
            SdkFactory.getBinderSdk().setFileDescriptorParserImpl(fileDescriptorParser);
            SdkFactory.getBinderSdk().setMxBinderSdbDbImpl(new DefaultBinderSdkLock(getContext()));

            // The same user agent string is used for SdkFactory and for the SDK's app name.
            SdkFactory.setUserAgent(getUserAgent2());

            //Sdk initialized here.
            BinderSdkConfig config = new BinderSdkConfig();
            config.appName = getUserAgent2();
            config.cachePath = mAppFolder;
            BizServerProvider bizServerProvider = mBizServerFactory.getProvider();
            config.domainUrl = bizServerProvider.getDomainUrl();
            config.domainWss = bizServerProvider.getWssUrl();
            config.isCrossDCEnable = bizServerProvider.isCrossDCEnabled();
            config.domainResourceURL_US = bizServerProvider.getResourceServerUS();
            config.domainResourceURL_CN = bizServerProvider.getResourceServerCN();
            config.domainEmail = bizServerProvider.getDomainEmail();
            config.isLongConnectionPushNotificationOff = true;

            // The path found through the class loader is preferred;
            // ApplicationInfo.nativeLibraryDir is used only when that lookup returns null.
            config.nativeLibraryDir = getNativeLibraryDir();
            if (config.nativeLibraryDir == null) {
                config.nativeLibraryDir = mApplication.getApplicationInfo().nativeLibraryDir;
            }

            // May be null when called through initInternalSDK().
            config.certConfig = certConfig;

            // Proxy settings go into the config only when getProxy() returns a proxy whose host
            // does not satisfy StringUtils.isEmpty. Otherwise hasProxy keeps its default.
            if (MXProxyInfoUtil.getInstance().getProxy() != null && !StringUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
                NetworkProxy proxy = MXProxyInfoUtil.getInstance().getProxy();

                config.hasProxy = true;
                config.proxyConfig = new BinderSdkProxyConfig();
                config.proxyConfig.authentication = proxy.authorization;
                config.proxyConfig.httpEnabled = proxy.httpEnabled;
                config.proxyConfig.httpsEnabled = proxy.httpsEnabled;
                config.proxyConfig.socket5Enabled = proxy.socket5Enabled;
                config.proxyConfig.name = proxy.name;
                config.proxyConfig.pass = proxy.pass;
                config.proxyConfig.proxy = proxy.proxy;
                config.proxyConfig.port = proxy.port;
            }

            //init boardsdk
            SdkFactory.getBinderSdk().init(mApplication, config);
            MXNetworkHelper.getInstance().init(mApplication);

            MXTracer.setLogLevel(MXLogLevel.Info);

            // upload crash logs
            uploadCrashLogs2();

            // Branding data that depends on the SDK is loaded once the SDK is running.
            OrgBranding.getInstance().initializeWithISDK();

            // Set only after every step above, so applyProxySettings cannot reconnect a
            // half-initialized SDK.
            isdkInitialized = true;
        }
        Log.i(TAG, "initInternalSDK: end");
    }

    public boolean isOpenChatFromNotification() {
        return openChatFromNotification;
    }

    public void setOpenChatFromNotification(boolean openChatFromNotification) {
        this.openChatFromNotification = openChatFromNotification;
    }

    /**
     * Clears every key in the last-user file, including the saved user id and portal URL.
     */
    private static void clearLastUserPrefs(Context context) {
        SharedPreferences config = context.getSharedPreferences(PREF_LAST_USER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Cleans up the SDK or the current user session.
     *
     * @param releaseCoreSdkInstance - true if we want to release core SDK instance
     */
    public void cleanup(boolean releaseCoreSdkInstance) {
        // true shuts down the core SDK and clears both initialized flags so both startup steps can
        // run again; false ends only the user session and leaves the SDK running.
        Log.i(TAG, "cleanup: releaseCoreSdkInstance={}", releaseCoreSdkInstance);
        if (releaseCoreSdkInstance) {
            initialized = false;
            isdkInitialized = false;
            InteractorFactory.getInstance().makeMyProfileInteractor().release();
            MXNetworkHelper.getInstance().cleanup();
            SdkFactory.getBinderSdk().cleanup();
        } else {
            // Clears the in-memory user id, proxy preferences, notifications, branding, call,
            // contact and ghost-meet data, unregisters push when a provider exists, and finally
            // clears the last-user preferences.
            lastUserId = null;
            MXProxyInfoUtil.getInstance().clearPreference();
            this.logout();
            OrgBranding.getInstance().cleanup();
            Branding.getInstance().cleanup();
            PBXCallManager.getInstance().cleanup();
            MobileContactsDataMgr.getInstance().clear();
            MxSessionManager.getInstance().clearGhostMeets();

            PartnerServiceFactory pf = getPartnerServiceFactory();
            if (pf != null) {
                PushNotificationProvider notificationProvider = pf.getPushNotificationProvider();
                if (notificationProvider != null) {
                    notificationProvider.unregistered();
                }
            }
            clearLastUserPrefs(mApplication);
        }
    }

    /**
     * Removes the launcher badge, cancels this app's notifications when an Application is set, and
     * posts an ActionEvent for listeners on the bus.
     */
    public void logout() {
        me.leolin.shortcutbadger.ShortcutBadger.removeCount(getContext());
        if (mApplication != null) {
            NotificationManager nm = (NotificationManager) mApplication.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancelAll();
        }
        ActionEvent actionEvent = new ActionEvent(170);
        BusProvider.getInstance().post(actionEvent);
    }

    /**
     * Builds provider user agent / fixed SDK version / provider version code / device model /
     * Android release. Without a BizServerFactory the provider parts are empty, giving a string
     * that starts with "/" and has an empty segment between the version and the model.
     */
    private String getUserAgent2() {
        StringBuffer userAgent = new StringBuffer();
        if (null != mBizServerFactory) {
            BizServerProvider provider = mBizServerFactory.getProvider();
            userAgent.append(provider.getUserAgent());
        }
        userAgent.append("/");
        userAgent.append("6.0.46");
        userAgent.append("/");
        if (null != mBizServerFactory) {
            BizServerProvider provider = mBizServerFactory.getProvider();
            userAgent.append(provider.getVersionCode());
        }
        userAgent.append("/");
        userAgent.append(Build.MODEL);
        userAgent.append("/");
        userAgent.append(Build.VERSION.RELEASE);
        return userAgent.toString();
    }

    /**
     * Both parser setters take effect only for the next initInternalSDK run.
     */
    public void setFileDescriptorParser(FileDescriptorParser fileDescriptorParser) {
        this.fileDescriptorParser = fileDescriptorParser;
    }
    public void setIcalParserImpl(IcalParser icalParser) {
        this.icalParser = icalParser;
    }

    //---------------------------------------------------------------------------------
    // implementation for Proxy change listener
    //---------------------------------------------------------------------------------
    @Override
    public void proxySettingsChanged() {
        // The previous proxy is read before resetProxyInfo() replaces it. A change from null to a
        // proxy, or back, counts as a change. Two proxies are compared with StringUtils.equals on host followed
        // by port. Credentials and protocol flags are not part of the comparison, so changing only
        // those does not reconnect.
        boolean same = false;
        NetworkProxy pre_proxy = MXProxyInfoUtil.getInstance().getProxy();
        MXProxyInfoUtil.getInstance().resetProxyInfo();
        NetworkProxy lastest_proxy = MXProxyInfoUtil.getInstance().getProxy();
        if (pre_proxy == null) {
            if (lastest_proxy == null) {
                same = true;
            }
        } else {
            if (lastest_proxy != null) {
                String pre_proxy_str = pre_proxy.proxy + pre_proxy.port;
                String latest_proxy_str = lastest_proxy.proxy + lastest_proxy.port;
                if (StringUtils.equals(pre_proxy_str, latest_proxy_str)) {
                    same = true;
                }
            }
        }

        //check changes and reset proxy.
        if (!same) {
            applyProxySettings();
            mProxyAlertEnabled = true;
            mDisconnectCount = 0;
        }
    }

    /**
     * Does nothing before the SDK is initialized, so no reconnect or pending task is created at
     * that point. With no proxy, or a proxy whose host is empty, the SDK reconnects directly;
     * otherwise it reconnects with a copy of the proxy's host, port, credentials and protocol
     * flags.
     */
    private void applyProxySettings() {
        boolean sdkInitiallized = isISDKInitialized();
        if (!sdkInitiallized) {
            return;
        }

        if (MXProxyInfoUtil.getInstance().getProxy() == null || StringUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            SdkFactory.getBinderSdk().reconnectWithProxy(null);
        } else {
            NetworkProxy proxy = MXProxyInfoUtil.getInstance().getProxy();
            BinderSdkProxyConfig binderProxyConfig = new BinderSdkProxyConfig();
            binderProxyConfig.proxy = proxy.proxy;
            binderProxyConfig.port = proxy.port;
            binderProxyConfig.name = proxy.name;
            binderProxyConfig.pass = proxy.pass;
            binderProxyConfig.httpEnabled = proxy.httpEnabled;
            binderProxyConfig.httpsEnabled = proxy.httpsEnabled;
            binderProxyConfig.socket5Enabled = proxy.socket5Enabled;
            binderProxyConfig.authentication = proxy.authorization;
            SdkFactory.getBinderSdk().reconnectWithProxy(binderProxyConfig);
        }

        // Replaces any earlier pending task, so several reconnects before CONNECTED still post one
        // connected event.
        pendingTask = new PendingTask() {
            @Override
            public void run() {
                postConnectedEvent();
            }
        };
    }

    /**
     * Posted from onConnectionStateChanged once the reconnect after a proxy change succeeds.
     */
    private void postConnectedEvent() {
        //Public Connected event here.
        ActionEvent connectedEvent = new ActionEvent(167);
        BusProvider.getInstance().post(connectedEvent);
    }

    /**
     * The warning is shown only while the app is in the foreground; otherwise it is skipped and
     * not queued.
     */
    private void showProxyWarning() {
        if (mApplication != null && Foreground.get(mApplication).isForeground()) {
            MXProxyAuthorizationDialog.showAlert(getContext(), getString(R.string.proxy_connection_warning), R.string.OK, new MXProxyAuthorizationDialog.OnAlertDialogListener() {
                @Override
                public void onCancelled() {
                }
            });
        }
    }

    /**
     * Opens a username and password dialog for the current proxy; returns early when a dialog is
     * already open or no proxy host is known.
     */
    public void showAuthorizationDialog() {
        if (authorizationDialogShowing) {
            Log.i(TAG, "showAuthorizationDialog, The pass dialog is already showing up!");
            return;
        }
        if (MXProxyInfoUtil.getInstance().getProxy() == null || StringUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            Log.e(TAG, "Proxy needs authorization but proxy info is null!");
            return;
        }

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_userpass, null);
        final EditText pass = (EditText) dialogView.findViewById(R.id.edt_password);
        final EditText userName = (EditText) dialogView.findViewById(R.id.edt_user_name);
        TextView hostHint = (TextView) dialogView.findViewById(R.id.tv_comment);
        // Shows the proxy as host:port so the user knows which proxy is asking.
        hostHint.setText(MXProxyInfoUtil.getInstance().getProxy().proxy + ":" + MXProxyInfoUtil.getInstance().getProxy().port);
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Confirming saves the entered credentials and reconnects through saveProxyCredentials;
        // cancelling only closes the dialog. Both paths hide the keyboard and clear the showing
        // flag.
        MXProxyAuthorizationDialog.showCustomizedDialog(getContext(), getString(R.string.proxy_authorization), dialogView, R.string.Done, new MXProxyAuthorizationDialog.OnCustomizedDialogListener() {
            @Override
            public void onCancelled() {
                UIDevice.hideSoftKeyboard(ApplicationDelegate.getContext(), pass);
                authorizationDialogShowing = false;
            }

            @Override
            public void onConfirmed() {
                UIDevice.hideSoftKeyboard(ApplicationDelegate.getContext(), pass);
                String password = pass.getText().toString();
                String user = userName.getText().toString();
                saveProxyCredentials(user, password);
                authorizationDialogShowing = false;
            }
        });

        // Set after the dialog is requested; the callbacks clear it when the dialog closes.
        authorizationDialogShowing = true;
    }

    /**
     * Stores the credentials on the current proxy and reconnects with them; does nothing when no
     * proxy host is known.
     */
    private void saveProxyCredentials(String user, String password) {

        if (MXProxyInfoUtil.getInstance().getProxy() == null || StringUtils.isEmpty(MXProxyInfoUtil.getInstance().getProxy().proxy)) {
            return;
        }

        MXProxyInfoUtil.getInstance().setUserNamePass(user, password);
        applyProxySettings();
    }

    /**
     * apply() writes asynchronously, unlike the commit() calls used for the last-user preferences.
     */
    public void writeOrgBrandingToLocal(String key, String value) {
        if (mApplication == null) {
            Log.w(TAG, "writeOrgBrandingToLocal(), mApplication is null!");
            return;
        }
        Log.i(TAG, "writeOrgBrandingToLocal() called with: key = {}, value = {}", key, value);
        SharedPreferences config = mApplication.getSharedPreferences(PREF_ORG_BRANDING, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = config.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns null when the Application is not set or the key is absent.
     */
    public String readOrgBrandingFromLocal(String key) {
        if (mApplication == null) {
            Log.w(TAG, "readOrgBrandingToLocal(), mApplication is null!");
            return null;
        }
        Log.i(TAG, "readOrgBrandingFromLocal() called with: key = {}", key);
        SharedPreferences config = mApplication.getSharedPreferences(PREF_ORG_BRANDING, Context.MODE_PRIVATE);
        String data = null;
        if (config != null) {
            data = config.getString(key, null);
            Log.i(TAG, "readOrgBrandingFromLocal({}) = {}", key, data);
        }
        return data;
    }

    /**
     * Reports foreground when no Application is set.
     */
    public boolean isForeground() {
        if (mApplication != null) {
            return Foreground.get(mApplication).isForeground();
        }
        return true;
    }

    /**
     * The alert is shown only when the current context is an Activity; otherwise nothing is
     * displayed. The size is formatted by AndroidUtils into the message.
     */
    public void showFileLimitationAlertDialog(long maxFileSize) {
        if (getCurrentContext() instanceof Activity) {
            String size = AndroidUtils.getFormatSize(maxFileSize);
            MXAlertDialog.showAlert(getCurrentContext(), getString(R.string.We_dont_accept_files_larger_than, size), R.string.OK, null);
        }
    }

    /**
     * Same rule as the file limit alert: shown only with an Activity context, using the formatted
     * total size in the message.
     */
    public void showMaxCloudStorageDialog(long totalSize) {
        if (getCurrentContext() instanceof Activity) {
            String size = AndroidUtils.getFormatSize(totalSize);
            MXAlertDialog.showAlert(getCurrentContext(), getString(R.string.You_have_reached_the_limit_on_upload_size_allowed_for_this_account, size), R.string.OK, null);
        }
    }
}
