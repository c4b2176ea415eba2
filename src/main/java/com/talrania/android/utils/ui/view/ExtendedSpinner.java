/*
 * Wraps both setSelection overloads. A position the filter rejects is dropped before the framework
 * sees it, and choosing the position that is already selected is reported to the filter right
 * after the super call. The filter is also installed as the ordinary item-selected listener, so
 * new positions reach it through the framework.
 */
package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner whose selection filter hears every selection, also one of the position already
 * selected (a plain Spinner stays silent then), and decides which positions may be selected.
 */
public class ExtendedSpinner extends Spinner {

	private SelectionFilter everyItemListener;

	public ExtendedSpinner(Context context) {
		super(context);
	}

	public ExtendedSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnEveryItemSelectedListener(SelectionFilter listener) {
		this.everyItemListener = listener;
		setOnItemSelectedListener(listener);
	}

	@Override
	public void setSelection(int position) {
		if (isSelectable(position)) {
			// Read before super.setSelection changes the selection, so it tells whether this
			// position was already selected.
			boolean reselected = position == getSelectedItemPosition();
			super.setSelection(position);
			notifyReselected(reselected, position);
		}
	}

	@Override
	public void setSelection(int position, boolean animate) {
		if (isSelectable(position)) {
			boolean reselected = position == getSelectedItemPosition();
			super.setSelection(position, animate);
			notifyReselected(reselected, position);
		}
	}

	private boolean isSelectable(int position) {
		return everyItemListener == null || everyItemListener.isSelectable(position);
	}

	private void notifyReselected(boolean reselected, int position) {
		// Reports only while the filter is still the installed listener; once
		// setOnItemSelectedListener has replaced it, reselections go unreported.
		if (reselected && everyItemListener != null && getOnItemSelectedListener() == everyItemListener) {
			everyItemListener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
		}
	}
}
