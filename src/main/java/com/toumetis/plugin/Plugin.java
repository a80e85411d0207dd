package com.toumetis.plugin;

import android.content.Context;
import android.content.res.Configuration;

import androidx.fragment.app.Fragment;

import viewplugins.PluginHost;

/**
 * A script plug-in of the shell. The shell creates each class named in its plug-in table with the
 * public no-arg constructor, calls {@link #Init} with itself as context and host, and adds the
 * object to each WebView as a JavaScript interface.
 */
public interface Plugin {

    /**
     * @param ctx the shell's Activity
     * @param host the shell, which evaluates the plug-in's answers in the page
     */
    void Init(Context ctx, PluginHost host);

    /**
     * @param id the page's id of the view to show
     * @return the fragment that the shell places where the page asked, or null
     */
    Fragment getView(String id);

    /** Activity lifecycle, forwarded by the shell. */
    interface LifecycleListener {
        void onStart();

        void onRestart();

        void onResume();

        void onPause();

        void onStop();

        void onDestroy();

        void onConfigurationChanged(Configuration newConfig);
    }

    /** Configuration changes of the shell's Activity. */
    interface ConfigurationListener {
        void onConfigurationChanged(Configuration newConfig);
    }

    /** Results of the permission requests whose request code is 800 or more. */
    interface PermissionsListener {
        void permissionsRequestResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** Marks a plug-in that follows the audio path and the headset. */
    interface AudioListener {
    }
}
