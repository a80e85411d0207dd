/*
 * Robolectric tests of the SDK's startup and user link as the page triggers them. setUp clears the
 * delegate, resets the server and adds one user, and each test starts the page itself after
 * preparing what startup should find. The first test checks that a crash log left in the app data
 * folder reaches the server. The second checks that an org's branding tags reach a screen and the
 * branding strings once the user is linked.
 */
package com.prisavik.ucaplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.utils.ColorUtils;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.common.Navigator;
import com.belrazo.binder.ui.files.FilesFragment;
import com.belrazo.binder.ui.util.UIDevice;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.coreserver.CoreServer;
import com.belrazo.coreserver.Server;
import com.belrazo.sdk.R;
import com.prisavik.ucang.Page;
import com.prisavik.ucang.RecordingWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/**
 * The collaboration SDK as the shell sets it up (wrapper, ucaPlugin.Init, ChatClient.initialize)
 * and the page links a user: crash logs left by an earlier run, the org's branding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BelrazoSetupTest {
    private Server server;
    private Application app;
    private String ann;

    @Before
    public void setUp() {
        ApplicationDelegate.getInstance().cleanup(true);
        CoreServer.reset();
        server = CoreServer.server();
        ann = server.addUser("ann@example.org", "pw-ann", "Ann", "Lee");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        ApplicationDelegate.getInstance().cleanup(true);
    }

    @Test
    public void aCrashLogIsUploadedOverWifiUnderTheAppsVersion() throws Exception {
        // The version name set here appears in the expected report name prefix
        // android.xeshare.3.1.4.crash.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.1.4";
        // Wi-Fi is set as a connected network before the page starts, matching the test's
        // condition for the upload.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ApplicationDelegate.getInstance().createAppDataFolder(app);
        // The crash file is written before Page.start, so it already exists when startup runs; its
        // text "boom" must come back as the report text.
        Files.write(new File(ApplicationDelegate.getInstance().getAppDataFolder(), "lastcrash.exception").toPath(), "boom".getBytes());

        Page.start();
        // The upload completes asynchronously, so this polls for up to 5 s, sleeping 20 ms and
        // idling each round. If no report arrives, get(0) below fails with an index error rather
        // than an assertion.
        for (long end = System.currentTimeMillis() + 5000; server.crashReports().isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Page.idle();
        }
        JSONObject report = server.crashReports().get(0);
        assertTrue(report.getString("name"), report.getString("name").startsWith("android.xeshare.3.1.4.crash."));
        assertEquals("boom", report.getString("text"));
    }

    @Test
    public void theOrgsBrandingReachesTheScreensOnceTheUserIsLinked() throws Exception {
        String org = server.addOrg("Acme");
        server.joinOrg(ann, org);
        // W_Binder maps the language "en" to "Case", so "New {{Binder}}" becomes "New Case". The
        // colour #FF336699 is expected as the action bar colour, and ColorUtils.darker of it by
        // 0.15 as the status bar colour.
        server.store.get(org).set("tags", new JSONObject().put("W_Binder", "{\"en\":\"Case\"}")
                .put("B_Branding_Color", "#FF336699").put("B_Mobile_Customize_NavBar", "1"));
        String binderId = server.addBinder("Plans", ann);
        Page page = Page.start();
        page.call("ucaPlugin", "belrazoLink", "ann@example.org", "pw-ann");
        assertTrue(page.sent().contains("ANDROID_PLUGIN.belrazoLinkResult(0, \"\")"));

        UserBinderVO vo = new UserBinderVO();
        vo.setObjectId(ann);
        vo.setItemId(binderId);
        Bundle args = new Bundle();
        args.putParcelable(UserBinderVO.KEY, Parcels.wrap(vo));
        // The files screen for the linked user's binder; its Intent is read from the application's
        // shadow and built into an MXStackActivity.
        UIDevice.showAdaptiveUI(app, Navigator.getActivity(8), FilesFragment.class, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        MXStackActivity screen = Robolectric.buildActivity(MXStackActivity.class, intent).setup().get();
        Page.idle();
        // The action bar is taken to be the parent view of the title text.
        View actionBar = (View) screen.findViewById(R.id.tv_title).getParent();
        assertEquals(0xFF336699, ((ColorDrawable) actionBar.getBackground()).getColor());
        assertEquals(ColorUtils.darker(0xFF336699, 0.15f), screen.getWindow().getStatusBarColor());
        assertEquals("New Case", OrgBranding.getInstance().getBrandingString("New {{Binder}}"));
    }
}
