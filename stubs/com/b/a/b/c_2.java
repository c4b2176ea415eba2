// Stands in for Guava's com.google.common.cache.CacheBuilder under the obfuscated names the code calls; real Guava
// builds the cache.
package com.b.a.b;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;

import java.util.concurrent.TimeUnit;

public final class c_2<K, V> {

    private final CacheBuilder<Object, Object> builder;

    private c_2(CacheBuilder<Object, Object> builder) {
        this.builder = builder;
    }

    /** CacheBuilder.newBuilder */
    public static c_2<Object, Object> a() {
        return new c_2<Object, Object>(CacheBuilder.newBuilder());
    }

    /** expireAfterWrite */
    public c_2<K, V> b(long duration, TimeUnit unit) {
        builder.expireAfterWrite(duration, unit);
        return this;
    }

    /** build(CacheLoader) */
    public <K1 extends K, V1 extends V> f<K1, V1> a(final d_2<? super K1, V1> loader) {
        return new f<K1, V1>(builder.build(new CacheLoader<K1, V1>() {
            @Override
            public V1 load(K1 key) throws Exception {
                return loader.a(key);
            }
        }));
    }
}
