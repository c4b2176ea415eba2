/*
 * Provides a shared user-agent object that adds a cert flag to the motoky_hidelogin query
 * parameter of URLs, but only on API level 20. getInstance3 creates the instance on its first call
 * and returns that same instance afterwards.
 */
package com.evnetia.cookie;

import android.os.Build;

import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.useragent.UserAgent;

public class CacheProvider extends UserAgent implements ServiceListener {
    private final static Log2 logger = Log2.getLogger(CacheProvider.class);

    private static CacheProvider instance3 = null;

    public static CacheProvider getInstance3() {
        if (instance3 == null) {
            instance3 = new CacheProvider();
        }
        return instance3;
    }


    public String rewriteUrl(String url) {
        if (url != null) {
            // on API level 20 the login is requested with a certificate
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
                StringBuilder sb = new StringBuilder(url.length() + 50);
                int motoky = url.indexOf("motoky_hidelogin"); //$NON-NLS-1$
                if (motoky >= 0) {
                    int separator = url.indexOf("&", motoky);
                    String motoky_hidelogin = url
                            .substring(motoky, separator >= 0 ? separator : url.length());
                    // An already flagged value passes unchanged. cert must follow = or a comma and
                    // must either end the value or come before another comma, so
                    // motoky_hidelogin=a,cert matches.
                    if (motoky_hidelogin.matches(".*[=,]cert(,.*)?")) { //$NON-NLS-1$
                        sb.append(url);
                    } else if (separator >= 0) {
                        // Example: a?motoky_hidelogin=x&b=1 becomes a?motoky_hidelogin=x,cert&b=1.
                        sb.append(url.subSequence(0, separator)).append(",cert") //$NON-NLS-1$
                                .append(url.subSequence(separator, url.length()));
                    } else {
                        sb.append(url).append(",cert"); //$NON-NLS-1$
                    }
                } else if (url.contains("?")) { //$NON-NLS-1$
                    sb.append(url).append("&motoky_hidelogin=cert"); //$NON-NLS-1$
                } else {
                    sb.append(url).append("?motoky_hidelogin=cert"); //$NON-NLS-1$
                }
                url = sb.toString();
            }
        }
        return url;
    }

}
