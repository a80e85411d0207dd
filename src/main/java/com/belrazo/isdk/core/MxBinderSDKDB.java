package com.belrazo.isdk.core;

/**
 * Host key-chain in which the core keeps the passwords of its local databases.
 */
public interface MxBinderSDKDB {
    String GetDBPassFromKeyChain(String key);

    boolean RemoveDBPassFromKeyChain(String key);

    boolean SetDBPassToKeyChain(String key, String password);
}
