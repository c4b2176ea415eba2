package com.talrania.android.utils.http;

import java.lang.reflect.Field;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host fix (Robolectric shadow, not app code): on a device OkHttp's AndroidPlatform reads the trust manager of a
 * socket factory from its {@code sslParameters.x509TrustManager}, looking through a wrapper's {@code delegate}
 * field (as for ConfigurableSocketFactory). On the JVM OkHttp picks its ConscryptPlatform instead, which finds no
 * trust manager behind a wrapper, so {@code OkHttpClient.Builder.sslSocketFactory(factory)} throws. This shadow gives
 * ConscryptPlatform the device's lookup. Registered in src/test/resources/robolectric.properties.
 */
@Implements(className = "okhttp3.internal.platform.ConscryptPlatform", isInAndroidSdk = false)
public class ShadowConscryptPlatform {

    @Implementation
    public X509TrustManager trustManager(SSLSocketFactory sslSocketFactory) {
        Object parameters = read(sslSocketFactory, "sslParameters");
        Object trustManager = read(parameters, "x509TrustManager");
        return trustManager instanceof X509TrustManager ? (X509TrustManager) trustManager : null;
    }

    /** The named field of the object, else of its delegate (as OkHttp's Platform.readFieldOrNull reads it). */
    private static Object read(Object instance, String name) {
        for (Class<?> c = instance == null ? Object.class : instance.getClass(); c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(instance);
            } catch (NoSuchFieldException ignored) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        return instance == null || name.equals("delegate") ? null : read(read(instance, "delegate"), name);
    }
}
