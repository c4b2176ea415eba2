package com.talrania.android.utils;

import android.content.res.Configuration;

import java.util.Locale;

/**
 * Makes the process default locale (used by formats and string case rules) the one the
 * application's resources are configured for.
 */
public class LocaleProvider {

    public static void init() {
        BaseApplication app = BaseApplication.getInstance();
        if (app != null) {
            Configuration config = app.getResources().getConfiguration();
            if (!config.getLocales().isEmpty()) {
                Locale.setDefault(config.getLocales().get(0));
            }
        }
    }
}
