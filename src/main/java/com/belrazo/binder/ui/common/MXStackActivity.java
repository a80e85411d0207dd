/*
 * Builds its layout in code: a hidden action bar, a stack container that takes all the remaining
 * height, and a view stub below it. On a fresh start it pushes the requested fragment as the first
 * entry and runs that push at once. When the back stack empties, the activity finishes. Registered
 * touch listeners get first refusal on every touch.
 */
package com.belrazo.binder.ui.common;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.widget.ActionBarView;
import com.belrazo.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts one SDK screen: the fragment class named by the extra primary_fragment_clazz, built with
 * the arguments of primary_fragment_args (and kept under primary_fragment_tag or its class
 * name), as the root of the fragment stack under an action bar.
 * force_fullscreen hides the status bar.
 */
public class MXStackActivity extends MXActivity {
    /** Sees the touches of the screen before its views do; true takes the touch. */
    public interface MxTouchListener {
        boolean onTouchEvent(MotionEvent event);
    }

    private final List<MxTouchListener> touchListeners = new ArrayList<>();

    public static final String KEY_FORCE_FULLSCREEN = "force_fullscreen";
    public static final String KEY_PRIMARY_FRAGMENT_CLAZZ = "primary_fragment_clazz";
    public static final String KEY_PRIMARY_FRAGMENT_ARGS = "primary_fragment_args";
    public static final String KEY_PRIMARY_FRAGMENT_TAG = "primary_fragment_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is built when the base onCreate has already finished the activity.
        if (isFinishing()) {
            return;
        }
        if (getIntent().getBooleanExtra(KEY_FORCE_FULLSCREEN, false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        mActionBar = new ActionBarView(this);
        mActionBar.setVisibility(View.GONE);
        root.addView(mActionBar);
        FrameLayout stack = new FrameLayout(this);
        stack.setId(R.id.layout_stack);
        // A height of 0 with weight 1 makes the stack fill the height that the action bar and the
        // stub leave over.
        root.addView(stack, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        mViewStub = new ViewStub(this);
        root.addView(mViewStub);
        mRootView = root;
        setContentView(root);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // stack itself, so pushing again would add a second copy of the root fragment.
        if (savedInstanceState == null) {
            String clazz = getIntent().getStringExtra(KEY_PRIMARY_FRAGMENT_CLAZZ);
            if (clazz == null) {
                finish();
                return;
            }
            Bundle args = getIntent().getBundleExtra(KEY_PRIMARY_FRAGMENT_ARGS);
            String tag = getIntent().getStringExtra(KEY_PRIMARY_FRAGMENT_TAG);
            push(Fragment.instantiate(this, clazz, args), tag != null ? tag : clazz);
            // Runs the push at once, so the fragment is in place before attachConfiguration.
            getSupportFragmentManager().executePendingTransactions();
        }
        attachConfiguration();
    }

    @Override
    protected void onSystemBackStackChanged() {
        // An empty back stack means the root screen was popped, so the activity closes; otherwise
        // the new top screen is configured.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            attachConfiguration();
        }
    }

    public void registerMxTouchListener(MxTouchListener listener) {
        touchListeners.add(listener);
    }

    public void unRegisterMxTouchListener(MxTouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Iterates over a copy, so a listener may unregister itself during dispatch. The first
        // listener to return true ends dispatch, and the views never see that touch.
        for (MxTouchListener listener : new ArrayList<>(touchListeners)) {
            if (listener.onTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
