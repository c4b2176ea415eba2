/*
 * Extends ScreenBase with a refresh hook, a loading-state notification and the screen's Handler.
 */
package com.evnetia.android.cmis.client;

import android.os.Handler;

import com.talrania.android.utils.ui.base.ScreenBase;

public interface UiCallback extends ScreenBase {
    void onRefresh();

    void onLoadingChanged(boolean isLoading);

    Handler getHandler();
}
