package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * The entry list. While a row holds the touch (the list adapter hands over its current row
 * holder), the list does not take the gesture over for scrolling, so it reaches the row.
 */
public class ExtendedListView extends ListView {

	private Object currentViewHolder;

	public ExtendedListView(Context context) {
		super(context);
	}

	public ExtendedListView(Context context, AttributeSet attrs) {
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
