/*
 * Stand-in for com.common.cache.CacheManager: the app's one cache manager, fetched with
 * getInstance and let go with release when a list page is destroyed; the next getInstance makes
 * a new one. The app keeps nothing in it.
 */
package com.common.cache;

import android.content.Context;

public final class CacheManager {

    private static CacheManager instance;

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public void release() {
        synchronized (CacheManager.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
