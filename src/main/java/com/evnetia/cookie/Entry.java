package com.evnetia.cookie;

import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import okhttp3.Cookie;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.talrania.android.utils.logging.Log2;
import com.evnetia.android.cmis.client.CmisClientApp;
import com.evnetia.android.cmis.client.sync.CookieStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Name/value pair that can be passed in a Parcel. applyCookies uses name as the URL argument of
 * CookieManager.setCookie.
 */
public class Entry implements Parcelable {

	/**
	 * Cookie exclude list
	 */
	public static final List<String> EXCLUDED_COOKIE_NAMES = Arrays.asList("TEAM", "_idp_authn_lc_key"); //$NON-NLS-1$

    /**
     * wrapped origin string
     */
    private String name;

    /**
     * wrapped cookie string
     */
    private String value;

    /**
     * Parcelable Creator
     */
    public static final Parcelable.Creator<Entry> CREATOR = new Parcelable.Creator<Entry>() {
        public Entry createFromParcel(Parcel in) {
            return new Entry(in);
        }

        public Entry[] newArray(int size) {
            return new Entry[size];
        }
    };

    /**
     * internal constructor
     *
     * @param in the parcel
     */
    protected Entry(Parcel in) {
        // Read order must match writeToParcel: name first, then value.
        name = in.readString();
        value = in.readString();
    }

    /**
     * public constructor
     *
     * @param name
     * @param value
     */
    public Entry(String name, String value) {
        super();
        this.name = name;
        this.value = value;
    }

    /**
     * load Cookie-Strings from {@link CookieStore}
     *
     * @param context android Context
     * @param matcher names of the cookies to skip
     * @return the entries, or null if no cookies could be read
     */
    public static List<Entry> loadCookies(Context context, List<String> matcher) {
        // The store is closed in the finally block if it is connected, even when reading throws.
        CookieStore cs = CookieStore.getInstance(context);
        List<Entry> entries = null;
        if (cs != null) {
            try {
                List<Cookie> all = cs.getAllCookies();
                if (all != null) {
                    // A null result means no cookies could be read. An empty list means every
                    // cookie was skipped.
                    entries = new ArrayList<Entry>();
                    for (Cookie cookie : all) {
                        // Cookies whose name() is in matcher are left out. A null matcher keeps
                        // all of them.
                        if (matcher != null && matcher.contains(cookie.name())) {
                            continue;
                        }
                        entries.add(new Entry(cookie.domain(), cookie.toString()));
                    }
                }
            } finally {
                if (cs.isConnected()) {
                    cs.close();
                }
            }
        }
        return entries;
    }

    /**
     * apply Cookie-Strings to {@link android.webkit.CookieManager} and sync them
     *
     * @param manager CookieManager
     * @param entries cookie values
     */
    public static void applyCookies(CookieManager manager, List<Entry> entries) {
        // Does nothing for a null manager or a null or empty list, not even a sync.
        if (manager != null && entries != null && entries.size() > 0) {
            for (Entry e : entries) {
                try {
                    // public void setCookie (String.url, String value)
                    manager.setCookie(e.getName(), e.getValue());
                } catch (Exception ex) {
                    // a cookie that cannot be set is skipped
                }
            }
            // CookieSyncManager handles syncing before API 21. From 21 on, CookieManager.flush is
            // used instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CookieSyncManager.getInstance().sync();
            } else {
                manager.flush();
            }
        }
    }

    /**
     * @return name component
     */
    public String getName() {
        return name;
    }

    /**
     * @return value component
     */
    public String getValue() {
        return value;
    }

    /**
     * returns the {@link CmisClientApp} instance
     *
     * @return client
     */
    protected CmisClientApp getClient() {
        return CmisClientApp.getInstance();
    }

    /**
     * @see android.os.Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * @see java.lang.Object
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (obj instanceof Entry) {
            Entry other = (Entry) obj;
			// Compares name and value, the same two fields hashCode uses, so equal entries hash
			// alike.
			return Objects.equal(name, other.name) && Objects.equal(value, other.value);
		} else {
			return false;
		}
	}

	/**
	 * @see java.lang.Object
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(new Object[]{name, value});
	}

	/**
	 * @see java.lang.Object
	 */
	@Override
	public String toString() {
		// The cookie is printed only when Log2.initConfig returns true. Otherwise a fixed text
		// keeps cookie values out of logs.
		return Log2.initConfig(getClient()) ? MoreObjects.toStringHelper(this).add(name, value).toString()//
				: "WrappedCookieValue must not be logged in non-debug build."; //$NON-NLS-1$
	}

    /**
     * @see android.os.Parcelable
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor.
        dest.writeString(name);
        dest.writeString(value);
    }
}
