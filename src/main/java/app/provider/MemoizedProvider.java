/*
 * Wraps a Provider so its get result is computed once and then returned on every call. It uses
 * double-checked locking: a volatile fast-path read, then a synchronized recheck, one delegate
 * call and a consistency check.
 */
package app.provider;

import javax.inject.Provider;
import dagger.internal.Preconditions;

public final class MemoizedProvider implements Provider {
    /**
     * Private sentinel that no delegate can return, so even a null result counts as cached.
     */
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider delegate;
    private volatile Object instance = UNINITIALIZED;

    private MemoizedProvider(Provider provider) {
        this.delegate = provider;
    }

    public static Provider of(Provider provider) {
        Preconditions.checkNotNull(provider);
        // Returns an existing MemoizedProvider unchanged, so wrapping twice adds no second cache
        // layer.
        return provider instanceof MemoizedProvider ? provider : new MemoizedProvider(provider);
    }

    public static Object checkResult(Object oldInstance, Object newInstance) {
        // A set oldInstance means a recursive get stored a value during the delegate call. The new
        // result must then be the same object.
        if (oldInstance != UNINITIALIZED && oldInstance != newInstance) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning different results: " + oldInstance + " & " + newInstance + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }

    @Override // javax.inject.Provider
    public Object get() {
        Object result = this.instance;
        Object uninitialized = UNINITIALIZED;
        if (result == uninitialized) {
            synchronized (this) {
                Object current = this.instance;
                if (current == uninitialized) {
                    current = this.delegate.get();
                    // this.instance is read again rather than using current. The lock is
                    // reentrant, so a recursive get on this thread may already have stored a
                    // value.
                    this.instance = checkResult(this.instance, current);
                    // Once a value is stored, get never calls the delegate again, so the reference
                    // is dropped.
                    this.delegate = null;
                }
                return current;
            }
        }
        return result;
    }
}
