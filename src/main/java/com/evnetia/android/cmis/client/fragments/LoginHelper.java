package com.evnetia.android.cmis.client.fragments;

import com.evnetia.android.cmis.client.AppSettings;
import com.evnetia.android.cmis.client.CmisClientApp;

/**
 * Login values that the login screens hand on with the credentials.
 */
public final class LoginHelper {

    private LoginHelper() {
    }

    /**
     * The client id sent with basic credentials: the stored MAC address replacement, else the
     * device MAC address. Null without a session.
     */
    public static String getClientId(CmisClientApp app) {
        final AppSettings session = app != null ? app.getSession() : null;
        return session != null ? session.getMacAddressOrReplacement(app, true) : null;
    }
}
