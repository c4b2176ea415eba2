package com.talrania.android.utils.ui.base;

import com.talrania.android.utils.ui.dialog.DialogBundle;

/**
 * A screen the application keeps track of (registerComponent): the application shows toasts and
 * dialogs on the most recently resumed one.
 */
public interface ScreenBase {

	/** shows a toast: the text wins over the string resource id */
	void showToast(String message, int id, int duration);

	void showDialog(DialogBundle bundle);

	void onDialogAdded(DialogBundle bundle);

	void onDialogRemoved(DialogBundle bundle);

	/** shows the dialogs that wait, such as the pending error messages */
	void refreshDialogs();

	boolean isInForeground();

	/** when the screen was last resumed, 0 while it is not in the foreground */
	long getActiveSince();

	/** whether the screen is kept when memory runs low: the one in the foreground is */
	default boolean isRetained() {
		return isInForeground();
	}
}
