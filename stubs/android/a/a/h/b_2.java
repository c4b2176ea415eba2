// Stands in for the old Android support library's DrawerLayout (android.support.v4.widget.DrawerLayout) under the
// obfuscated names the app calls: a framework FrameLayout whose children laid out with a left/right (start/end)
// gravity are drawers, opened and closed by showing them and making them invisible (still laid out, as the real one keeps
// closed drawers laid out off-screen) and reported to a listener.
package android.a.a.h;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class b_2 extends FrameLayout {

    /** DrawerLayout.DrawerListener; every callback may be left out. */
    public interface f {
        /** onDrawerOpened */
        default void a(View drawerView) {}

        /** onDrawerClosed */
        default void b(View drawerView) {}

        /** onDrawerSlide */
        default void a(View drawerView, float slideOffset) {}

        /** onDrawerStateChanged */
        default void a(int newState) {}
    }

    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    public static final int LOCK_MODE_LOCKED_OPEN = 2;

    private f listener;
    private int lockMode = LOCK_MODE_UNLOCKED;
    private Drawable shadow;

    public b_2(Context context) {
        super(context);
    }

    public b_2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public b_2(Context context, AttributeSet attrs, int defStyle) {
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

    public void setDrawerListener(f listener) {
        this.listener = listener;
    }

    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
            b();
        } else if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            for (int i = 0; i < getChildCount(); i++) {
                if (isDrawer(getChildAt(i))) {
                    setOpen(getChildAt(i), true);
                }
            }
        }
    }

    /** setDrawerShadow: the drawable drawn over an open drawer's edge */
    public void a(int resId, int gravity) {
        shadow = getContext().getDrawable(resId);
    }

    /** closeDrawers */
    public void b() {
        if (lockMode == LOCK_MODE_LOCKED_OPEN) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (isDrawer(getChildAt(i))) {
                setOpen(getChildAt(i), false);
            }
        }
    }

    /** isDrawerOpen(gravity) */
    public boolean g(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && j(drawer);
    }

    /** isDrawerOpen(drawer) */
    public boolean j(View drawer) {
        return drawer != null && isDrawer(drawer) && drawer.getVisibility() == View.VISIBLE;
    }

    /** isDrawerVisible(drawer) */
    public boolean k(View drawer) {
        return drawer != null && drawer.isShown();
    }

    /** openDrawer(gravity) / closeDrawer(gravity), used by the drawer toggle */
    public void setDrawerOpen(int gravity, boolean open) {
        View drawer = findDrawer(gravity);
        if (drawer != null && (lockMode == LOCK_MODE_UNLOCKED || open == (lockMode == LOCK_MODE_LOCKED_OPEN))) {
            setOpen(drawer, open);
        }
    }

    private void setOpen(View drawer, boolean open) {
        if (j(drawer) == open) {
            return;
        }
        drawer.setVisibility(open ? View.VISIBLE : View.INVISIBLE);
        drawer.bringToFront();
        if (shadow != null) {
            drawer.setForeground(open ? shadow : null);
        }
        if (listener != null) {
            listener.a(drawer, open ? 1f : 0f);
            if (open) {
                listener.a(drawer);
            } else {
                listener.b(drawer);
            }
            listener.a(0);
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
