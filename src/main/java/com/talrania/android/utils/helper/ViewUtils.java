package com.talrania.android.utils.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.text.method.TransformationMethod;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.talrania.android.utils.BaseApplication;
import com.talrania.android.utils.ResourceIds;
import com.talrania.android.utils.common.FileUtils;
import com.talrania.android.utils.common.StringUtils;
import com.talrania.android.utils.logging.Log2;
import com.talrania.android.utils.ui.Alert;
import com.talrania.android.utils.ui.view.TouchAbleLinearLayout;
import com.talrania.android.utils.ui.view.ViewHeightEvaluator;
import com.talrania.android.utils.ui.view.WidthEvaluator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ViewUtils {

	private static final Log2 logger = Log2.getLogger(ViewUtils.class);
	/**
	 * A standard action bar animation time from resources.
	 */
	public static final int actionBarAnimTime = getApp().getResources().getInteger(
			ResourceIds.IntegerRes.config_actionBarAnimTime);

	/**
	 * The minimum refresh timeout from resources.
	 */
	public static final int minRefreshTimeout = getApp().getResources().getInteger(
			ResourceIds.IntegerRes.minimumRefreshTimeout);
	/**
	 * A medium animation time from resources.
	 */
	public static final int mediumAnimTime = getApp().getResources().getInteger(
			ResourceIds.IntegerRes.config_mediumAnimTime);
	/**
	 * Set while {@link #reverseChildren(LinearLayout)} re-orders child views.
	 */
	public static boolean reordering = false;

	/**
	 * Text properties captured from a TextView.
	 */
	public static class TextViewState implements TextStyle {

		public final int textColor;
		public final int solidColor;
		public final float textSizeDp;
		public final float textScaleX;
		public final TransformationMethod transformationMethod;
		public final Drawable background;
		public final Typeface typeface;

		public TextViewState(TextView view) {

			textColor = view.getCurrentTextColor();
			solidColor = view.getSolidColor();
			// Subtracts the half pixel that dpToPx adds for rounding. For example, 33 px at
			// density 2.0 gives 16.25.
			textSizeDp = (view.getTextSize() - 0.5f) / view.getResources().getDisplayMetrics().density;
			textScaleX = view.getTextScaleX();
			transformationMethod = view.getTransformationMethod();
			background = view.getBackground();
			typeface = view.getTypeface();
		}

		public int getTextColor() {
			return textColor;
		}

	}

	/**
	 * Marker interface for captured text properties.
	 */
	public static interface TextStyle {
	}

	/**
	 * Converts a DP value to pixels aware of screen density.
	 */
	private static int dpToPx(Context context, float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
		// example, 10 dp at density 1.5 gives 15.5, stored as 15.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * Shorthand to get a pixel size from resources.
	 */
	public static int getPixelSize(Context context, int resourceId) {
		return context.getResources().getDimensionPixelSize(resourceId);
	}

	/**
	 * According to {@link Context#getResources()} use
	 * <code>getResources().getIdentifier(name, "id", packageName)</code>. This
	 * shorthand method calls this internally
	 */
	public static int getIdResId(Context context, String name) {

		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	/**
	 * Returns a pixel value from a string which can be interpreted as dpi, dp
	 * or px. For example '12px', '12dpi', '12dp'
	 */
	public static int getPixelSizeOrDefault(Context context, String px_dp_string, int defaultValue) {

		// A null or unparsable string yields defaultValue. For example, "12dp" at density 2.0
		// yields 24.
		int result = defaultValue;
		if (px_dp_string != null) {
			try {
				result = parsePixelValue(context, px_dp_string);
			} catch (NumberFormatException e) {
				/* return defaultValue */;
			}
		}
		return result;
	}

	/**
	 * @param cls
	 *            The class to inspect the constant from
	 * @param fieldName
	 *            The name of the field to get the int value from
	 * @return zero if the field or class cannot be found or the value.
	 */
	public static int getStaticIntField(final Class<?> cls, final String fieldName) {

		int result = 0;
		if (cls != null) {
			try {
				final Field field = cls.getDeclaredField(fieldName);
				if (field != null) {
					// For a static field the object argument is ignored. A missing field and a
					// field holding 0 both return 0.
					result = field.getInt(cls);
				}
			} catch (final Throwable t) {
				/* swallow all thrown exceptions caused by an invalid id */
			}
		}
		return result;
	}

	/**
	 * Outputs the number of free bytes on this particular path.
	 * 
	 * @param path
	 *            The absolute path in the filesystem to test for free bytes.
	 * @return The number of free bytes on the partition holding the path.
	 */
	@SuppressWarnings("deprecation")
	public static long getAvailableBytes(final String path) {

		final StatFs stat = new StatFs(path);
		long result = 0;

		// Before API 18 only the int getters exist. Both values are widened to long before
		// multiplying, so large partitions do not overflow int.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			final long availableBlocks = stat.getAvailableBlocks();
			final long blockSize = stat.getBlockSize();
			result = availableBlocks * blockSize;
		} else {
			final long availableBlocks = stat.getAvailableBlocksLong();
			final long blockSize = stat.getBlockSizeLong();
			result = availableBlocks * blockSize;
		}
		return result;
	}

	/**
	 * Animates a layout width down to zero and sets the view gone at the end.
	 * 
	 * @param target
	 *            The layout to collapse
	 * @param visibleWidth
	 *            The width when <em>VISIBLE</em>
	 * @param currentPos
	 *            The fraction in the animation process to start from; 1 for a
	 *            full animation.
	 * @param l
	 *            An optional listener to listen to.
	 * @return The animator which was executed, or null if the target view was
	 *         already gone.
	 */
	public static Animator hideWidthAnimated(final View target, final int visibleWidth,
			final float currentPos, final AnimatorListenerAdapter l) {

		Animator result = null;
		if (target != null && target.getVisibility() != View.GONE) {

			final int height = target.getWidth();
			float startPos = currentPos;
			// When resuming partway, and the view is wider than visibleWidth, the remaining
			// fraction is used instead. The duration scales with it: at 400 ms and 0.25, the
			// duration is 300 ms instead of 100 ms.
			if (startPos != 1f && visibleWidth < height) {
				startPos = 1f - startPos;
			}
			final ValueAnimator animator;
			final long estimatedDuration = Math.round(ViewUtils.mediumAnimTime * startPos);
			// A resumed animation starts from the current width, and a full one starts from
			// visibleWidth.
			final int startFrom = currentPos != 1f ? height : visibleWidth;
			animator = ValueAnimator.ofObject(new WidthEvaluator(target), startFrom, 0);

			animator.setDuration(estimatedDuration);
			if (l != null) {
				// The start delay applies only when a listener is passed.
				animator.setStartDelay(ViewUtils.actionBarAnimTime);
				animator.addListener(l);
			}
			animator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {

					super.onAnimationEnd(animation);
					if (animation instanceof ValueAnimator) {
						final ValueAnimator valueAnimator = (ValueAnimator) animation;
						// A cancelled animation also ends, but with a fraction below 1. The view
						// then stays visible at its partial width.
						if (valueAnimator.getAnimatedFraction() == 1f) {
							target.setVisibility(View.GONE);
						}
					}
				}
			});
			animator.start();
			result = animator;
		}
		return result;
	}

	/**
	 * Animates a layout width up to the final width and makes the view
	 * visible when the animation starts.
	 * 
	 * @param target
	 *            The layout to expand
	 * @param visibleWidth
	 *            The width when <em>VISIBLE</em>
	 * @param finalWidth
	 *            The width to animate to
	 * @param currentPos
	 *            The fraction in the animation process to start from; 1 for a
	 *            full animation.
	 * @param l
	 *            An optional listener to listen to.
	 * 
	 * @return The animator which was executed, or null if the target view was
	 *         already expanded.
	 */
	public static Animator showWidthAnimated(final View target, final int visibleWidth,
			final int finalWidth, final float currentPos, final AnimatorListenerAdapter l) {

		Animator result = null;
		if (target != null) {

			final int height = target.getWidth();
			// Nothing runs if the view is already visible at finalWidth and no partial position
			// was given.
			if (target.getVisibility() != View.VISIBLE || height != finalWidth || currentPos != 1f) {

				float startPos = currentPos;
				if (startPos != 1f && visibleWidth != 0) {
					startPos = 1f - startPos;
				}

				final ValueAnimator animator;
				final long estimatedDuration = Math.round(ViewUtils.mediumAnimTime * startPos);
				// && binds tighter than ||. The animation starts from visibleWidth only for a full
				// run when the view is not narrower than finalWidth and visibleWidth is either 0
				// or equal to finalWidth.
				final int startFrom = height < finalWidth || visibleWidth != 0 && visibleWidth != finalWidth
						|| currentPos != 1f ? height : visibleWidth;
				animator = ValueAnimator.ofObject(new WidthEvaluator(target), startFrom, finalWidth);

				animator.setDuration(estimatedDuration);
				if (l != null) {
					animator.setStartDelay(ViewUtils.actionBarAnimTime);
					animator.addListener(l);
				}
				animator.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationStart(Animator animation) {

						super.onAnimationStart(animation);
						target.setVisibility(View.VISIBLE);
					}

				});
				animator.start();
				result = animator;
			}
		}
		return result;
	}

	public static Bitmap toGrayscale(final Bitmap bmpOriginal) {

		final int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();

		// The copy is always ARGB_8888, whatever the source config. The source bitmap is left
		// untouched.
		final Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(bmpGrayscale);
		final Paint paint = new Paint();
		final ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * Decode and sample down a bitmap from a file to the requested height and
	 * width.
	 */
	public static Bitmap decodeSampledBitmap(final String filePath, final int height, final int width) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		// If the bounds decode fails, BitmapFactory reports -1 for both dimensions. The ratios are
		// then negative, no sampling is set, and the full decode below returns null for an
		// undecodable file.
		final float heightRatio = (float) options.outHeight / (float) height;
		final float widthRatio = (float) options.outWidth / (float) width;

		final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

		// Calculate the largest inSampleSize value that is a power of 2 and
		// keeps both
		// height and width larger than the requested height and width.
		if (heightRatio > 1 || widthRatio > 1) {

			final float maxRatio = Math.max(heightRatio, widthRatio);

			// The cast binds before the division, so the ratio is truncated first. The loop then
			// doubles the sample size once per halving. For a ratio of 5.0: 2 becomes 1 becomes 0,
			// giving inSampleSize 4, which leaves the image 1.25 times the request. A ratio of 3.0
			// gives 2, and a ratio below 2.0 gives 1.
			int inSampleHeight = (int) maxRatio / 2;

			int inSampleSize = 1;
			while (inSampleHeight > 0) {
				inSampleHeight = inSampleHeight / 2;
				inSampleSize *= 2;
			}
			decodeOptions.inSampleSize = inSampleSize;
		}

		// Decode bitmap with inSampleSize set
		decodeOptions.inScaled = false;
		return BitmapFactory.decodeFile(filePath, decodeOptions);
	}

	/**
	 * @return A calculated Point from the top left corner of the given view and
	 *         the point inside the view.
	 */
	public static Point getEventPoint(final View sourceView, final MotionEvent e) {

		final Point result;

		if (sourceView != null) {
			final Rect globalViewRect = new Rect();
			sourceView.getGlobalVisibleRect(globalViewRect);
			// The event is offset by the view's visible rect. A view clipped at its left or top
			// edge is therefore offset by its visible corner. isPointInside uses the same rect, so
			// its results are comparable with these points.
			final int x = globalViewRect.left + Math.round(e.getX());
			final int y = globalViewRect.top + Math.round(e.getY());
			result = new Point(x, y);
		} else {
			result = new Point(Math.round(e.getX()), Math.round(e.getY()));
		}

		return result;
	}

	/**
	 * Returns the child view at a given ListView position.
	 * 
	 * @param listView
	 *            The {@link ListView} to get the child from.
	 * @param position
	 *            The ListView position.
	 * @return The child view for the given position, or null if no child could
	 *         be retrieved for the ListView position.
	 */
	public static View getChildViewAt(ListView listView, int position) {

		View result = null;
		// Maps an adapter position to a child index. With first visible 10, 1 header and position
		// 12, the index is 12 - 9 = 3. Positions scrolled off screen give null.
		final int viewPos = position - (listView.getFirstVisiblePosition() - listView.getHeaderViewsCount());
		if (viewPos >= 0 && viewPos < listView.getChildCount()) {
			result = listView.getChildAt(viewPos);
		}
		return result;
	}

	/**
	 * Returns the application instance.
	 */
	protected static BaseApplication getApp() {
		return BaseApplication.getInstance();
	}

	public static Class<?> findResClass(String packageName, String shortClassName) {

		Class<?> result = null;
		try {
			// Resolves the generated R class of the package by name. Any lookup or loading failure
			// gives null.
			Class<?> cls = Class.forName(packageName + ".R");
			if (cls != null) {
				Class<?>[] innerClasses = cls.getClasses();
				for (Class<?> innerClass : innerClasses) {
					// Only public member classes are searched, and the first simple-name match
					// wins.
					if (innerClass.getSimpleName().equals(shortClassName)) {
						result = innerClass;
						break;
					}
				}
			}
		} catch (Throwable t) {
			/* do nothing here */
		}
		return result;
	}

	public static String getTextOrNull(TextView view) {

		String result = null;
		if (view != null) {
			CharSequence cs = view.getText();
			if (cs != null) {
				result = cs.toString();
			}
		}

		return result;
	}

	/**
	 * @param context
	 *            The application context to inflate the view with.
	 * @param applicationPackageName
	 *            The application package where to find the layout resource
	 *            reference. An example string: "com.example.android".
	 * @param layoutName
	 *            This method tries to find the layout by the base-package name
	 *            and resources. <br/>
	 *            So if you pass <em>applicationPackageName =
	 *            "com.example.android"</em> and <em>layoutName =
	 *            "layout_main"</em>, the exact layout resource to get is
	 *            looked up in
	 *            <em>com.example.android.R.layout.layout_main</em>.
	 * @param textViewIds
	 *            A list of text views to extract properties from.
	 * @return null if the layout cannot be inflated after the given string
	 *         arguments. Otherwise an intermediate result map which maps the
	 *         text view ids to the text properties.
	 */
	public static Map<String, TextStyle> inflateNamedViews(final Context context,
			final String applicationPackageName, final String layoutName, String... textViewIds) {

		Map<String, TextStyle> result = null;

		Class<?> layoutClass = findResClass(applicationPackageName, "layout");
		Class<?> idClass = findResClass(applicationPackageName, "id");
		if (layoutClass != null && idClass != null) {

			int layoutId = getStaticIntField(layoutClass, layoutName);

			// getStaticIntField returns 0 for a missing layout, which fails this check.
			if (layoutId > 0) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				// Inflated without a parent, so the root's layout params are not applied. The view
				// is only read, never attached.
				final View inflatedView = inflater.inflate(layoutId, null);

				if (inflatedView != null) {
					result = new HashMap<String, TextStyle>(textViewIds.length);
					for (String textViewId : textViewIds) {
						int viewId = getStaticIntField(idClass, textViewId);

						if (viewId != 0) {
							final View foundView = inflatedView.findViewById(viewId);
							// Ids that are missing from R, absent from the layout, or not a
							// TextView are skipped. The map may therefore be empty but not null.
							if ((foundView != null) && (foundView instanceof TextView)) {
								result.put(textViewId, new TextViewState((TextView) foundView));
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Set an ActionBar background drawable; does nothing if the background
	 * resource is undefined.
	 * 
	 * @param actionBar
	 *            The {@link ActionBar} to set the background for.
	 * @param split
	 *            when true, the split actionbar drawable will be used.
	 */
	public static void applyActionBarBackground(ActionBar actionBar, boolean split) {

		if (actionBar != null) {

			final int resourceId;
			if (split) {
				resourceId = ResourceIds.DrawableRes.background_actionbar_split;
			} else {
				resourceId = ResourceIds.DrawableRes.background_actionbar;
			}

			// A value of 0 means the drawable is not defined, and the action bar keeps its
			// background.
			if (resourceId != 0) {
				final Resources resources = BaseApplication.getInstance().getResources();
				final Drawable drawable = resources.getDrawable(resourceId);
				actionBar.setBackgroundDrawable(drawable);
			}
		}
	}

	/**
	 * Posts a Touch Down and Touch Up event to the view.
	 */
	public static void postTap(final Handler h, final View v) {

		if (h != null) {
			h.post(new Runnable() {

				@Override
				public void run() {

					if (v != null) {
						// clear previous focus
						v.clearFocus();

						// Both events are at view coordinates (0, 0) and share one timestamp, so
						// they form an instant tap. They are recycled only after dispatch has
						// returned.
						final MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);

						final MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, 0, 0, 0);

						v.dispatchTouchEvent(down);
						v.dispatchTouchEvent(up);

						down.recycle();
						up.recycle();
					}
				}

			});
		}

	}

	/**
	 * Posts a delayed Touch Down and Touch Up event to the view.
	 */
	public static void postDelayedTap(final Handler h, final View v, final int delay) {

		if (h != null) {
			h.postDelayed(new Runnable() {

				@Override
				public void run() {

					if (v != null) {
						// clear previous focus
						v.clearFocus();

						final MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);

						final MotionEvent up = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
								MotionEvent.ACTION_UP, 0, 0, 0);

						v.dispatchTouchEvent(down);
						v.dispatchTouchEvent(up);

						down.recycle();
						up.recycle();
					}
				}

			}, delay);
		}
	}

	public static void setMenuItemState(final Menu menu, final int itemId, final boolean stateSetter) {

		// One flag drives both visibility and enabled state.
		setMenuItemVisibleEnabled(menu, itemId, stateSetter, stateSetter);
	}

	/**
	 * Set a menu item visible or invisible. Also enables or disable the menu
	 * item.
	 * 
	 * @param menu
	 *            The {@link Menu} with the {@link MenuItem} to change the state
	 *            for.
	 * @param itemId
	 *            The {@link MenuItem} id from the menu.
	 * @param makeVisible
	 *            True to set the {@link MenuItem} visible, otherwise the
	 *            {@link MenuItem} will be hidden.
	 * @param makeEnabled
	 *            True to enable the {@link MenuItem}, otherwise disabled.
	 */
	public static void setMenuItemVisibleEnabled(final Menu menu, final int itemId, final boolean makeVisible,
			final boolean makeEnabled) {

		if (menu != null) {
			final MenuItem item = menu.findItem(itemId);
			if (item != null) {
				item.setVisible(makeVisible);
				item.setEnabled(makeEnabled);
			}
		}
	}

	public static void simulateTap(final View view) {
		simulateDelayedTap(view, 200);
	}

	public static void simulateDelayedTap(final View view, int delay) {
		// The Handler binds to the calling thread's Looper, so this must be called from a thread
		// that has one.
		postDelayedTap(new Handler(), view, delay);
	}

	@SuppressWarnings("deprecation")
	public static void setViewBackground(final View view, final Drawable background) {
		if (view != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.setBackgroundDrawable(background);
			} else {
				view.setBackground(background);
			}
		}
	}

	public static void setEnabledIfChanged(View r, boolean enable) {
		if (r != null) {
			if (r.isEnabled() != enable) {
				r.setEnabled(enable);
			}
		}
	}

	public static void setCheckedIfChanged(CheckBox checkBox, boolean value) {

		if (checkBox != null) {
			if (checkBox.isChecked() != value) {
				checkBox.setChecked(value);
			}
		}
	}

	public static void toggleOrientation(LinearLayout layoutWrapper) {
		if (layoutWrapper != null) {
			if (layoutWrapper.getOrientation() != LinearLayout.HORIZONTAL) {
				layoutWrapper.setOrientation(LinearLayout.HORIZONTAL);
			} else {
				layoutWrapper.setOrientation(LinearLayout.VERTICAL);
			}
		}
	}

	/**
	 * Enables or disables the direct Radio Group children.
	 */
	public static void setGroupEnabled(RadioGroup rv, boolean enabled) {

		if (rv != null) {
			for (int i = 0; i < rv.getChildCount(); i++) {
				ViewUtils.setEnabledIfChanged(rv.getChildAt(i), enabled);
			}
		}
	}

	public static void setTextSafe(TextView t, String value) {
		if (t != null) {
			if (value == null) {
				value = "";
			}
			t.setText(value);
		}
	}

	public static boolean isVisible(final View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}

	public static void setToggleChecked(ToggleButton button, boolean value) {

		if (button != null) {
			if (button.isChecked() != value) {
				button.setChecked(value);
			}
		}
	}

	public static void setTouchEnabledIfChanged(TouchAbleLinearLayout touchLayout, boolean touchEnabled) {
		if (touchLayout != null && (touchLayout.isTouchEnabled() != touchEnabled)) {
			touchLayout.setTouchEnabled(touchEnabled);
		}
	}

	@SuppressWarnings("rawtypes")
	public static void setEmbeddedTabs(final Object searchActionBar, final boolean embed) {

		Class<?> base;
		final Class<?> clazz = searchActionBar.getClass();
		// These support library action bar classes keep the mActionBar field in a superclass, so
		// the search starts at the class that declares it.
		if ("android.support.v7.app.ActionBarImplJBMR2".equals(clazz.getName())) {
			base = clazz.getSuperclass().getSuperclass();
		} else if ("android.support.v7.app.ActionBarImplJB".equals(clazz.getName())) {
			base = clazz.getSuperclass();
		} else {
			base = clazz;
		}

		// If the field cannot be read, the method is looked up and invoked on the given object
		// itself. Reflection failures are ignored silently.
		Object actionBarImpl = searchActionBar;
		try {
			Field theActionBar = base.getDeclaredField("mActionBar");
			theActionBar.setAccessible(true);
			actionBarImpl = theActionBar.get(searchActionBar);
			base = actionBarImpl.getClass();
		} catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
		}

		try {
			Method m = base.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			// Make sure we're accessible
			m.setAccessible(true);
			m.invoke(actionBarImpl, embed);
		} catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException
				| IllegalArgumentException e) {
		}

	}

	@SuppressWarnings("deprecation")
	public static boolean requestViewFocus(Activity activity, View focusView, boolean forceNewFocus) {

		boolean focused = false;
		try {
			if (activity != null && focusView != null && focusView.getVisibility() == View.VISIBLE) {

				final View currentFocus = activity.getCurrentFocus();
				final boolean feedbackRequired = isAccessibilityEnabled(activity);

				if (forceNewFocus || focusView == currentFocus) {

					View oldFocus = null;
					View newFocus = currentFocus;

					// Clearing focus can hand it to another focusable view, so focus is cleared
					// until no view holds it. The loop also stops when the same view keeps it,
					// which prevents looping forever.
					while (newFocus != null && newFocus != oldFocus) {

						oldFocus = newFocus;
						newFocus.clearFocus();

						if (feedbackRequired) {
							final AccessibilityManager accessibility = (AccessibilityManager) activity
									.getSystemService(Context.ACCESSIBILITY_SERVICE);
							// Cuts off pending spoken feedback for each view that loses focus.
							accessibility.interrupt();
						}

						newFocus = activity.getCurrentFocus();
					}
				}

				boolean touchfocusResult = true;
				if (feedbackRequired) {
					// Touch-mode focus is only requested when accessibility is on. Otherwise it
					// counts as succeeded, so the result depends on requestFocus alone.
					touchfocusResult = focusView.requestFocusFromTouch();
				}

				boolean focusResult = focusView.requestFocus();
				if (focusResult && touchfocusResult) {
					focused = true;
				}

			}
		} catch (Exception e) {
		}
		return focused;
	}

	/**
	 * Scrolls the list so that the entry at the given position is centered
	 * vertically. Requests focus for the list when accessibility is enabled.
	 */
	public static boolean scrollToPosition(final Activity activity, final ListView activeListView,
			final int position) {
		boolean result = false;

		if (activity != null && activeListView != null && position >= 0) {

			final int totalListViewHeight = activeListView.getHeight();
			final int routeEntryRowHeigh = activity.getResources().getDimensionPixelSize(
					ResourceIds.DimenRes.list_entry_height);
			// Centers the row vertically: a 800 px list with 96 px rows gives 400 - 48 = 352. A
			// list shorter than a row is clamped to 0.
			final int offset = totalListViewHeight / 2 - routeEntryRowHeigh / 2;

			if (isAccessibilityEnabled(activity)) {
				requestViewFocus(activity, activeListView, false);
			}
			// position is already known to be non-negative here.
			activeListView.setSelectionFromTop(position >= 0 ? position : 0, offset >= 0 ? offset : 0);
			result = true;
		}

		return result;
	}

	public static boolean isAccessibilityEnabled(Context context) {

		boolean enabled = false;
		if (context != null) {
			final AccessibilityManager accessibility = (AccessibilityManager) context
					.getSystemService(Context.ACCESSIBILITY_SERVICE);
			if (accessibility != null) {
				enabled = accessibility.isEnabled();
			}
		}

		return enabled;
	}

	public static boolean isPointInside(View sourceView, Point point) {

		boolean result = false;

		if (sourceView != null && point != null) {
			final Rect p = new Rect();
			sourceView.getGlobalVisibleRect(p);
			result = p.contains(point.x, point.y);
		}

		return result;
	}

	/**
	 * Reads a stream as byte array.
	 */
	public static byte[] readBytes(final InputStream inputStream) {

		byte[] result = null;

		if (inputStream != null) {
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(inputStream);
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final byte[] buffer = new byte[1024 * 32];
				int read = 0;
				// Reads until end of stream. On an IOException everything read so far is dropped
				// and null is returned.
				while ((read = bis.read(buffer)) >= 0) {
					bos.write(buffer, 0, read);
				}
				result = bos.toByteArray();
			} catch (IOException e) {
				// ignore
			} finally {
				if (null != bis) {
					try {
						// Closing the buffer also closes the caller's stream.
						bis.close();
					} catch (final IOException ioe) {
						/* ignore */
					}
				}
			}
		}

		return result;
	}

	public static int getDrawableId(Context context, String imageResName) {

		return context.getResources().getIdentifier(imageResName, "drawable", context.getPackageName());
	}

	public static Animator collapseHeightAnimated(final View target, final int visibleHeight,
			final float currentPos, final AnimatorListenerAdapter l) {

		Animator result = null;
		if (target != null && target.getVisibility() != View.GONE) {

			final int height = target.getHeight();
			float startPos = currentPos;
			// Same start fraction rule as hideWidthAnimated, applied to height.
			if (startPos != 1f && visibleHeight < height) {
				startPos = 1f - startPos;
			}
			final ValueAnimator animator;
			final long estimatedDuration = Math.round(ViewUtils.mediumAnimTime * startPos);
			final int startFrom = currentPos != 1f ? height : visibleHeight;
			animator = ValueAnimator.ofObject(new ViewHeightEvaluator(target), startFrom, 0);

			animator.setDuration(estimatedDuration);
			if (l != null) {
				animator.setStartDelay(ViewUtils.actionBarAnimTime);
				animator.addListener(l);
			}
			animator.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {

					super.onAnimationEnd(animation);
					if (animation instanceof ValueAnimator) {
						final ValueAnimator valueAnimator = (ValueAnimator) animation;
						// Only a completed collapse hides the view. A cancelled one leaves it
						// visible.
						if (valueAnimator.getAnimatedFraction() == 1f) {
							target.setVisibility(View.GONE);
						}
					}
				}
			});
			animator.start();
			result = animator;
		}
		return result;
	}

	public static Animator expandHeightAnimated(final View target, final int visibleHeight,
			final int finalHeight, final float currentPos, final AnimatorListenerAdapter l) {

		Animator result = null;
		if (target != null) {

			final int height = target.getHeight();
			if (target.getVisibility() != View.VISIBLE || height != finalHeight || currentPos != 1f) {

				float startPos = currentPos;
				if (startPos != 1f && visibleHeight != 0) {
					startPos = 1f - startPos;
				}

				final ValueAnimator animator;
				final long estimatedDuration = Math.round(ViewUtils.mediumAnimTime * startPos);
				// && binds tighter than ||. The animation starts from visibleHeight only for a
				// full run when the view is not shorter than finalHeight and visibleHeight is 0 or
				// equals finalHeight.
				final int startFrom = height < finalHeight
						|| visibleHeight != 0 && visibleHeight != finalHeight || currentPos != 1f ? height
						: visibleHeight;
				animator = ValueAnimator.ofObject(new ViewHeightEvaluator(target), startFrom, finalHeight);

				animator.setDuration(estimatedDuration);
				if (l != null) {
					animator.setStartDelay(ViewUtils.actionBarAnimTime);
					animator.addListener(l);
				}
				animator.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationStart(Animator animation) {

						super.onAnimationStart(animation);
						target.setVisibility(View.VISIBLE);
					}

				});
				animator.start();
				result = animator;
			}
		}
		return result;
	}

	/**
	 * Returns a resource as bitmap which is converted to a gray scale bitmap.
	 * 
	 * @param context
	 *            An {@link Activity} or {@link Application} context.
	 * @param bitmapRes
	 *            A {@link Bitmap} resource id.
	 * @return A grey bitmap or null if the bitmap cannot be decoded.
	 */
	public static Bitmap decodeGrayBitmap(final Context context, final int bitmapRes) {

		final Bitmap colorBitmap = BitmapFactory.decodeResource(context.getResources(), bitmapRes);
		return colorBitmap != null ? toGrayscale(colorBitmap) : null;
	}

	/**
	 * Reads a stream as string.
	 */
	public static String readStreamAsString(final InputStream inputStream) {

		String result = null;

		if (inputStream != null) {
			BufferedInputStream bis = null;
			try {
				bis = new BufferedInputStream(inputStream);
				final ByteArrayOutputStream bos = new ByteArrayOutputStream();
				final byte[] buffer = new byte[1024 * 32];
				int read = 0;
				while ((read = bis.read(buffer)) >= 0) {
					bos.write(buffer, 0, read);
				}
				// Converts the bytes using the platform default charset.
				result = bos.toString();
			} catch (IOException e) {
				// ignore
			} finally {
				if (null != bis) {
					try {
						bis.close();
					} catch (final IOException ioe) {
						/* ignore */
					}
				}
			}
		}

		return result;
	}

	public static String sanitizeCertAlias(String certAlias) {
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
			// Applied only on API 16. Rejects a space and the punctuation from '!' to '/'.
			final Pattern textNotAllowedChars = Pattern.compile("[ !\"#\\$%&'\\(\\)\\*\\+,-\\.\\/]");
			final Matcher matchFound = textNotAllowedChars.matcher(certAlias);
			if (matchFound.find()) {
				// an alias containing characters that are not allowed is rejected
				final Alert t = new Alert(Alert.ErrorKind.Login, ResourceIds.StringRes.StrErrLoadCertificate, null,
						certAlias);
				// A rejected alias raises a login alert, dismisses error dialogs, and makes the
				// method return null.
				getApp().addPendingMessage(t);
				getApp().dismissErrorDialogs();
				certAlias = null;
			}
		}
		return certAlias;
	}

	public static void setVisibilitySafe(View view, int visibility) {
		// Setting visibility only on a change avoids redundant invalidation.
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	public static void setSelectedIfChanged(View view, boolean selected) {
		if (view != null && view.isSelected() != selected) {
			view.setSelected(selected);
		}
	}

	public static class ResourceIdCache {

		private final Context context;
		private final SparseIntArray idCache = new SparseIntArray(50);

		public ResourceIdCache(final Context context) {
			this.context = context;
		}

		/**
		 * Entries are keyed by the name's hash code only, so two names with equal hash codes share
		 * one slot and both get the id resolved first. An unresolved name stores 0, which reads
		 * back as a miss, so it is looked up again on every call.
		 */
		private int lookupResourceId(final String resourceTypeName, final String resourceName) {
			// the cache is keyed by the hash code of the resource name
			final int hashCode = resourceName.hashCode();
			int resourceId = idCache.get(hashCode);
			if (resourceId == 0) {
				resourceId = context.getResources().getIdentifier(resourceName, resourceTypeName,
						context.getPackageName());
				idCache.put(hashCode, resourceId);
			}
			return resourceId;
		}

		public int getDrawableId(final String resourceName) {

			return lookupResourceId("drawable", resourceName);
		}
	}

	/**
	 * Synchronized on the class, so only one reversal runs at a time. reordering is true for its
	 * whole duration and is not reset if a view operation throws.
	 */
	public static synchronized void reverseChildren(LinearLayout viewGroup) {
		reordering = true;
		if (viewGroup != null) {
			// Move the last child to each position in turn, which reverses the
			// order of the children:
			int childViews = viewGroup.getChildCount();

			if (childViews > 0) {
				// Moving the last child to index i each time reverses the order: A B C becomes C A
				// B, then C B A, and finally C B A.
				for (int i = 0; i < childViews; i++) {
					View child = viewGroup.getChildAt(childViews - 1);
					viewGroup.removeView(child);
					viewGroup.addView(child, i);
				}
			}
		}
		reordering = false;
	}

	public static boolean isTablet(Context context) {
		return context.getResources().getBoolean(ResourceIds.BoolRes.isTablet);
	}

	public static int getStringId(Context context, String imageResName) {

		return context.getResources().getIdentifier(imageResName, "string", context.getPackageName());
	}

	public static Class<?> getStyleableClass(final Context context) {
		return getResourceClass(context, "styleable");
	}

	/**
	 * Swaps the layout width and height values.
	 */
	public static void swapLayoutWidthHeight(final View dialogButton) {
		if (dialogButton != null) {
			// The raw values are swapped, including MATCH_PARENT and WRAP_CONTENT constants.
			// Reassigning the params requests a new layout.
			final ViewGroup.LayoutParams lp = dialogButton.getLayoutParams();
			final int height = lp.height;
			lp.height = lp.width;
			lp.width = height;
			dialogButton.setLayoutParams(lp);
		}
	}

	public static void setUniformPadding(View view, int paddingDimen) {
		if (view != null) {
			int padding = getApp().getResources().getDimensionPixelSize(paddingDimen);
			view.setPadding(padding, padding, padding, padding);
		}
	}

	public static void setVisibleOrGone(View view, boolean visible) {

		final int visibility = visible ? View.VISIBLE : View.GONE;
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * @return true if a certificate is present and the access is granted.
	 */
	public static boolean hasKeyChainCertificate(final String alias) {

		boolean result = false;

		// KeyChain lookups block and must not run on the main thread. On the main thread this
		// always returns false without looking anything up.
		if (!FileUtils.isMainThread()) {

			if (alias != null) {
				try {
					final PrivateKey privateKey = getApp().loadPrivateKey(alias);
					final X509Certificate[] certchain = KeyChain.getCertificateChain(getApp(), alias);
					Log2.initConfig(getApp());
					// Access counts as granted only when both the private key and a non-empty
					// chain are returned.
					if (privateKey != null && certchain != null && certchain.length > 0) {
						result = true;
					}
				} catch (KeyChainException | InterruptedException e) {
				}
			}
		}

		return result;
	}

	public static Class<?> getResourceClass(final Context context, final String resourceName) {
		return findResClass(context.getPackageName(), resourceName);
	}

	/**
	 * Sets only visibility to {@link View#VISIBLE} or {@link View#INVISIBLE}
	 */
	public static void setVisibleOrInvisible(View view, boolean invisible) {

		// The flag means invisible: true hides the view, and false shows it.
		final int visibility = invisible ? View.INVISIBLE : View.VISIBLE;
		if (view != null && view.getVisibility() != visibility) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Returns a pixel value from a string which can be interpreted as dpi, dp
	 * or px. For example '12px', '12dpi', '12dp'
	 */
	private static int parsePixelValue(Context context, String px_dp_string) {

		int result;
		// Suffixes match case-insensitively. A bare number is taken as pixels. A decimal such as
		// "12.5dp" throws NumberFormatException, which the caller turns into the default.
		if (StringUtils.endsWithIgnoreCase(px_dp_string, "px")) {
			final String pixelNumber = px_dp_string.substring(0, px_dp_string.length() - 2);
			result = Integer.parseInt(pixelNumber);
		} else if (StringUtils.endsWithIgnoreCase(px_dp_string, "dp")) {
			final String pixelNumber = px_dp_string.substring(0, px_dp_string.length() - 2);
			result = dpToPx(context, Integer.parseInt(pixelNumber));

		} else if (StringUtils.endsWithIgnoreCase(px_dp_string, "dpi")) {
			final String pixelNumber = px_dp_string.substring(0, px_dp_string.length() - 3);
			result = dpToPx(context, Integer.parseInt(pixelNumber));

		} else {
			result = Integer.parseInt(px_dp_string);
		}
		return result;
	}

}
