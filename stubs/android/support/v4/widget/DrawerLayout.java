// Stands in for the old Android support library's DrawerLayout (android.support.v4.widget.DrawerLayout), with the
// members the app calls: a framework FrameLayout whose children laid out with a left/right (start/end)
// gravity are drawers, opened and closed by showing them and making them invisible (still laid out, as the real one keeps
// closed drawers laid out off-screen) and reported to a listener.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Opens and closes drawers at once, with no edge dragging or animation, so a listener gets a
 * single onDrawerSlide of 0 or 1 and then state 0.
 */
public class DrawerLayout extends FrameLayout {

    /** Every callback may be left out. */
    public interface DrawerListener {
        default void onDrawerOpened(View drawerView) {}

        default void onDrawerClosed(View drawerView) {}

        default void onDrawerSlide(View drawerView, float slideOffset) {}

        default void onDrawerStateChanged(int newState) {}
    }

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private DrawerListener listener;
    private int lockMode = LOCK_MODE_UNLOCKED;
    private Drawable shadow;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) {
                getChildAt(i).setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            closeDrawers();
        } else if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            for (int i = 0; i < getChildCount(); i++) {
                if (isDrawer(getChildAt(i))) {
                    setOpen(getChildAt(i), true);
                }
            }
        }
    }

    /** the drawable drawn over an open drawer's edge */
    public void setDrawerShadow(int resId, int gravity) {
        // The gravity argument is ignored here, so one shadow serves both sides.
        shadow = getContext().getDrawable(resId);
    }

    public void closeDrawers() {
        // A lock refuses programmatic calls here, while the support library still obeys
        // closeDrawers, openDrawer and closeDrawer on a locked drawer.
        if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) {
                setOpen(getChildAt(i), false);
            }
        }
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && isDrawerOpen(drawer);
    }

    public boolean isDrawerOpen(View drawer) {
        // A view that is not a drawer gives false here, where the support library throws
        // IllegalArgumentException.
        return drawer != null && isDrawer(drawer) && drawer.getVisibility() == View.VISIBLE;
    }

    public boolean isDrawerVisible(View drawer) {
        return drawer != null && drawer.isShown();
    }

    /** openDrawer(gravity) / closeDrawer(gravity), used by the drawer toggle */
    public void setDrawerOpen(int gravity, boolean open) {
        View drawer = findDrawer(gravity);
        // A gravity with no drawer is ignored here, where the support library's openDrawer and
        // closeDrawer throw IllegalArgumentException.
        if (drawer != null && (lockMode == LOCK_MODE_UNLOCKED || open == (lockMode == LOCK_MODE_LOCKED_OPEN))) {
            setOpen(drawer, open);
        }
    }

    private void setOpen(View drawer, boolean open) {
        if (isDrawerOpen(drawer) == open) {
            return;
        }
        drawer.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        drawer.bringToFront();
        if (shadow != null) {
            drawer.setForeground(open ? shadow : null);
        }
        if (listener != null) {
            listener.onDrawerSlide(drawer, open ? 1f : 0f);
            if (open) {
                listener.onDrawerOpened(drawer);
            } else {
                listener.onDrawerClosed(drawer);
            }
            listener.onDrawerStateChanged(0);
        }
    }

    private View findDrawer(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isDrawer(child) && side == (Gravity.getAbsoluteGravity(gravity(child), getLayoutDirection())
                    & Gravity.HORIZONTAL_GRAVITY_MASK)) {
                return child;
            }
        }
        return null;
    }

    private boolean isDrawer(View child) {
        int g = Gravity.getAbsoluteGravity(gravity(child), getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return g == Gravity.LEFT || g == Gravity.RIGHT;
    }

    private static int gravity(View child) {
        return child.getLayoutParams() instanceof LayoutParams ? ((LayoutParams) child.getLayoutParams()).gravity : Gravity.NO_GRAVITY;
    }
}
