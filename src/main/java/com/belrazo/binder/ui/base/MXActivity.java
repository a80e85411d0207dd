/*
 * Base for SDK activities. The static block sets up the internal SDK, attachBaseContext applies
 * the locale and wraps the context in MXContextWrapper, and onCreate either finishes at once when
 * the application is not initialized or applies feature flags, orientation and bar colors and
 * registers the back-stack listener and update receiver that onDestroy removes. The mIsPaused flag
 * is true from onPause until the next onResume, and it decides whether showDialog and pop act at
 * once or wait for onResume. Fragments arrive through push, which adds them to a container on the
 * back stack, and attachConfiguration lets the fragment in R.id.layout_stack shape the action bar
 * and bottom bar.
 */
package com.belrazo.binder.ui.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.app.ForceUpgradingDialog;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.branding.utils.ColorUtils;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.flaggr.Flaggr;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;
import com.belrazo.util.Log;
import com.radaee.pdf.Global;

import java.util.Iterator;
import java.util.HashMap;

/**
 * Base activity for the SDK screens. It keeps a fragment stack in R.id.layout_stack, holds dialogs
 * requested while paused until onResume, and defers a requested pop the same way; it shows the
 * forced upgrade when the SDK's update check finds the client too old. Subclasses can override
 * isAutoRotate and isNeedSetStatusBarColor.
 */
public abstract class MXActivity extends AppCompatActivity
        implements MvpView, AlertDialogFragment.OnClickListener {
    private static final String TAG = MXActivity.class.getSimpleName();

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TITLE_RES_ID = "titleResId";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_FINISH_ACTIVITY = "finishActivity";
    public static final String EXTRA_RAW_DATA = "data";
    public static final String EXTRA_HIDE_NEGIATIVE = "negativeHidden";
    public static final int ALERT_DLG_ID = 100;
    /**
     * Framework dialog ids count up from this base: ALERT_ACTION_DLG_ID is 101 and INPUT_DLG_ID is
     * 102, while ALERT_DLG_ID equals the base itself, 100.
     */
    public static final int FRAMEWORK_DLG_BASE = 100;
    public static final int ALERT_ACTION_DLG_ID = FRAMEWORK_DLG_BASE + 1;
    public static final int INPUT_DLG_ID = FRAMEWORK_DLG_BASE + 2;

    /**
     * True from onPause until the start of the next onResume. While it is set, showDialog queues
     * and pop only raises mIsPop, because a commit or popBackStack can fail once the state has
     * been saved.
     */
    protected boolean mIsPaused;
    /**
     * At most one pending pop is kept: two pop() calls while paused still yield a single
     * popBackStack in onResume.
     */
    protected boolean mIsPop;
    /**
     * Dialogs requested while paused, keyed by fragment tag. A second request with the same tag
     * replaces the first, and onResume shows them in HashMap order, not in request order.
     */
    private HashMap<String, DialogFragment> pendingDialogs = new HashMap<>();

    protected View mRootView;
    protected ViewStub mViewStub;  //Container of Bottom Bar

    protected ActionBarView mActionBar;
    protected final PermissionHelper<MXActivity> mPermissionHelper =
            PermissionHelper.newInstance(this);

    /**
     * Turns each back stack change of the support fragment manager into a call to the
     * onSystemBackStackChanged hook. It is added in onCreate and removed in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    onSystemBackStackChanged();
                }
            };

    /**
     * On the SDK's update check, a client too old for the server shows the forced upgrade, once.
     */
    private final BroadcastReceiver checkUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tag lookup keeps repeated broadcasts from stacking a second upgrade dialog.
            // While paused, showDialog stores the dialog under the same tag, so a repeat replaces
            // the queued one.
            if (ApplicationDelegate.getInstance().isForceUpgrading()
                    && findFragmentByTag("force_upgrading_dlg") == null) {
                showDialog(ForceUpgradingDialog.newInstance(ForceUpgradingDialog.FORCE_UPGRADE_TYPE, null),
                        "force_upgrading_dlg");
            }
        }
    };

    public static final int RUNNING = 1000;
    public static final int PAUSED = 1001;
    public static final int DESTROYED = 1002;

    static {
        // Runs once, when the class is first loaded, so the internal SDK is set up before any
        // subclass instance is constructed.
        ApplicationDelegate.getInstance().initInternalSDK();
    }

    protected void attachConfiguration() {
        // findFragmentById gives the fragment most recently added to the container, the top pushed
        // one. With an empty container it is null, the action bar is hidden and the bottom bar is
        // left alone.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_stack);

        configureActionBar(fragment);
        configureBottomBar(fragment);
    }

    private void configureBottomBar(Fragment fragment) {
        // Only a SimpleBottomBarConfigurationFactory affects the bottom bar. It receives
        // isRootView so its bar can differ at the bottom of the stack, and a null result leaves
        // mViewStub as it was.
        if (fragment instanceof SimpleBottomBarConfigurationFactory) {
            SimpleBottomBarConfiguration bottomBarConfiguration =
                    ((SimpleBottomBarConfigurationFactory) fragment).getBottomBarConfiguration(isRootView());
            if (bottomBarConfiguration != null) {
                bottomBarConfiguration.configure(mViewStub);
            }
        }
    }

    private void configureActionBar(Fragment fragment) {
        // Any fragment that is a View.OnClickListener receives action bar clicks, whether or not
        // it configures the bar.
        if (mActionBar != null && fragment instanceof View.OnClickListener) {
            mActionBar.setOnClickListener((View.OnClickListener) fragment);
        }
        if (fragment instanceof SimpleBarConfigurationFactory) {
            SimpleBarConfiguration barConfiguration =
                    ((SimpleBarConfigurationFactory) fragment).getBarConfiguration(isRootView());

            // A factory returning null leaves the bar's configuration and visibility unchanged;
            // only fragments that are not factories hide it.
            if (barConfiguration != null && mActionBar != null) {
                mActionBar.setActionBarConfiguration(barConfiguration);
                mActionBar.setVisibility(View.VISIBLE);
            }
        } else if (mActionBar != null) {
            mActionBar.setVisibility(View.GONE);
        }
    }

    public interface IBackPressedListener {
        boolean onBack();
    }

    public interface IMenuPressedListener {
        boolean onMenu();
    }

    public interface IBackStackChangedListener {
        void onBackStackChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the application isn't initialized, just finish current activity
        if (!ApplicationDelegate.isInitialized() && !isFinishing()) {
            finish();
            // Returning here skips all setup below, including the listener and receiver
            // registrations.
            return;
        }

        if (Flaggr.getInstance().isEnabled(R.bool.enable_native_pdf)) {
            Global.Init(this);
        }
        // With screenshots turned off by the flag, FLAG_SECURE keeps the window out of screenshots
        // and screen recordings.
        if (!Flaggr.getInstance().isEnabled(R.bool.enable_screenshot)) {
            getWindow()
                    .setFlags(
                            WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        // LocalBroadcastManager delivers only broadcasts sent inside this app process, so only the
        // SDK's own update check reaches checkUpdateReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(checkUpdateReceiver,
                new IntentFilter(ApplicationDelegate.ACTION_CHECK_UPDATE));

        // lock phones to portrait unless the activity allows auto rotation
        if (AndroidUtils.isPhone(this) && !isAutoRotate())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // setStatusBarColor exists from API 21, and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // window paint that color. The branding color goes to ColorUtils.darker with a factor of
        // 0.15.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && isNeedSetStatusBarColor()) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(
                    ColorUtils.darker(OrgBranding.getInstance().getBrandingColor(), 0.15f));
        }
        // From API 29, dark mode gives a black navigation bar, whatever isNeedSetStatusBarColor
        // returns.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(this)) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    /**
     * Subclasses return true to keep phones out of the portrait lock. onCreate locks only phones,
     * so tablets rotate either way.
     */
    protected boolean isAutoRotate() {
        return false;
    }

    // some activities needn't setup status bar color
    protected boolean isNeedSetStatusBarColor() {
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale is applied first and the result is then wrapped, so MXContextWrapper's
        // resources and inflater work on the localized context.
        Context context = LocaleManager.setLocale(newBase);
        super.attachBaseContext(MXContextWrapper.wrap(context, this));
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, so dialogs requested from here on are shown directly
        // rather than queued.
        mIsPaused = false;
        super.onResume();

        // To check whether pending dialog has to be shown
        Iterator iter = pendingDialogs.keySet().iterator();
        // The map is cleared only after the loop, because removing keys during this iteration
        // would break the iterator.
        while (iter.hasNext()) {
            String tag = (String) iter.next();
            DialogFragment dialog = pendingDialogs.get(tag);
            dialog.show(getSupportFragmentManager(), tag);
        }
        pendingDialogs.clear();
        // A pop requested while the activity was in background is done now.
        if (mIsPop) {
            mIsPop = false;
            getSupportFragmentManager().popBackStack();
        }
        // Each resume marks this activity as the top one.
        ApplicationDelegate.setTopActivity(this);
    }

    @Override
    protected void onPause() {
        mIsPaused = true;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidUtils.unbindDrawables(mRootView);
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(checkUpdateReceiver);
        // Compared by identity, so destroying an older activity leaves a newer top activity that
        // resumed after it in place.
        if (ApplicationDelegate.getTopActivity() == this)
            ApplicationDelegate.setTopActivity(null);

        MXProgressHUD.destory(this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after super, so mPermissionHelper sees every permission result that reaches
        // this activity.
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClickPositive(AlertDialogFragment dialog) {
        // Only the dialog tagged permission_rationale_dialog goes to the permission helper; other
        // positive clicks do nothing unless a subclass overrides this.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            mPermissionHelper.onPositiveButtonClicked();
        }
    }

    @Override
    public void onClickNeutral(AlertDialogFragment dialog) {}

    @Override
    public void onClickNegative(AlertDialogFragment dialog) {}

    public void showDialog(DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mIsPaused={}", tag, mIsPaused);
        if (mIsPaused) {
            pendingDialogs.put(tag, dialog);
        } else {
            dialog.show(super.getSupportFragmentManager(), tag);
        }
    }

    /**
     * Empty hook called on every back stack change; subclasses override it.
     */
    protected void onSystemBackStackChanged() {}

    public boolean isTopView(Class<? extends Fragment> clazz) {
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        boolean result = false;
        // isInstance also accepts subclasses of clazz, and an empty container gives false.
        if (fragment != null && clazz.isInstance(fragment)) {
            result = true;
        }
        return result;
    }

    public boolean isRootView() {
        // Every push adds one back stack entry. With 0 or 1 entries (nothing pushed, or only the
        // first fragment) this is true; with 2 it is false.
        return getSupportFragmentManager().getBackStackEntryCount() <= 1;
    }

    /**
     * Pops the top fragment. If the activity is paused, the pop is deferred until it resumes.
     */
    public void pop() {
        if (!mIsPaused) {
            mIsPop = false;
            // popBackStack is queued and runs asynchronously, so the top fragment is still present
            // right after this call.
            getSupportFragmentManager().popBackStack();
        } else {
            // Activity is in background, flag to indicate it'll pop when resumed.
            mIsPop = true;
        }
    }

    public void push(Class<? extends Fragment> clazz) {
        push(clazz, null);
    }

    public void push(Class<? extends Fragment> clazz, int stackID) {
        push(clazz, null, stackID);
    }

    public void push(Class<? extends Fragment> clazz, Bundle b) {
        // Fragment.instantiate builds the class by reflection with b as its arguments, so clazz
        // needs a public no-argument constructor.
        Fragment fragment = Fragment.instantiate(this, clazz.getName(), b);
        push(fragment);
    }

    public void push(Class<? extends Fragment> clazz, Bundle b, int stackID) {
        Fragment fragment = Fragment.instantiate(this, clazz.getName(), b);
        push(fragment, stackID);
    }

    public void push(Fragment fragment) {
        // The null matches only the String overload, so this reaches R.id.layout_stack with no
        // tag, not the container-id overload.
        push(fragment, null);
    }

    public void push(Fragment fragment, int stackID) {
        addFragment(fragment, null, stackID);
    }

    public void push(Fragment fragment, String tag) {
        addFragment(fragment, tag, R.id.layout_stack);
    }

    private void addFragment(Fragment fragment, String tag, int id) {
        // A null fragment is ignored and no transaction is committed.
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is added, not swapped in, so the fragments underneath stay added. The back
        // stack entry is named after the tag, which may be null.
        ft.add(id, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(tag);
        // commit is asynchronous, so findFragmentById does not see the new fragment right after
        // push returns.
        ft.commit();
    }

    public void push(Fragment fragment, int enterAnimID, int exitAnimID, String tag) {
        addFragment(fragment, enterAnimID, exitAnimID, tag, R.id.layout_stack);
    }

    private void addFragment(
            Fragment fragment, int enterAnimID, int exitAnimID, String tag, int id) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The order is enter, exit, popEnter, popExit. The new fragment animates with enterAnimID
        // when pushed and with exitAnimID when popped, and the fragment beneath gets no animation
        // either way.
        ft.setCustomAnimations(enterAnimID, 0, 0, exitAnimID);
        ft.add(id, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    protected Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    protected Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(MXActivity.this);
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }
}
