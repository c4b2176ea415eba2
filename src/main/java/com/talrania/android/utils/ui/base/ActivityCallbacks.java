package com.talrania.android.utils.ui.base;

import com.talrania.android.utils.ui.dialog.DialogBundle;

/**
 * What a dialog host (activity or fragment) is told about the dialogs shown over it.
 */
public interface ActivityCallbacks {

	void showDialog(DialogBundle bundle);

	default void onDialogAdded(DialogBundle bundle) {
	}

	default void onDialogClosed(DialogBundle bundle) {
	}
}
