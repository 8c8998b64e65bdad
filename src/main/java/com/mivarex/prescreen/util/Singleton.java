package com.mivarex.prescreen.util;

/**
 * Lazily creates one instance of T on the first get(); thread-safe.
 */
public abstract class Singleton<T> {

    private T mInstance;

    protected abstract T create();

    public final T get() {
        // Locking on this object makes create() run once per Singleton; a null from create() is
        // retried on the next get().
        synchronized (this) {
            if (mInstance == null) {
                mInstance = create();
            }
            return mInstance;
        }
    }
}
