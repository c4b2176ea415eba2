package com.evnetia.android.cmis.client.dialogs;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Clicks the referenced button, if it is enabled, when the editor's done action
 * or the enter key is triggered.
 */
public class BackButtonEnterListener implements TextView.OnEditorActionListener {
	/**
	 * Weak, so this listener does not keep the button alive after its dialog is gone.
	 */
	WeakReference<Button> buttonRef;

	public BackButtonEnterListener(Button button) {
		this.buttonRef = new WeakReference<Button>(button);
	}

	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (buttonRef != null) {
			Button button = buttonRef.get();
			if (button != null && button.isEnabled()) {
				// Only the ACTION_DOWN of Enter counts, so one key press clicks once rather than
				// on both down and up.
				if ((actionId == EditorInfo.IME_ACTION_DONE) || ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					return button.performClick();
				}
			}
		}
		return false;
	}
}
