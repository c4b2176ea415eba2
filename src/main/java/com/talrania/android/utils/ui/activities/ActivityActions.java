/*
 * Reports confirm and cancel labels and which controls are visible, and is told to confirm or
 * cancel a selection.
 */
package com.talrania.android.utils.ui.activities;

public interface ActivityActions {

	int getUploadLabel();

	int getCancelLabel();

	boolean hasConfirmAction();

	void confirmSelection();

	void cancelSelection();

	boolean isUploadVisible();

	boolean isCancelVisible();

	boolean isHomeVisible();

}
