package com.prisavik.portablesoftphonepackage.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.LogHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Each instance owns one looper thread, and requests run on it one at a time in the order they are
 * submitted.
 */
public class HttpsClient {

    /**
     * The {@code HttpsResultListener} interface allows a class to be called with the
     * results of a {@code HttpsClient} request.
     */
    public interface HttpsResultListener {
        public void onHttpsResult(int reqId, int responseCode, String responseMessage, Map<String, String> headers);
    }

    private static final String LOG_TAG = "HttpsClient";

    // default should be true.
    private static final boolean VERIFY_HTTPS_CERTIFICATE = true;

    /**
     * Guards publication of mHandler and also serves as the wait/notify monitor during startup.
     */
    private final Object SYNC_LOCK = new Object();

    private static final int MSG_HTTPS_REQUEST = 1;
    private Handler mHandler;
    private Thread mThread;

    /**
     * The ordinal order is part of the interface: callers pass 0 or 1 as requestType, and
     * execute() indexes values() with it, so the constants must not be reordered.
     */
    public enum EHttpRequest {
        eHTTP_GET, // 0
        eHTTP_POST // 1
    }

    private final HttpsResultListener mListener;
    private final boolean mIsNativeClient;

    private String mAbsoluteFilesPath ;

    /**
     * Empty contructor to build a native instance.
     */
    public HttpsClient() {
        LogHandler.i(LOG_TAG, "HttpsClient() create a native instance");
        mIsNativeClient = true;
        mListener = null;
        // create the certificate manager instance up front
        CertificateManager.getInstance();
        startLooper();
        LogHandler.d(LOG_TAG, "HttpsClient() instance created");
    }

    /**
     * Constructor used when the HttpsClient is built in Java, passing the results to a specific listener.
     * @param listener receives the results of the requests
     */
    public HttpsClient(HttpsResultListener listener) {
        LogHandler.i(LOG_TAG, "HttpsClient() create a instance");
        mIsNativeClient = false;
        mListener = listener;
        // create the certificate manager instance up front
        CertificateManager.getInstance();
        startLooper();
        LogHandler.d(LOG_TAG, "HttpsClient() instance created");
    }

    /**
     * Add a new certificate (in PEM format) to the {@link CertificateManager}.
     *
     * @param certificate {String} containing a single certificate in PEM format.
     */
    public void addNewCertificate(String certificate) {
        LogHandler.d(LOG_TAG, "addNewCertificate() length: " + (certificate == null ? "null" : certificate.length()));
        CertificateManager.getInstance().addNewCertificate(certificate);
    }

    /**
     * Makes a HTTP(S) request and receives the results to a pre-defined listener for this class.
     * The requestUrl has to start with e.g. "http://" or "https://" depending on
     * whether the connection shall be made secure or not.
     *
     * @param reqId Request identification (needed later to know to what request the result belongs to).
     * @param requestType int value containing the type of request, according to the enumerations listed above.
     * @param requestUrl {String} containing the full requestUrl path for the request.
     * @param headers List of (key-value) pairs containing all key for all headers to be used to
     * perform the request.
     * @param headerValues List of (key-value) pairs containing all values for all headers to be used to
     * perform the request.
     * @param username {String} to be used for basic authentication.
     * @param password {String} to be used for basic authentication.
     * @param bUseSystemCA specify to use system certificates (true) or not (false).
     * @param filePath forward file path {String} to be used to store result data, instead of returning data in a String.
     * used for file exchange.
     * @param timeoutMs {Integer} reflecting how long we will wait for a connection to be established as
     * well as read from the stream.
     */
    @SuppressWarnings("unused")
    public void executeAsync(int reqId, int requestType, String requestUrl,
                             String[] headers, String[] headerValues, String username,
                             String password, boolean bUseSystemCA, String filePath, int timeoutMs) {

        // mHandler is read under the same lock that interrupt() holds, so a request is never
        // posted to a handler that is being shut down.
        synchronized (SYNC_LOCK) {
            if(mHandler != null) {
                MessageData mdata = new MessageData(requestUrl, headers, headerValues,
                        username, password, bUseSystemCA, filePath, timeoutMs);

                // arg1 carries reqId and arg2 the request type; handleMessage() unpacks them in
                // that order.
                Message msg = Message.obtain(mHandler, MSG_HTTPS_REQUEST, reqId, requestType, mdata);
                mHandler.sendMessage(msg);
            } else {
                LogHandler.e(LOG_TAG, "executeAsync("+reqId+") error: handler not ready");
            }
        }
    }

    /**
     * Makes a HTTP(S) request and receives the results to a pre-defined listener for this class.
     * The requestUrl has to start with e.g. "http://" or "https://" depending on
     * whether the connection shall be made secure or not.
     *
     * @param reqId Request identification (needed later to know to what request the result belongs to).
     * @param requestType int value containing the type of request, according to the enumerations listed above.
     * @param requestUrl {String} containing the full requestUrl path for the request.
     * @param headers List of (key-value) pairs containing all key for all headers to be used to
     * perform the request.
     * @param headerValues List of (key-value) pairs containing all values for all headers to be used to
     * perform the request.
     * @param bUseSystemCA specify to use system certificates (true) or not (false).
     * @param filePath forward file path {String} to be used to store result data, instead of returning data in a String.
     * used for file exchange.
     * @param timeoutMs {Integer} reflecting how long we will wait for a connection to be established as
     * well as read from the stream.
     */
    @SuppressWarnings("unused")
    public void executeAsync(int reqId,int requestType, String requestUrl,
                             String[] headers, String[] headerValues, boolean bUseSystemCA, String filePath, int timeoutMs) {

        synchronized (SYNC_LOCK) {
            if (mHandler != null) {
                MessageData mdata = new MessageData(requestUrl, headers, headerValues, bUseSystemCA, filePath, timeoutMs);
                Message msg = Message.obtain(mHandler, MSG_HTTPS_REQUEST, reqId, requestType, mdata);
                mHandler.sendMessage(msg);
            } else {
                LogHandler.e(LOG_TAG, "executeAsync("+reqId+") error: handler not ready");
            }
        }
    }

    /**
     * Makes a HTTP(S) request and receives the results to a pre-defined listener for this class.
     * The requestUrl has to start with e.g. "http://" or "https://" depending on
     * whether the connection shall be made secure or not.
     *
     * @param reqId Request identification (needed later to know to what request the result belongs to).
     * @param requestType String containing the type of request e.g. POST or GET.
     * @param requestUrl {String} containing the full requestUrl path for the request.
     * @param headers List of (key-value) pairs containing all key for all headers to be used to
     * perform the request.
     * @param headerValues List of (key-value) pairs containing all values for all headers to be used to
     * perform the request.
     * @param content {String} element containing the message to be posted.
     * @param timeoutMs {Integer} reflecting how long we will wait for a connection to be established as
     * well as read from the stream.
     */
    @SuppressWarnings("unused")
    public void executeAsync(int reqId, String requestType, String requestUrl,
                             String[] headers, String[] headerValues, String content, int timeoutMs) {
        // Anything other than "POST" falls back to 0, which is GET, so an unknown method string
        // still sends a request.
        int reqType = 0;

        if("POST".equalsIgnoreCase(requestType)) {
            reqType = 1;
        } else if (!"GET".equalsIgnoreCase(requestType)) {
            LogHandler.e(LOG_TAG, "executeAsync("+reqId+") unsupported requestType: " + requestType + " - reverting to GET.");
        }

        synchronized (SYNC_LOCK) {
            if (mHandler != null) {
                MessageData mdata = new MessageData(requestUrl, headers, headerValues, timeoutMs, content);
                Message msg = Message.obtain(mHandler, MSG_HTTPS_REQUEST, reqId, reqType, mdata);
                mHandler.sendMessage(msg);
            } else {
                LogHandler.e(LOG_TAG, "executeAsync("+reqId+") error: handler not ready");
            }
        }
    }

    /**
     * Immutable carrier for one request's parameters from the calling thread to the looper thread.
     */
    private static class MessageData {

        private final String[] headers;
        private final String[] headerValues;
        private final String username;
        private final String password;
        private final boolean bUseSystemCA;
        private final String filePath;
        private final int timeoutMs;
        private final String postData;

        private final String requestUrl;

        private MessageData(String requestUrl, String[] headers, String[] headerValues, boolean bUseSystemCA, String filePath, int timeoutMs) {
            this.requestUrl = requestUrl;
            this.headers = headers;
            this.headerValues = headerValues;
            this.username = null;
            this.password = null;
            this.bUseSystemCA = bUseSystemCA;
            this.filePath = filePath;
            this.timeoutMs = timeoutMs;
            this.postData = null;
        }

        private MessageData(String requestUrl, String[] headers, String[] headerValues, String username, String password,
                            boolean bUseSystemCA, String filePath, int timeoutMs) {
            this.requestUrl = requestUrl;
            this.headers = headers;
            this.headerValues = headerValues;
            this.username = username;
            this.password = password;
            this.bUseSystemCA = bUseSystemCA;
            this.filePath = filePath;
            this.timeoutMs = timeoutMs;
            this.postData = null;
        }

        /**
         * A request sent with a body always uses the system CA and no filePath, so its result
         * comes back as a string.
         */
        private MessageData(String requestUrl, String[] headers, String[] headerValues, int timeoutMs, String postData) {
            this.requestUrl = requestUrl;
            this.headers = headers;
            this.headerValues = headerValues;
            this.username = null;
            this.password = null;
            this.bUseSystemCA = true;
            this.filePath = null;
            this.timeoutMs = timeoutMs;
            this.postData = postData;
        }
    }

    private void startLooper() {

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // In order to guarantee that mHandler is valid when we reach synchronized at the end
                // of this method
                synchronized (SYNC_LOCK) {

                    Looper.prepare();
                    mHandler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            if (msg.what == MSG_HTTPS_REQUEST) {
                                // Only the executeAsync() methods post MSG_HTTPS_REQUEST, and they
                                // always attach a MessageData.
                                MessageData data = (MessageData) msg.obj;
                                execute(msg.arg1, msg.arg2, data.requestUrl, data.headers, data.headerValues,
                                        data.username, data.password, data.bUseSystemCA, data.filePath, data.timeoutMs, data.postData);
                            }
                        }
                    };

                    LogHandler.d(LOG_TAG, "startLooper() starting looper");
                    SYNC_LOCK.notify();
                }

                Looper.loop();
                // Once the loop ends, executeAsync() sees a null handler and only logs the
                // request.
                mHandler = null;
                mThread = null;
                LogHandler.i(LOG_TAG, "startLooper() looper has finished");
            }
        }, "HttpsClient-Looper");
        mThread.start();

        // ensure it starts before returning.
        synchronized (SYNC_LOCK) {
            // The looper thread holds SYNC_LOCK from creating mHandler until notify, so if it ran
            // first mHandler is already set here and the wait is skipped; without this check a
            // notify sent before the wait would be missed and the constructor would block.
            if (mHandler == null) {
                try {
                    SYNC_LOCK.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drops every queued request and stops the looper. A request that is already running on the
     * looper thread goes on until execute() returns.
     */
    public void interrupt() {

        synchronized (SYNC_LOCK) {

            LogHandler.d(LOG_TAG, "interrupt() - handler=" + mHandler);

            if (mThread != null) {
                mThread.interrupt();
            }

            if (mHandler != null) {
                try {
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.getLooper().quit();
                } catch (Exception e) {
                    LogHandler.e(LOG_TAG, "", e);
                }
            }
        }
    }

    /**
     * Classifies by MIME type: "image/png" and "application/pdf" are binary, while
     * "image/svg+xml", "text/html", "application/json; charset=utf-8", null and "" are not.
     */
    public static boolean isBinaryContent(String contentType) {

        if (contentType != null && !contentType.isEmpty()) {

            // drop parameters such as "; charset=ISO-8859-1"
            contentType = contentType.toLowerCase().split(";")[0];

            /**
             *
             * primary types:
             * -------------------------------------------------------------
             * application compressed officedocs json pdf rtf sql vnd xhtml+ml xml xhtml+ml zip
             * audio
             * image png gif jpeg svg svg+xml
             * message
             * text css csv html markdown plain richtext rtf tab-separated-values xml xhtml++ml
             * video
             */
            String primaryType;
            if (contentType.startsWith("image") && !contentType.startsWith("image/svg")) {
                // binary!
                return true;
            } else if (contentType.startsWith("audio") || contentType.startsWith("video")) {

                // binary!
                return true;
            } else if (contentType.startsWith("application/")) {

                // we are interested in the secondary type
                primaryType = contentType.substring("application/".length());

                // These application subtypes are text; every other application subtype counts as
                // binary.
                if (primaryType.startsWith("json") ||
                    primaryType.startsWith("xml") ||
                    primaryType.startsWith("javascript") ||
                    primaryType.startsWith("emma+xml")) {

                    // these are all plain text
                    return false;
                } else {
                    return true;
                }
            }
        }

        // if no contentType has been received, we shall assume plain text.
        return false;
    }

    /**
     * Writes the body to a file and returns its absolute path when filePath is set; otherwise
     * returns it as a string. Returns null if reading fails.
     */
    private String parseResponseContent(HttpURLConnection urlConnection, String filePath, URL url) {
        // Reads the response
        InputStream in  = null;
        BufferedReader isReader = null;
        OutputStream ops = null;
        String result = null;

        if (filePath != null && !filePath.isEmpty()) {
            File file = getFile(filePath, url);

            try {

                // false truncates any existing file, so a repeated download replaces the old
                // content instead of appending to it.
                ops = new BufferedOutputStream(new FileOutputStream(file, false));
                in = urlConnection.getInputStream();

                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    ops.write(buffer, 0, bytesRead);
                }

                result = file.getAbsolutePath() ;

            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "execute() exception trying to parse the response message body:", e);
            } finally {
                // close the streams
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (ops != null) {
                        ops.close();
                    }

                } catch (IOException e) {
                    // problems to close stream. should not impact on the results.
                }
            }
        } else {
            String encoding = null;
            try {
                String contentTypeHeader = urlConnection.getContentType();

                if (contentTypeHeader != null && !contentTypeHeader.isEmpty()) {
                    int charsetIndex = contentTypeHeader.indexOf("charset=");

                    if (charsetIndex != -1) {
                        // Takes everything after "charset=", so "text/html; charset=UTF-8" gives
                        // "UTF-8". An unsupported name makes the reader throw, and the result is
                        // null.
                        encoding = contentTypeHeader.substring(charsetIndex + "charset=".length());
                    }

                    LogHandler.d(LOG_TAG, "parseResponseContent() Content-Type: " + contentTypeHeader);
                }

                StringBuilder text = new StringBuilder();
                if (encoding != null) {
                    isReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), encoding));
                } else {
                    // With no charset in the header, the platform default charset decodes the
                    // body.
                    isReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                }

                int rc;
                while ((rc = isReader.read()) >= 0) {
                    text.append((char) rc);
                }
                result = text.toString();

            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "parseResponseContent() exception trying to parse the response message body:", e);

            } finally {
                // close the streams
                try {
                    if (isReader != null) {
                        isReader.close();
                    }
                } catch (IOException ex) {
                    // problems to close stream. should not impact on the results.
                }
            }
        }

        return result;
    }

    /**
     * With a filePath, the local file is copied there and the destination path is returned;
     * without one, the whole content is returned as a string. Returns null on any failure.
     */
    private String copyLocalFile(int reqId, String filePath, URL url) {

        LogHandler.i(LOG_TAG, "copyLocalFile("+reqId+", " + filePath + ", " + url.getPath());

        String result = null;
        OutputStream ops = null;
        InputStream inputStream = null;
        File file = null;

        if(filePath != null && !filePath.isEmpty()) {
            file = getFile(filePath, url);
            try {
                ops = new BufferedOutputStream(new FileOutputStream(file, false));
                inputStream = new BufferedInputStream(new FileInputStream(url.getPath()));

                byte[] buffer = new byte[1024];
                int bytesread;
                while ((bytesread = inputStream.read(buffer)) != -1) {
                    ops.write(buffer, 0, bytesread);
                }

                result = file.getAbsolutePath();

            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "copyLocalFile(" + reqId + ") exception trying to parse the response message body:", e);
                result = null;

            } finally {
                // close the streams
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }

                    if (ops != null) {
                        ops.close();
                    }

                } catch (IOException e) {}
                // problems to close stream. should not impact on the results.
            }
        } else {
            Scanner scanner = null;

            try{
                inputStream = new BufferedInputStream(new FileInputStream(url.getPath()));
                // The "\\A" delimiter matches only at the start of the input, so the single token
                // is the whole file content.
                scanner  = new Scanner(inputStream).useDelimiter("\\A");
                if ( scanner.hasNext() ) {
                    result = scanner.next();
                }

            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "copyLocalFile(" + reqId + ") exception trying to parse the response message body:", e);

            } finally {

                if (scanner != null) {
                    scanner.close();
                }

                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ex) {}
                }
            }
        }

        return result;
    }

    private File getFile(String filePath, URL url){

        File file = new File(filePath);

        if (file.isAbsolute()) {
            if(file.isDirectory()) {

                String name;
                String []v = url.getPath().split("/");
                name = v.length > 0 ? v[v.length-1] : "";

                if(name.isEmpty()) {
                    name +="download";
                }
                file = new File(filePath + (!filePath.endsWith("/") ? "/" : "") + name);
            }

        } else {
            boolean appIsRunning;

            // Relative paths are resolved against the app files directory only when the main
            // executor ran this operation; otherwise they stay relative.
            appIsRunning = ContextExecutor.getMainExecutor().execute(new ContextExecutor.ContextOperation() {
                @Override
                public void run(Context context) {
                    mAbsoluteFilesPath = context.getFilesDir().getAbsolutePath();
                }
            });

            if(!(appIsRunning ? new File(mAbsoluteFilesPath, filePath) : file).isDirectory()) {
                if(appIsRunning) {
                    file = new File(mAbsoluteFilesPath + "/" + filePath);
                }
            } else {

                String fileName;
                String []v = url.getPath().split("/");
                fileName = v.length > 0 ? v[v.length-1] : "";
                if(fileName.isEmpty()) {
                    fileName += "download";
                }

                // absolute path when the UI is not running
                if(appIsRunning) {
                    file = new File(mAbsoluteFilesPath
                            + "/" + filePath
                            + (!filePath.endsWith("/") ? "/" : "")
                            + fileName);
                } else {
                    file = new File(filePath
                            + (!filePath.endsWith("/") ? "/" : "")
                            + fileName);
                }
            }
        }

        return file;
    }

    /**
     * Generic Method to execute a Https request and receive the corresponding result and associated response code.
     * The reqId will be used to identify the request, should several request are sent at the same time.
     * The requestUrl has to start with e.g. "http://" or "https://" depending on
     * whether the connection shall be made secure or not.
     *
     * @param reqId - int reflecting the Id of the request. This is used when returning an asynchronous response.
     * @param requestType int value containing the type of request, according to the enumerations listed above.
     * @param requestUrl {String} reflecting the requestUrl to be accessed.
     * @param headers List {String} with the headers to be used in the request.
     * @param headerValues List {String} with the values of headers to be used in the request.
     * @param username {String} to be used for basic authentication.
     * @param password {String} to be used for basic authentication.
     * @param bUseSystemCA {boolean} defining whether the system CA shall be used or the local CA.
     * @param filePath forward file path {String} to be used to store result data, instead of returning data in a String.
     * used for file exchange.
     * @param timeoutMs {Integer} reflecting how long we will wait for a connection to be established as
     * well as read from the stream.
     * @param postData {String} containing the Post data, if required
     * @return {int} reflecting the result. the returned value is a standard http status code value
     * (OK 200, Not Found 404,...) or 0 which means that no connection could be established at all to the
     * server.
     */
    private int execute(int reqId, int requestType, String requestUrl,
                          String[] headers, String[] headerValues, String username,
                          String password, boolean bUseSystemCA, String filePath, int timeoutMs,
                          String postData) {

        String contentString = null;
        // 400 is the status reported when the request type or the URL cannot be parsed.
        int resultCode = 0, etype = 400; // Default values
        Map<String, String> headersFields = null;
        EHttpRequest type = null;
        URL url;

        String requestUrlLog = requestUrl;
        // for privacy and security make sure the code is invisible.
        int index = requestUrl.indexOf("getconfigforuser/") ;
        if (index >= 0) {
            requestUrlLog = requestUrl.substring(0, index) + "getconfigforuser/***********************************";
        }
        try {
            // The int is an index into EHttpRequest, so 0 selects GET and 1 selects POST; any
            // other value, including a negative one, throws and is reported as 400.
            type = EHttpRequest.values()[requestType];

            url = new URL(requestUrl);
        } catch (ArrayIndexOutOfBoundsException e) {
            LogHandler.e(LOG_TAG, "execute(" + reqId + ") exceptio: HTTP request type not supported: " + requestType, e);
            // returns BAD REQUEST (status 400)
            if (mIsNativeClient) {
                onHttpsResult(reqId, etype, null, null, null);
            } else if (mListener != null) {
                mListener.onHttpsResult(reqId, etype, null, null);
            }
            return etype;
        } catch (MalformedURLException e) {
            LogHandler.e(LOG_TAG, "execute(" + reqId + ") exception occured trying to parse URL: " + requestUrlLog, e);
            // returns BAD REQUEST (status 400)
            if (mIsNativeClient) {
                onHttpsResult(reqId, etype, null, null, null);
            } else if (mListener != null) {
                mListener.onHttpsResult(reqId, etype, null, null);
            }
            return etype;
        }

        if (headers != null) {
            LogHandler.d(LOG_TAG, "execute(" + reqId + ", " + type + ", " + requestUrlLog + ", " + Arrays.toString(headers) + ", " + bUseSystemCA + ", " + filePath + ")");
        } else {
            LogHandler.d(LOG_TAG, "execute(" + reqId + ", " + type + ", " + requestUrlLog + ", " + bUseSystemCA + ", " + filePath + ")");
        }

        // file: URLs never reach the network: a copied or read file gives 200, a read that yields
        // null gives 0, and a missing file gives 404.
        if ("file".equals(url.getProtocol())) {

            File fileExist = new File(url.getPath());

            if (fileExist.exists()) {
                contentString = copyLocalFile(reqId, filePath, url);
                // An empty file read without a filePath gives a null string, which is reported as
                // 0 rather than 200.
                resultCode = (contentString != null? 200: 0);
            } else {
                LogHandler.e(LOG_TAG, "execute(" + reqId + ") file doesn't exist: " + url.getPath());
                resultCode = 404;
            }

        } else {

            HttpURLConnection urlConnection = null;
            try {
                boolean bUseSecureCtxt = url.getProtocol().equals("https");
                urlConnection = (HttpURLConnection) url.openConnection();

                prepareConnection(headers, headerValues, username, password, timeoutMs, url, urlConnection);

                // True only when the local key store was used, which lets
                // connectGet()/connectPost() retry with the system CA on a certificate error.
                boolean bReconnect = false;
                if (bUseSecureCtxt) {
                    LogHandler.d(LOG_TAG, "execute(" + reqId + ") - using secure connection...");
                    bReconnect = prepareSecurity(urlConnection, bUseSystemCA);
                }

                switch (type) {

                    case eHTTP_GET:
                        urlConnection.setRequestMethod("GET");
                        resultCode = connectGet(urlConnection, bReconnect);
                        break;

                    case eHTTP_POST:
                        urlConnection.setDoOutput(true);

                        if (postData != null) {
                            // Fixed-length streaming sends the body without buffering it; a null
                            // body is sent with length 0. The length counts the bytes written.
                            urlConnection.setFixedLengthStreamingMode(postData.getBytes().length);
                            urlConnection.setRequestProperty("Content-Length", "" + postData.getBytes().length);
                        } else {
                            urlConnection.setFixedLengthStreamingMode(0);
                        }

                        resultCode = connectPost(urlConnection, bReconnect, postData);
                        break;

                    default:
                        LogHandler.e(LOG_TAG, "execute(" + reqId + ") unsupported HTTP request type: " + type);
                        resultCode = 0;
                        break;
                }

                // A non-zero code from connectGet()/connectPost() (6, 60 or 408) means the request
                // failed early; it is reported as is, with no headers or body.
                if (resultCode == 0) {
                    // If we get here we should have some contents
                    resultCode = urlConnection.getResponseCode();
                    headersFields = parseResponseHeaders(urlConnection);

                    // The body is read only for 2xx responses; other statuses report the code and
                    // headers with a null message.
                    if (resultCode >= 200 && resultCode < 300) {
                        // Everything ok, parse content
                        contentString = parseResponseContent(urlConnection, filePath, url);
                    }
                }
            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "execute(" + reqId + ") exception when trying to perform HTTP(S) request: ", e);

            } finally {
                if (urlConnection != null) {
                    // disconnect() runs on every path, including when an exception was thrown.
                    urlConnection.disconnect();
                }
            }
        }

        LogHandler.d(LOG_TAG, "execute(" + reqId + ", " + type + ", " + requestUrlLog
                + ") - resultCode: " + resultCode
                + " - contentLength: " + (contentString == null? 0: contentString.length()));

        // A native client gets the keys and values as two parallel arrays. Both come from the same
        // HashMap with no change between the calls, so index i in one array matches index i in the
        // other.
        if (mIsNativeClient) {
            if (headersFields != null && !headersFields.isEmpty()) {
                onHttpsResult(reqId, resultCode, contentString, headersFields.keySet().toArray(new String[headersFields.size()]), headersFields.values().toArray(new String[headersFields.size()]));
            } else {
                onHttpsResult(reqId, resultCode, contentString, null, null);
            }
        } else if (mListener != null) {
            mListener.onHttpsResult(reqId, resultCode, contentString, headersFields);
        }

        return resultCode;
    }

    /**
     * Returns 0 when connect() succeeded, 6 for an unknown host, 60 for a rejected certificate and
     * 408 for a timeout. Any other IOException is logged and returns 0, so execute() goes on to
     * read the status.
     */
    private int connectGet(HttpURLConnection urlConnection, boolean bUseSystemCA) throws Exception {
        int resultCode = 0;
        try {
            urlConnection.connect();
        } catch (IOException ce) {

            if (ce instanceof UnknownHostException) {
                // resolution issue
                LogHandler.e(LOG_TAG, "connectGet() UnknownHostException trying to execute a HTTPS request:", ce);
                resultCode = 6;
            } else if (ce.getCause() instanceof CertificateException || ce instanceof SSLPeerUnverifiedException) {
                // The flag is true only when prepareSecurity() used a non-empty local key store;
                // in that case the first failure gets a second attempt with the system CA.
                if (bUseSystemCA) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new MySSLSocketFactory(null, VERIFY_HTTPS_CERTIFICATE));
                    // The retry passes false, so a certificate failure is retried at most once,
                    // using the system CA.
                    resultCode = connectGet(urlConnection, false);
                } else {
                    // need to reject this.
                    resultCode = 60; // HTTP connection failed, below 100 is connection oriented
                }

            } else if (ce instanceof SocketTimeoutException) {
                LogHandler.e(LOG_TAG, "connectGet() SocketTimeoutException trying to execute a HTTPS request:", ce);
                resultCode = 408; // 408-request-timeout

            } else {
                LogHandler.e(LOG_TAG, "connectGet() IOException trying to execute a HTTPS request:", ce);
            }
        } catch (Exception e) {
            LogHandler.e(LOG_TAG, "connectGet() Exception trying to execute a HTTPS request:", e);
        }
        return resultCode;
    }

    /**
     * Uses the same result codes as connectGet(), with the body write taking the place of
     * connect().
     */
    private int connectPost(HttpURLConnection urlConnection, boolean bUseSystemCA, String content) throws Exception {
        int resultCode = 0;
        try {
            // Write the content bytes to the connection's OutputStream.
            OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());

            outputStream.write( content == null? null: content.getBytes() );
            outputStream.flush();

        } catch (IOException ce) {

            if (ce instanceof UnknownHostException) {
                // resolution issue
                LogHandler.e(LOG_TAG, "connectPost() UnknownHostException trying to execute a HTTPS request:", ce);
                resultCode = 6;
            } else if (ce.getCause() instanceof CertificateException || ce instanceof SSLPeerUnverifiedException) {
                if (bUseSystemCA) {
                    ((HttpsURLConnection) urlConnection).setSSLSocketFactory(new MySSLSocketFactory(null, VERIFY_HTTPS_CERTIFICATE));
                    resultCode = connectPost(urlConnection, false, content);
                } else {
                    // need to reject this.
                    resultCode = 60; // HTTP connection failed, below 100 is connection oriented
                }

            } else if (ce instanceof SocketTimeoutException) {
                LogHandler.e(LOG_TAG, "connectPost() SocketTimeoutException trying to execute a HTTPS request:", ce);
                resultCode = 408; // 408-request-timeout

            } else {
                LogHandler.e(LOG_TAG, "connectPost() IOException trying to execute a HTTPS request:", ce);
            }
        } catch (Exception e) {
            LogHandler.e(LOG_TAG, "connectPost() Exception trying to execute a HTTPS request:", e);
        }
        return resultCode;
    }

    private Map<String, String> parseResponseHeaders(HttpURLConnection urlConnection) {
        Map<String, String> headerFields = new HashMap<>();

        try {
            // The loop will stop when it returns null
            for (int i = 0; ; i++) {
                // The key of the header field at index i
                String headerValue = urlConnection.getHeaderFieldKey(i);
                if (headerValue != null) {
                    // skip fields added by the Android HTTP stack, e.g. X-Android-Sent-Millis
                    if (!headerValue.startsWith("X-Android-")) {
                        // Keys are lowercased so lookups can ignore case; if a header name
                        // repeats, only the last value read is kept.
                        headerFields.put(headerValue.toLowerCase(), urlConnection.getHeaderField(i));
                    }
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            LogHandler.e(LOG_TAG, "parseResponseHeaders() exception:", e);
        }

        // An empty map becomes null, so callers see null rather than an empty map when no headers
        // were read.
        return headerFields.isEmpty() ? null : headerFields;
    }

    private void prepareConnection(String[] headers, String[] headerValues, String username, String password, int timeoutMs, URL url, HttpURLConnection urlConnection) {

        if (username != null && username.length() > 0 &&
                password != null && password.length() > 0) {

            // Authenticator.setDefault() is process-wide and stays installed after this request.
            // It answers only when the requesting host equals this URL's host, and it is set
            // only when both username and password are non-empty.
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    if (getRequestingHost() != null && getRequestingHost().equalsIgnoreCase(url.getHost())) {
                        return new PasswordAuthentication(username, password.toCharArray());
                    }

                    return null;
                }
            });
        }

        // The same value bounds the connect and each read; with HttpURLConnection, 0 means wait
        // indefinitely.
        urlConnection.setConnectTimeout(timeoutMs);
        urlConnection.setReadTimeout(timeoutMs);

        // if headers != null assumes headers and its values have the same size.
        if (headers != null && headerValues != null && headers.length == headerValues.length) {

            for (int i = 0; i < headers.length; i++) {
                urlConnection.setRequestProperty(headers[i], headerValues[i]);
            }
        }

        urlConnection.setDoInput(true);
    }

    /**
     * Returns true only when the local key store is used; an empty or missing store falls back to
     * the system CA and returns false.
     */
    private boolean prepareSecurity(HttpURLConnection urlConnection, boolean bUseSystemCA) throws Exception {

        boolean bReconnect = false;
        MySSLSocketFactory factory = null;

        if (!bUseSystemCA) {

            KeyStore store = CertificateManager.getInstance().getKeyStore();

            if (store != null && store.size() > 0) {
                factory = new MySSLSocketFactory(store, VERIFY_HTTPS_CERTIFICATE);
                bReconnect = true;
            } else {
                // no local CA available, fall back to the system CA.
                factory = new MySSLSocketFactory(null, VERIFY_HTTPS_CERTIFICATE);
                bReconnect = false;
            }

        } else {

            factory = new MySSLSocketFactory(null, VERIFY_HTTPS_CERTIFICATE);
            bReconnect = false;
        }

        ((HttpsURLConnection) urlConnection).setSSLSocketFactory(factory);

        return bReconnect;
    }

    /**
     * Socket factory built on one TLS context that restricts every socket it creates to the
     * allowed cipher families and to protocols other than SSLv2/SSLv3.
     */
    private static class MySSLSocketFactory extends SSLSocketFactory {

        private SSLContext mSslContext = SSLContext.getInstance("TLS");

        public MySSLSocketFactory(KeyStore keystore, boolean trustQuality)
                throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
                UnrecoverableKeyException {

            // When true, a non-null key store becomes the only trust source; a null store makes
            // init() use the platform's default trust managers.
            if (trustQuality) {
                if (keystore != null) {
                    TrustManagerFactory trustManagerFactory
                            = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init(keystore);
                    mSslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                } else {
                    mSslContext.init(null, null, null);
                }
            } else {
                mSslContext.init(null, new TrustManager[] { new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                        // accepts any certificate.
                    }
                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                        // accepts any certificate.
                    }
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }
                } }, null);
            }
        }

        private void restrictSecureSocketCiphersAndProtocols(SSLSocket secureSocket) {
            if (secureSocket == null) {
                LogHandler.e(LOG_TAG, "restrictSecureSocketCiphersAndProtocols(): Invalid parameter!");
                return;
            }
            // only the following ciphers are allowed (see getSupportedCipherSuites()):
            // "_AES"
            // "_3DES"
            // "_IDEA"
            // "_CAMELLIA"
            // "_SEED"
            // "_CHACHA"
            try {
                String cipherSuites[] = getSupportedCipherSuites();
                String protocols[] = secureSocket.getSupportedProtocols();

                // If filtering leaves no suites, the socket keeps its defaults rather than being
                // given an empty list.
                if (cipherSuites != null && cipherSuites.length > 0) {
                    secureSocket.setEnabledCipherSuites(cipherSuites);
                }

                List<String> protocolsList = new ArrayList<>(Arrays.asList(protocols));
                for (ListIterator<String> it = protocolsList.listIterator(); it.hasNext();) {
                    String cipher = it.next();
                    // Drops any protocol whose name contains SSLv2 or SSLv3, so only TLS versions
                    // stay enabled.
                    if (cipher.contains("SSLv2") || cipher.contains("SSLv3")) {
                        // disable SSLv2 and SSLv3
                        it.remove();
                    }
                }

                protocols = protocolsList.toArray(new String[protocolsList.size()]);
                // If nothing remains after removal, the socket's protocol settings are left
                // unchanged.
                if (protocols != null && protocols.length > 0) {
                    secureSocket.setEnabledProtocols(protocols);
                }
            } catch (Exception e) {
                LogHandler.e(LOG_TAG, "restrictSecureSocketCiphersAndProtocols(): Exception occurred: ", e);
            }
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose)
                throws IOException, UnknownHostException {

            Socket socket = mSslContext.getSocketFactory().createSocket(s, host, port, autoClose);
            // Sockets from an SSLContext factory are SSLSockets, so the cast holds; every
            // createSocket variant applies the same restrictions.
            restrictSecureSocketCiphersAndProtocols((SSLSocket)socket);
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // The default suites are the same filtered list as the supported suites, so only the
            // allowed families are offered.
            return getSupportedCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            String cipherSuites[] = mSslContext.getSocketFactory().getSupportedCipherSuites();
            List<String> cipherList = new ArrayList<>(Arrays.asList(cipherSuites));
            for (ListIterator<String> it = cipherList.listIterator(); it.hasNext();) {
                String cipher = it.next();
                // Matching is by substring, so "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256" is kept
                // through "_AES", while a suite with none of these markers, such as one using RC4,
                // is removed.
                if ((cipher.contains("_AES") ||
                     cipher.contains("_3DES") ||
                     cipher.contains("_IDEA") ||
                     cipher.contains("_CAMELLIA") ||
                     cipher.contains("_SEED") ||
                     cipher.contains("_CHACHA")) ) {
                    // we allow only these strong ciphers
                    continue;
                }
                it.remove();
            }
            return cipherList.toArray(new String[cipherList.size()]);
        }

        @Override
        public Socket createSocket() throws IOException {
            Socket socket = mSslContext.getSocketFactory().createSocket();
            restrictSecureSocketCiphersAndProtocols((SSLSocket)socket);
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException,
                UnknownHostException {
            Socket socket = mSslContext.getSocketFactory().createSocket(host, port);
            restrictSecureSocketCiphersAndProtocols((SSLSocket)socket);
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
                throws IOException, UnknownHostException {
            Socket socket = mSslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
            restrictSecureSocketCiphersAndProtocols((SSLSocket)socket);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            Socket socket = mSslContext.getSocketFactory().createSocket(host, port);
            restrictSecureSocketCiphersAndProtocols((SSLSocket)socket);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
                throws IOException {
            Socket socket = mSslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
            restrictSecureSocketCiphersAndProtocols((SSLSocket)socket);
            return socket;
        }
    }

    /**
     * Called to provide the {@link HttpsClient HTTP(S) result}.
     *
     * @param reqId - Integer reflecting the request ID value.
     * @param responseCode - Integer containing the Response Code value.
     * @param responseMessage - {String} reflecting an eventual response message returned by the server.
     * @param responseHeaderNames - array of header names that have been returned by the server, if any.
     * @param responseHeaderValues - array of header values that have been returned by the server, if any.
     */
    private native void onHttpsResult(int reqId, int responseCode, String responseMessage,
            String[] responseHeaderNames, String[] responseHeaderValues);
}
