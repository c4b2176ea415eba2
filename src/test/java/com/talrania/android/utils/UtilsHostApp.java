package com.talrania.android.utils;

import android.app.Activity;
import android.net.Uri;
import android.provider.DocumentsProvider;

import com.app.telemetry.Sender;
import com.talrania.android.utils.ui.base.Alertable;
import com.talrania.android.utils.useragent.ExpiryPolicy;

/**
 * The host application the utilities run in, for tests that run them without the app's own
 * application class: only what BaseApplication leaves to its subclass, with nothing behind it.
 */
public class UtilsHostApp extends BaseApplication {
    @Override public boolean isDebuggable() { return false; }
    @Override public ExpiryPolicy getSettings() { return null; }
    @Override protected Class<?> getDialogActivityClass() { return Activity.class; }
    @Override protected Class<?> getErrorActivityClass() { return Activity.class; }
    @Override public boolean processActivity(Activity activity, Uri uri) { return false; }
    @Override protected String formatMessage(Alertable message) { return String.valueOf(message); }
    @Override public Sender getHttpClient() { return null; }
    @Override public boolean isInForeground() { return false; }
    @Override public Class<? extends DocumentsProvider> getDocumentsProviderClass() { return null; }
}
