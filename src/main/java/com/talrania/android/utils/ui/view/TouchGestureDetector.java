package com.talrania.android.utils.ui.view;

import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touches into the gestures a swipeable view reacts to: pinch (onZoom), fling (onFlingStart,
 * then onFling unless that took it), single tap (tryScrollLeft) and double tap (tryScrollRight).
 * The "scroller" is the activity whose context the detectors are made with.
 */
public class TouchGestureDetector {

	public interface OnGestureListener {
		void onZoom(double factor, float focusX, float focusY);

		/** true when the fling is taken here and onFling is not called */
		boolean onFlingStart(float velocityX, float velocityY);

		void onFling(float velocityX, float velocityY);

		/** single tap */
		boolean tryScrollLeft();

		/** double tap */
		boolean tryScrollRight();
	}

	private final OnGestureListener listener;
	private GestureDetector gestures;
	private ScaleGestureDetector scale;
	/** slowest fling taken, in pixels per second */
	private int minFlingVelocity;

	public TouchGestureDetector(FragmentActivity scroller, OnGestureListener listener) {
		this.listener = listener;
		setScroller(scroller, 0);
	}

	public void setScroller(FragmentActivity scroller, int minFlingVelocity) {
		this.minFlingVelocity = minFlingVelocity;
		gestures = new GestureDetector(scroller, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return listener.tryScrollLeft();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return listener.tryScrollRight();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) < TouchGestureDetector.this.minFlingVelocity) {
					return false;
				}
				if (!listener.onFlingStart(velocityX, velocityY)) {
					listener.onFling(velocityX, velocityY);
				}
				return true;
			}
		});
		scale = new ScaleGestureDetector(scroller, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				listener.onZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public boolean onTouchEvent(MotionEvent event) {
		boolean scaled = scale.onTouchEvent(event) && scale.isInProgress();
		return gestures.onTouchEvent(event) || scaled;
	}
}
