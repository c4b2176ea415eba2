// Stands in for Guava's com.google.common.cache.LoadingCache under the obfuscated names the code calls; the real
// Guava cache does the work.
package com.b.a.b;

import com.google.common.cache.LoadingCache;

import java.util.concurrent.ExecutionException;

public final class f<K, V> {

    private final LoadingCache<K, V> cache;

    f(LoadingCache<K, V> cache) {
        this.cache = cache;
    }

    /** get: loads the value on a miss */
    public V b(K key) throws ExecutionException {
        return cache.get(key);
    }
}
