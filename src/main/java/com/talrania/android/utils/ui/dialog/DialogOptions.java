package com.talrania.android.utils.ui.dialog;

/**
 * Texts and buttons of a dialog with up to three buttons, as the caller supplies them. A button
 * whose text id is 0 is not shown; each click is handed back here.
 */
public interface DialogOptions
{
    String getSubtitle();

    int getTitleResId();

    String getMessage();

    int getIconResId();

    boolean isPositiveVisible();

    int getPositiveResId();

    void onPositiveClick();

    default boolean isPositiveDismissing()
    {
        return true;
    }

    default int getNegativeResId()
    {
        return 0;
    }

    default void onNegativeClick()
    {
    }

    boolean isCancelable();

    int getNeutralResId();

    void onNeutralClick();
}
