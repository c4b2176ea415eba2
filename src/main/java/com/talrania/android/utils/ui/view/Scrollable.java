/*
 * Contract for a view whose scrolling is driven from outside: offset, enablement and velocity are
 * pushed in, start and end are signalled, and it reports its state.
 */
package com.talrania.android.utils.ui.view;

import android.support.v4.app.FragmentActivity;

public interface Scrollable {
    public void setScrollOffset(float offset);

    public void setScrollEnabled(boolean flag);

    public void setScrollVelocity(float velocity);

    public boolean isScrolling();

    public boolean canFling();

    public FragmentActivity getScroller();

    public void onScrollStart();

    public void onScrollEnd();

    public boolean isAtEnd();

}
