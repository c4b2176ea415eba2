// Stands in for Guava's com.google.common.cache.CacheLoader under the obfuscated names the code overrides:
// a(key) is load(key), called by the real Guava cache built in c_2.
package com.b.a.b;

public abstract class d_2<K, V> {

    /** load */
    public abstract V a(K key) throws Exception;
}
