/*
 * Forwards a view's touch events to a TouchGestureDetector and turns its flings and edge checks
 * into scroll changes on a Scrollable. The view is held only weakly, so once it is collected,
 * flings and scroll checks do nothing. Zoom is ignored.
 */
package com.evnetia.android.cmis.client.adapter;

import android.view.MotionEvent;
import android.view.View;

import com.talrania.android.utils.ui.view.Scrollable;
import com.talrania.android.utils.ui.view.TouchGestureDetector;

import java.lang.ref.WeakReference;

public class SwipeTouchListener implements View.OnTouchListener, TouchGestureDetector.OnGestureListener {

	private final TouchGestureDetector gestureDetector;
	/**
	 * A weak reference, so this listener does not keep the view alive.
	 */
	private final WeakReference<Scrollable> viewRef;
	private final boolean consumeTouch;

	/**
	 * Constructor.
	 * 
	 * @param viewIn holder for reading scroll status.
	 * @param consumeTouchIn <code>true</code> to never report the touch event as handled,
	 *        <code>false</code> to report what the gesture detector returns.
	 */
	public SwipeTouchListener(final Scrollable viewIn, final boolean consumeTouchIn) {

		viewRef = new WeakReference<Scrollable>(viewIn);
		gestureDetector = new TouchGestureDetector(viewIn.getScroller(), this);
		gestureDetector.setScroller(viewIn.getScroller(), 1000);
		consumeTouch = consumeTouchIn;
	}

	@Override
	public boolean onTouch(final View viewIn, final MotionEvent motionEventIn) {

		boolean result;

		// The detector sees every event; consumeTouch only changes the returned value.
		result = gestureDetector.onTouchEvent(motionEventIn);
		if (consumeTouch) {
			result = false;
		}
		return result;
	}

	@Override
	public void onZoom(final double factor, final float focusX, final float focusY) {

		// do nothing here. Scrolling only.
	}

	@Override
	public boolean onFlingStart(final float velocityX, final float velocityY) {

		return false;
	}

	@Override
	public void onFling(final float velocityX, final float velocityY) {

		final Scrollable view;

		if (viewRef != null) {
			view = viewRef.get();
			if (view != null) {
				// The faster axis wins: velocityX -800 with velocityY 200 sets the scroll offset
				// to -800, while a larger vertical speed sets the scroll velocity instead.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					view.setScrollOffset(velocityX);
				} else {
					view.setScrollVelocity(velocityY);
				}
			}
		}
	}

	@Override
	public boolean tryScrollLeft() {

		final Scrollable view;
		boolean result;

		result = false;
		if ((viewRef != null) && ((view = viewRef.get())) != null
				&& (view.isScrolling())) {
			// Reports true while the view is scrolling, and leaves scrolling enabled only when the
			// view cannot fling.
			view.setScrollEnabled(!view.canFling());
			result = true;
		}
		return result;
	}

	@Override
	public boolean tryScrollRight() {

		final Scrollable view;
		boolean result;

		result = false;
		if ((viewRef != null) && ((view = viewRef.get())) != null
				&& (view.isAtEnd())) {
			// Same as tryScrollLeft, but the check is whether the view is at its end.
			view.setScrollEnabled(!view.canFling());
			result = true;
		}
		return result;
	}


}
