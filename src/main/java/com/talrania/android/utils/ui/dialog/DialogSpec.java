/*
 * Contract for a serializable dialog description: title and message as text or resource ids,
 * theme, cancel behaviour and lifecycle callbacks.
 */
package com.talrania.android.utils.ui.dialog;

import java.io.Serializable;

public interface DialogSpec extends Serializable
{
    String getTitle();
    int getTitleRes();

    String getMessage();
    int getMessageRes();

    boolean isCancelable();

    int getTheme();
    void dismiss();
    boolean isShowing();
    int getRequestCode();
    void onShown();
    boolean isFinishOnCancel();
    int getCode();
    void onDestroy();
}
