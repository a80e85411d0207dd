package com.belrazo.sdk;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.BizServerFactory;
import com.belrazo.binder.ui.app.BizServerProvider;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.isdk.protocol.JsonResponse;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.sdk.client.ChatClientDelegate;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Entry of the collaboration SDK for a host app. initialize sets the SDK up (ApplicationDelegate
 * with the host's server, then the core); linkWithAccount signs one user in. Once linked, the
 * client delegate hands out the SDK's API (meets, appearance).
 */
public class ChatClient {
    private static final String TAG = "ChatClient";

    private static ChatClientDelegate sClientDelegate;

    private ChatClient() {
    }

    /**
     * Sets the SDK up against the server at domainUrl: ApplicationDelegate.initialize, then
     * initInternalSDK. Calling it again with the same server does nothing more. The core reads an
     * upload given by URI through the file descriptor parser set here; crash reports are named by
     * the app's version name.
     */
    public static void initialize(Application app, String domainUrl, String userAgent) {
        ApplicationDelegate delegate = ApplicationDelegate.getInstance();
        BizServerFactory factory = delegate.getBizServerFactory();
        if (factory == null || !domainUrl.equals(factory.getProvider().getDomainUrl())) {
            delegate.setBizServerFactory(new ServerSettings(domainUrl, userAgent));
        }
        delegate.setApplication(app);
        delegate.setFileDescriptorParser(uri -> openForCore(app, uri));
        String versionName = versionName(app);
        delegate.setVersionFactory(() -> () -> versionName);
        delegate.initialize(app);
        delegate.initInternalSDK();
    }

    /** The host app's version name, as its package declares it; null when it declares none. */
    private static String versionName(Application app) {
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** A file URI as its path, a content URI as an open descriptor's number; "" when unreadable. */
    private static String openForCore(Application app, String uri) {
        Uri parsed = Uri.parse(uri);
        if ("file".equals(parsed.getScheme())) {
            return parsed.getPath();
        }
        try {
            ParcelFileDescriptor fd = app.getContentResolver().openFileDescriptor(parsed, "r");
            return fd == null ? "" : String.valueOf(fd.detachFd());
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "openForCore: {} {}", uri, e.toString());
            return "";
        }
    }

    /**
     * Signs the user in. On success the client is linked and getClientDelegate() returns the API.
     */
    public static void linkWithAccount(String email, String password, final ApiCallback<Void> callback) {
        JsonRequest request = new JsonRequest("LOGIN");
        request.setRequestId(UUID.randomUUID().toString());
        request.addDataItem("email", email);
        request.addDataItem("password", password);
        JsonResponse sent = SdkFactory.getBinderSdk().sendRequest(request, new MxBinderSdk.OnResponseListener() {
            @Override
            public void onResponse(JsonResponse response, String requestId) {
                if (response.isRequestSuccess()) {
                    sClientDelegate = new ChatClientDelegateImpl();
                    callback.onCompleted(null);
                } else {
                    Log.w(TAG, "linkWithAccount: {} {}", response.getErrorCode(), response.getErrorDescription());
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
        if (sent == null) {
            callback.onError(-1, "SDK not initialized");
        }
    }

    /** Signs the user out; the client is no longer linked. */
    public static void unlink() {
        sClientDelegate = null;
        JsonRequest request = new JsonRequest("LOGOUT");
        request.setRequestId(UUID.randomUUID().toString());
        SdkFactory.getBinderSdk().sendRequest(request, null);
    }

    /** True while a user is signed in through linkWithAccount. */
    public static boolean isLinked() {
        return sClientDelegate != null && SdkFactory.getBinderSdk().isLoggedIn();
    }

    /** The SDK's API for the linked user; null when not linked. */
    public static ChatClientDelegate getClientDelegate() {
        return isLinked() ? sClientDelegate : null;
    }

    /** The host's server: one domain, its wss address, and the host's user agent. */
    static final class ServerSettings implements BizServerFactory, BizServerProvider {
        private final String domainUrl;
        private final String userAgent;

        ServerSettings(String domainUrl, String userAgent) {
            this.domainUrl = domainUrl;
            this.userAgent = userAgent;
        }

        @Override
        public BizServerProvider getProvider() {
            return this;
        }

        @Override
        public String getDomainUrl() {
            return domainUrl;
        }

        @Override
        public String getWssUrl() {
            return domainUrl.replaceFirst("^http", "ws");
        }

        @Override
        public boolean isCrossDCEnabled() {
            return false;
        }

        @Override
        public String getResourceServerUS() {
            return domainUrl;
        }

        @Override
        public String getResourceServerCN() {
            return domainUrl;
        }

        @Override
        public String getDomainEmail() {
            return null;
        }

        @Override
        public String getUserAgent() {
            return userAgent;
        }

        @Override
        public String getVersionCode() {
            return "";
        }
    }
}
