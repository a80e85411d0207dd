/*
 * Exercises HttpsClient, CertificateManager, NetUtil and PspNetworkMonitor against HTTP and HTTPS
 * servers on the loopback address and Robolectric's ConnectivityManager shadow. Each result of a
 * listener-based client becomes one "id code body" string on the results queue, which next() takes
 * with a ten-second limit, so the tests read results in arrival order. setUp starts a plain server
 * on a free port. tearDown stops it and clears the static NetUtil instance, certificate manager
 * and main executor, which the next test would otherwise inherit. The certificate tests also check
 * the key store file that the manager writes among the app's files.
 */
package com.prisavik.portablesoftphonepackage.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;

import com.prisavik.portablesoftphonepackage.engine.NativeInitializer;
import com.prisavik.portablesoftphonepackage.util.ContextExecutor;
import com.prisavik.portablesoftphonepackage.util.LogHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** HTTP(S) and file fetches of HttpsClient against servers on 127.0.0.1, trust store, DNS, network. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
    /**
     * Holds at most ten results; next() removes one, so a test must not leave more than ten
     * unread.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);
    // (the JVM's HttpURLConnection lists no header under key index 0, so headers stay null here)
    private final HttpsClient.HttpsResultListener listener = (reqId, code, body, headers) ->
            results.add(reqId + " " + code + " " + body);
    /**
     * Its files directory is where downloads with relative names and the certificate store end up.
     */
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ContextExecutor.getMainExecutor().setContext(app);
        // Port 0 lets the system pick a free port, which base then reads back from the running
        // server.
        server = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() throws Exception {
        // NetUtil keeps the connectivity of the test that made it: the next test makes its own
        Field netUtil = Class.forName(NetUtil.class.getName() + "$InstanceHolder").getDeclaredField("sInstance");
        netUtil.setAccessible(true);
        netUtil.set(null, null);
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
        // Makes the next test's getInstance load the stored certificates afresh.
        CertificateManager.release();
        ContextExecutor.releaseMainExecutor();
        LogHandler.setTraceOutputHandler(null);
    }

    /** Answers / and /text with a text body, /echo with the body it got and /gone with 404. */
    private static <S extends HttpServer> S serve(S server) {
        server.createContext("/", exchange -> {
            // Any path not handled below gets 404 with the body "gone".
            byte[] body = "gone".getBytes();
            int code = 404;
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/echo")) {
                // /echo returns the request body unchanged, so the POST's UTF-8 JSON must arrive
                // intact.
                body = exchange.getRequestBody().readAllBytes();
                code = 200;
            } else if (path.equals("/text") || path.equals("/")) {
                body = ("caf\u00e9 " + exchange.getRequestHeaders().getFirst("X-Token")).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
                code = 200;
            }
            // The exact body length is sent as the content length before the body is written.
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Returns null if no result came within ten seconds, which then fails the comparison.
     */
    private String next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void fetchesReachTheListenerInOrder() throws Exception {
        HttpsClient client = new HttpsClient(listener);
        client.executeAsync(1, 0, base + "/text", new String[] {"X-Token"}, new String[] {"t1"}, true, null, 5000);
        // The overload that takes the method name sends the last string as the body.
        client.executeAsync(2, "POST", base + "/echo", null, null, "{\"name\":\"J\u00fcrgen\"}", 5000);
        // The server's 404 body "gone" is not passed on; the body is reported as null.
        client.executeAsync(3, 0, base + "/gone", null, null, true, null, 5000);
        // Method code 7 gives 400 and no body.
        client.executeAsync(4, 7, base + "/text", null, null, true, null, 5000);
        // Nothing listens on port 1, so the request fails with code 0 and no body.
        client.executeAsync(5, 0, "http://127.0.0.1:1/closed", null, null, true, null, 5000);
        assertEquals("1 200 caf\u00e9 t1", next());
        assertEquals("2 200 {\"name\":\"J\u00fcrgen\"}", next());
        // Results arrive in the order the requests were queued, even though 1 through 5 are all
        // queued before the first is read.
        assertEquals("3 404 null", next());
        assertEquals("4 400 null", next());
        assertEquals("5 0 null", next());

        // a download goes to the file, relative paths under the app's files
        client.executeAsync(6, 0, base + "/text", null, null, true, "fetched.txt", 5000);
        String path = new File(app.getFilesDir(), "fetched.txt").getAbsolutePath();
        assertEquals("6 200 " + path + "", next());
        // file: URLs are copied or read without the network
        client.executeAsync(7, 0, "file://" + path, null, null, true, "", 5000);
        // A missing file gives 404, as a missing page would.
        client.executeAsync(8, 0, "file://" + path + ".none", null, null, true, null, 5000);
        assertEquals("7 200 caf\u00e9 null", next());
        assertEquals("8 404 null", next());
        // Ends the client's worker so it does not outlive the test.
        client.interrupt();
    }

    @Test
    public void theRootDownloadedIntoAFolderIsNamedDownload() throws Exception {
        HttpsClient client = new HttpsClient(listener);
        // The target is a directory and the URL path "/" carries no file name, so the result is a
        // file named "download" inside it.
        client.executeAsync(1, 0, base + "/", null, null, true, app.getFilesDir().getPath(), 5000);
        assertEquals("1 200 " + new File(app.getFilesDir(), "download"), next());
        client.interrupt();
    }

    @Test
    public void engineClientHandsTheResultToTheEngine() throws Exception {
        NativeInitializer.initialize("state", "product", "1");
        List<String> engine = new CopyOnWriteArrayList<>();
        LogHandler.setTraceOutputHandler((level, tag, msg) -> engine.add(new String(msg)));
        // Without a listener the result goes to the engine, seen here as the onHttpsResult trace.
        new HttpsClient().executeAsync(3, 0, base + "/text", null, null, null, null, true, null, 5000);
        long end = System.currentTimeMillis() + 10000;
        // Polls because nothing signals the end of the engine call; ten seconds at most.
        while (!engine.toString().contains("onHttpsResult") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(engine.toString(), engine.contains("onHttpsResult(3, 200, 10 bytes, 0 headers)"));
    }

    @Test
    public void addedCertificateIsTrustedAndKeptInTheAppFiles() throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        // The test resource holds the key and certificate the HTTPS server presents under alias
        // "local".
        try (InputStream in = getClass().getResourceAsStream("/psp/local.p12")) {
            p12.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(p12, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        serve(https);
        String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/text";
        byte[] der = p12.getCertificate("local").getEncoded();
        // The certificate is turned into PEM so it can be added the way a caller would pass it.
        String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n";
        try {
            HttpsClient client = new HttpsClient(listener);
            client.executeAsync(1, 0, url, null, null, false, null, 5000);
            // Before the certificate is added the handshake fails, reported as code 60.
            assertEquals("1 60 null", next());
            client.addNewCertificate(pem);
            // Added twice on purpose: the reloaded store must still hold one entry.
            client.addNewCertificate(pem);
            client.executeAsync(2, 0, url, null, null, false, null, 5000);
            assertEquals("2 200 caf\u00e9 null", next());
            // the system CAs alone don't know it
            client.executeAsync(3, 0, url, null, null, true, null, 5000);
            assertEquals("3 60 null", next());
        } finally {
            https.stop(0);
        }

        File stored = app.getFileStreamPath("client-cacerts");
        long end = System.currentTimeMillis() + 5000;
        // The store file is written in the background, so the test waits up to five seconds for it
        // to appear.
        while (!stored.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The extra pause lets the write finish after the file first appears.
        Thread.sleep(100);
        // Released so getInstance reads the store from the file, not from memory.
        CertificateManager.release();
        KeyStore reloaded = CertificateManager.getInstance().getKeyStore();
        assertEquals(1, reloaded.size());
        // The stored entry is named "certificate-0" and holds exactly the server's certificate.
        assertArrayEquals(der, reloaded.getCertificate("certificate-0").getEncoded());

        List<byte[]> roots = CertificateManager.getRootCertificates();
        assertFalse(roots.isEmpty());
        // Only checks that the first root parses as an X.509 certificate; an exception fails the
        // test.
        CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(roots.get(0)));

        CertificateManager.getInstance().resetKeyStore();
        // After a reset there is no key store, and the file on disk is gone too.
        assertNull(CertificateManager.getInstance().getKeyStore());
        assertFalse(stored.exists());
    }

    @Test
    public void aCertificateAddedBeforeTheStoreIsLoadedKeepsTheStoredOnes() throws Exception {
        List<String> pems = new java.util.ArrayList<>();
        // Two system roots serve as certificates to add, so this test needs no resource of its
        // own.
        for (byte[] der : CertificateManager.getRootCertificates().subList(0, 2)) {
            pems.add("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END CERTIFICATE-----\n");
        }
        CertificateManager.getInstance().addNewCertificate(pems.get(0));
        File stored = app.getFileStreamPath("client-cacerts");
        for (long end = System.currentTimeMillis() + 5000; !stored.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        CertificateManager.getInstance().isKeyStoreInitialized(); // waits for the saver
        // With the executor released and the manager dropped, the next add happens before any
        // store has been loaded from the file.
        ContextExecutor.releaseMainExecutor();
        CertificateManager.release();
        CertificateManager.getInstance().addNewCertificate(pems.get(1));
        ContextExecutor.getMainExecutor().setContext(app);
        // Both the certificate stored earlier and the one added early are present: 2 entries.
        assertEquals(2, CertificateManager.getInstance().getKeyStore().size());
    }

    @Test
    public void binaryContentTypes() {
        for (String type : new String[] {"image/png", "audio/ogg", "video/mp4", "application/pdf", "application/zip"}) {
            assertTrue(type, HttpsClient.isBinaryContent(type));
        }
        for (String type : new String[] {"image/svg+xml", "text/html", "application/json; charset=utf-8",
                                         "application/xml", "application/javascript", null, ""}) {
            assertFalse(type, HttpsClient.isBinaryContent(type));
        }
    }

    @Test
    public void dnsServersOfTheActiveNetworkAreRemembered() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("10.0.0.53"));
        link.addDnsServer(InetAddress.getByName("10.0.0.54"));
        // The shadow's active network gets two DNS servers, which must come back in the order they
        // were added.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        assertArrayEquals(new String[] {"10.0.0.53", "10.0.0.54"}, NetUtil.getDnsServers());

        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        // Even with no active network and no networks left, the two servers found before are still
        // returned.
        assertEquals(2, NetUtil.getDnsServers().length);
    }

    @Test
    public void withoutLinkPropertiesOfTheActiveNetworkTheOtherNetworksGiveTheDnsServers() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("10.0.1.53"));
        // A second network with handle 7 is added as connected Wi-Fi; only it gets link
        // properties.
        Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setLinkProperties(wifi, link);
        // The active network has no link properties here, so the DNS server comes from the Wi-Fi
        // network.
        assertArrayEquals(new String[] {"10.0.1.53"}, NetUtil.getDnsServers());
    }

    @Test
    public void networkMonitorFollowsTheDefaultNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        PspNetworkMonitor monitor = PspNetworkMonitor.getInstance();
        // start registers network callbacks with ConnectivityManager, which the shadow exposes
        // below.
        monitor.start();
        assertTrue(monitor.isRegistered());
        Network network = cm.getActiveNetwork();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            // Each registered callback is told the active network is available, standing in for
            // the system.
            callback.onAvailable(network);
        }
        assertEquals(network.getNetworkHandle(), PspNetworkMonitor.getCurrentNetworkHandle());
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(network);
        }
        // After the network is lost the current handle is -1.
        assertEquals(-1, PspNetworkMonitor.getCurrentNetworkHandle());
        monitor.stop();
        // stop unregisters every callback that start registered.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
