package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Pull to refresh around the entry list. While a row holds the touch (the list adapter hands over
 * its current row holder, e.g. one swiped open), the pull gesture is not started, so the row's
 * own gesture is not taken for a refresh.
 */
public class ExtendedSwipeRefreshLayout extends SwipeRefreshLayout {

	private Object currentViewHolder;

	public ExtendedSwipeRefreshLayout(Context context) {
		super(context);
	}

	public ExtendedSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentViewHolderReference(Object holder) {
		this.currentViewHolder = holder;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return currentViewHolder == null && super.onInterceptTouchEvent(ev);
	}
}
