package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The root layout of the main screen: it sees the soft keyboard come and go by the visible part
 * of the window shrinking by more than a quarter of the screen, and tells its listener.
 */
public class LinearLayoutDetectKeyboardChange extends LinearLayout {

	public interface KeyboardShownListener {
		/** visible: whether the keyboard now covers part of the window */
		void setContentVisible(boolean visible);
	}

	private KeyboardShownListener keyboardShownListener;
	private boolean keyboardShown;

	public LinearLayoutDetectKeyboardChange(Context context) {
		super(context);
	}

	public LinearLayoutDetectKeyboardChange(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardShownListener(KeyboardShownListener listener) {
		this.keyboardShownListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Rect visible = new Rect();
		getWindowVisibleDisplayFrame(visible);
		int screenHeight = getRootView().getHeight();
		boolean shown = screenHeight > 0 && screenHeight - visible.height() > screenHeight / 4;
		if (shown != keyboardShown) {
			keyboardShown = shown;
			if (keyboardShownListener != null) {
				keyboardShownListener.setContentVisible(shown);
			}
		}
	}
}
