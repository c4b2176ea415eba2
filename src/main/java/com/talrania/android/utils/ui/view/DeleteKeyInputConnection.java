package com.talrania.android.utils.ui.view;

import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.TextView;

/**
 * Soft keyboards delete through the input connection and send no DEL key event, so a key
 * listener never sees backspace in an empty field. This connection turns a deletion in an empty
 * field into a DEL key press.
 */
class DeleteKeyInputConnection extends InputConnectionWrapper {

	private final TextView view;

	DeleteKeyInputConnection(InputConnection target, TextView view) {
		super(target, true);
		this.view = view;
	}

	@Override
	public boolean deleteSurroundingText(int beforeLength, int afterLength) {
		if (beforeLength == 1 && afterLength == 0 && view.length() == 0) {
			return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
					&& sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		}
		return super.deleteSurroundingText(beforeLength, afterLength);
	}
}
