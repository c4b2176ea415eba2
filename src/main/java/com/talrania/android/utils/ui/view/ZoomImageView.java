/*
 * Keeps one Matrix that maps the bitmap into the view. reset builds the fitted scale, zoomBy and
 * drags post further scaling and translation onto it, and applyMatrix corrects the position before
 * each setImageMatrix. zoom is the factor relative to the fit and decides whether flings go to the
 * swipe listener.
 */
package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.talrania.android.utils.R;

/**
 * An image that is shown fitted into the view and can be zoomed (pinch, zoom controls) and moved.
 * Taps and, while the image is not zoomed in, horizontal flings go to the swipe listener: a single
 * tap is its onScrollStart, a double tap its onScrollEnd, a fling its setScrollOffset.
 */
public class ZoomImageView extends ImageView {

	/**
	 * Collects every scale and translation since the last reset, which is the only place it is
	 * cleared, so it must change together with zoom.
	 */
	private final Matrix matrix = new Matrix();
	private Bitmap bitmap;
	/** scale that fits the image into the view; zoom factors are relative to it */
	private float fitScale = 1f;
	/**
	 * Zoom relative to fitScale; it is 1 after reset, and zoomBy keeps it between minScaleFactor
	 * and maxScaleFactor.
	 */
	private float zoom = 1f;
	private float minScaleFactor = 1f;
	private float maxScaleFactor = 4f;
	private float zoomControlScaleFactor = 1.5f;
	private boolean showZoomControls = true;
	private boolean stopAtBorder = true;
	private boolean stuckAtCenter = true;
	private boolean initialMaximize;
	private boolean resetOnConfigChanged;
	private boolean resetOnLayoutChanged;
	private ZoomControls zoomControls;
	private Scrollable swipeListener;
	private final GestureDetector gestures;
	private final ScaleGestureDetector scaler;

	public ZoomImageView(Context context) {
		this(context, null);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (attrs != null) {
			// Each attribute keeps the field's initial value when the layout does not set it.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZoomImageView);
			maxScaleFactor = a.getFloat(R.styleable.ZoomImageView_maxScaleFactor, maxScaleFactor);
			minScaleFactor = a.getFloat(R.styleable.ZoomImageView_minScaleFactor, minScaleFactor);
			showZoomControls = a.getBoolean(R.styleable.ZoomImageView_showZoomControls, showZoomControls);
			stopAtBorder = a.getBoolean(R.styleable.ZoomImageView_stopAtBorder, stopAtBorder);
			stuckAtCenter = a.getBoolean(R.styleable.ZoomImageView_stuckAtCenter, stuckAtCenter);
			zoomControlScaleFactor = a.getFloat(R.styleable.ZoomImageView_zoomControlScaleFactor, zoomControlScaleFactor);
			a.recycle();
		}
		// setImageMatrix takes effect only with the matrix scale type.
		setScaleType(ScaleType.MATRIX);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector follow the rest of the gesture, so
				// taps, scrolls and flings get reported.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (swipeListener != null) {
					swipeListener.onScrollStart();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (swipeListener != null) {
					swipeListener.onScrollEnd();
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// dx and dy point against the finger's movement since the last event, hence the
				// negation; applyMatrix then pulls the image back as set.
				matrix.postTranslate(-dx, -dy);
				applyMatrix();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				// Only a mostly horizontal fling while not zoomed in is passed on: vx 1200 and vy
				// 300 at zoom 1 is, while the same fling at zoom 1.5 is not.
				if (swipeListener != null && zoom <= 1f && Math.abs(vx) > Math.abs(vy)) {
					swipeListener.setScrollOffset(vx);
					return true;
				}
				return false;
			}
		});
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
	}

	public void setImage(Bitmap bitmap) {
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		reset();
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setZoomControls(ZoomControls controls) {
		this.zoomControls = controls;
		if (controls != null) {
			controls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomBy(zoomControlScaleFactor, getWidth() / 2f, getHeight() / 2f);
				}
			});
			controls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					zoomBy(1f / zoomControlScaleFactor, getWidth() / 2f, getHeight() / 2f);
				}
			});
			controls.setVisibility(showZoomControls ? VISIBLE : GONE);
		}
	}

	public void setShowZoomControls(boolean show) {
		this.showZoomControls = show;
		if (zoomControls != null) {
			zoomControls.setVisibility(show ? VISIBLE : GONE);
		}
	}

	public void setSwipeListener(Scrollable listener) {
		this.swipeListener = listener;
	}

	public void setStuckAtCenter(boolean stuckAtCenter) {
		this.stuckAtCenter = stuckAtCenter;
	}

	public void setStopAtBorder(boolean stopAtBorder) {
		this.stopAtBorder = stopAtBorder;
	}

	public void setMaxScaleFactor(float maxScaleFactor) {
		this.maxScaleFactor = maxScaleFactor;
	}

	/** fit small images up to the view size too, not only large ones down */
	public void setInitialMaximize(boolean initialMaximize) {
		this.initialMaximize = initialMaximize;
	}

	public void setResetOnConfigChanged(boolean reset) {
		this.resetOnConfigChanged = reset;
	}

	public void setResetOnLayoutChanged(boolean reset) {
		this.resetOnLayoutChanged = reset;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null) {
			return super.onTouchEvent(event);
		}
		// The scale detector sees every event first; the touch counts as handled when the gesture
		// detector takes it or a pinch is under way.
		scaler.onTouchEvent(event);
		return gestures.onTouchEvent(event) || scaler.isInProgress();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// An old size of 0 means the view had no size before, so reset can only now compute a fit;
		// later size changes keep zoom and position unless resetOnLayoutChanged is set.
		if (resetOnLayoutChanged || oldw == 0 || oldh == 0) {
			reset();
		}
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (resetOnConfigChanged) {
			reset();
		}
	}

	/** back to the fitted, centred image */
	private void reset() {
		matrix.reset();
		zoom = 1f;
		if (bitmap != null && getWidth() > 0 && getHeight() > 0) {
			// The smaller ratio makes the whole image fit: a 2000x1000 bitmap in a 1000x1000 view
			// gives min(0.5, 1.0) = 0.5.
			fitScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
			if (!initialMaximize) {
				// A 500x250 bitmap in the same view would get min(2.0, 4.0) = 2, which is capped
				// to 1 here.
				fitScale = Math.min(fitScale, 1f);
			}
			matrix.postScale(fitScale, fitScale);
		}
		applyMatrix();
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		// Clamps the new zoom, then recomputes the factor actually applied: zoom 3, factor 2 and
		// max 4 give a target of 4 and a posted factor of 4/3.
		float target = Math.max(minScaleFactor, Math.min(maxScaleFactor, zoom * factor));
		factor = target / zoom;
		zoom = target;
		matrix.postScale(factor, factor, focusX, focusY);
		applyMatrix();
	}

	/** keeps the image at the centre or inside the borders, as set, and shows it */
	private void applyMatrix() {
		if (bitmap != null) {
			// Maps the bitmap rectangle through the matrix to get its bounds on screen, then posts
			// a correction for each axis.
			RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
			matrix.mapRect(bounds);
			matrix.postTranslate(correction(bounds.left, bounds.right, getWidth()),
					correction(bounds.top, bounds.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private float correction(float start, float end, int size) {
		float length = end - start;
		if (length <= size) {
			// If stuckAtCenter is set, an image no longer than the view is centred: start 100,
			// length 400 and size 1000 give 300 - 100 = 200. If only stopAtBorder is set, start
			// -50 gives 50.
			return stuckAtCenter ? (size - length) / 2f - start : (stopAtBorder ? Math.max(-start, Math.min(0, size - end)) : 0);
		}
		if (!stopAtBorder) {
			return 0;
		}
		// A longer image may not leave a gap: start 20 shifts it by -20, and end 900 with size
		// 1000 shifts it by 100.
		if (start > 0) {
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
