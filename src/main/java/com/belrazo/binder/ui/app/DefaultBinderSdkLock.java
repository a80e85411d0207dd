/*
 * Stores the core's database passwords by key in a private SharedPreferences file named by PREFS,
 * writing each change synchronously with commit.
 */
package com.belrazo.binder.ui.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrazo.isdk.core.MxBinderSDKDB;

/**
 * The key-chain of the core's database passwords, kept in the app's private preferences.
 */
public class DefaultBinderSdkLock implements MxBinderSDKDB {
    private static final String PREFS = "binder_sdk_lock";

    private final SharedPreferences prefs;

    public DefaultBinderSdkLock(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public String GetDBPassFromKeyChain(String key) {
        // A key with no stored password yields an empty string rather than null.
        return prefs.getString(key, "");
    }

    @Override
    public boolean RemoveDBPassFromKeyChain(String key) {
        // Returns whether the key existed before removal, not whether the write succeeded.
        boolean had = prefs.contains(key);
        prefs.edit().remove(key).commit();
        return had;
    }

    @Override
    public boolean SetDBPassToKeyChain(String key, String password) {
        return prefs.edit().putString(key, password).commit();
    }
}
