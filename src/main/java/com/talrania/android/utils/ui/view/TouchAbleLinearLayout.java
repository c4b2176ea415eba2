package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose children get no touches while touch is disabled: the layout takes the
 * events itself and hands them to its own touch listener.
 */
public class TouchAbleLinearLayout extends LinearLayout {

	private boolean touchEnabled = true;

	public TouchAbleLinearLayout(Context context) {
		super(context);
	}

	public TouchAbleLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isTouchEnabled() {
		return touchEnabled;
	}

	public void setTouchEnabled(boolean touchEnabled) {
		this.touchEnabled = touchEnabled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return !touchEnabled || super.onInterceptTouchEvent(ev);
	}
}
