/*
 * Fills a flow layout from a ListAdapter, with optional header views before the adapter's views
 * and footer views after them. setAdapter registers an observer and makes one reuse list per view
 * type, then forces a rebuild. Adapter notifications go through the observer as rising version
 * numbers, and refresh rebuilds only for a version it has not handled yet. A rebuild detaches
 * every child and reattaches headers, then one view per adapter item with earlier views reused as
 * convertView, then footers; detached views that were not reattached are released.
 */
package com.talrania.android.utils.ui.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class AdapterFlowLayout extends FlowLayout implements Runnable {
    /**
     * Each header and footer is also a direct child, so it shows before any rebuild; every rebuild
     * puts headers first and footers last.
     */
    protected List<View> footers = null;
    protected List<View> headers = null;
    protected ListAdapter adapter = null;
    private AdapterObserver observer = null;
    /**
     * One reuse list per adapter view type, indexed by getItemViewType. It is null before an
     * adapter is set and again after clearAll; while it is null, a rebuild adds no adapter views.
     */
    private ScrapViews[] scrapViews = null;
    private int dataVersion = 0;

    public AdapterFlowLayout(Context context) {
        super(context);
        init(context);
    }

    public AdapterFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void attachView(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = generateDefaultLayoutParams();
        }
        addViewInLayout(view, -1, p, false);
    }

    protected void refresh(int version) {
        // a negative version forces a rebuild; otherwise only newer data versions do
        if (version < 0 || version > dataVersion) {
            // When attached, the rebuild is posted to the view's handler; otherwise it runs at
            // once.
            if (getHandler() != null) {
                getHandler().post(this);
            } else {
                run();
            }
        }
        if (version > 0)
            dataVersion = version;
    }

    /**
     * The insert index places the new header right after the headers added before it.
     */
    public void addHeader(View view) {
        if (headers == null) {
            headers = new ArrayList<>(5);
        }
        headers.add(view);
        addView(view, headers.size() - 1);
    }

    public void removeHeader(View view) {
        if (headers != null) {
            headers.remove(view);
            this.removeView(view);
        }
    }

    /**
     * Forgets headers, footers and reusable views without removing any child, so the next rebuild
     * reattaches none of them and releases them all.
     */
    public void clearAll() {
        if (footers != null) {
            footers.clear();
        }

        if (headers != null) {
            headers.clear();
        }

        if (scrapViews != null) {
            for (ScrapViews scrap : scrapViews) {
                scrap.clear();
            }

            scrapViews = null;
        }
    }

    protected void init(Context context) {

        setGravity(Gravity.LEFT);
        setChildGravity(Gravity.CENTER);
        observer = new AdapterObserver(this);
    }

    public void addFooter(View view) {
        if (footers == null) {
            footers = new ArrayList<>(5);
        }
        footers.add(view);
        addView(view);
    }

    public void removeFooter(View view) {
        if (footers != null) {
            footers.remove(view);
            this.removeView(view);
        }
    }

    public int getFooterCount() {
        return footers != null ? footers.size() : 0;
    }

    public int getHeaderCount() {
        return headers != null ? headers.size() : 0;
    }

    @Override
    public void run() {
        requestLayout();
        invalidate();
        // Children are detached rather than removed, then reattached in order: headers, adapter
        // items, footers. Those left out are released at the end.
        View[] detached = new View[getChildCount()];
        for (int i = 0; i < detached.length; i++) {
            detached[i] = getChildAt(i);
        }
        detachViewsFromParent(0, detached.length);
        if (headers != null)
            for (View view : headers) {
                attachView(view);
            }
        if (scrapViews != null) {
            // reuse previously created views per view type
            int[] currentPositions = new int[scrapViews.length];

            // The n-th item of a type receives that type's n-th earlier view as convertView. With
            // item types 0, 1, 0, the items get scrap 0 entry 0, scrap 1 entry 0 and scrap 0 entry
            // 1. A missing entry is created by the adapter and kept for later rebuilds.
            for (int i = 0; i < adapter.getCount(); i++) {
                int type = adapter.getItemViewType(i);
                View view;
                ScrapViews scrap = scrapViews[type];
                if (scrap.size() > currentPositions[type]) {
                    View scrapView = scrap.get(currentPositions[type]);
                    view = adapter.getView(i, scrapView, this);
                } else {
                    view = adapter.getView(i, null, this);
                    scrap.add(view);
                }
                currentPositions[type]++;
                attachView(view);
            }
        }

        if (footers != null) {
            for (View view : footers) {
                attachView(view);
            }
        }
        // Reattached views have this layout as their parent again, so only the rest are released.
        for (View view : detached) {
            if (view.getParent() == null) {
                removeDetachedView(view, false);
            }
        }
    }

    /**
     * The adapter must not be null. The old adapter stops notifying this layout, and the reuse
     * lists start empty so that no view from another adapter is handed over. A rebuild is then
     * forced.
     */
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        this.adapter.registerDataSetObserver(observer);
        scrapViews = new ScrapViews[this.adapter.getViewTypeCount()];
        for (int i = 0; i < scrapViews.length; i++) {
            scrapViews[i] = new ScrapViews();
        }

        refresh(-1);
    }

    private static final class ScrapViews extends ArrayList<View> {
        ScrapViews() {
            super(20);
        }
    }

    /**
     * Each notification bumps the counter and posts run, and run sends whatever the counter holds
     * when it executes. Two changes before the posts execute both send 2, so refresh ignores the
     * second one.
     */
    private static class AdapterObserver extends DataSetObserver implements Runnable {
        private final AdapterFlowLayout owner;
        private int version = 0;

        AdapterObserver(AdapterFlowLayout view) {
            owner = view;
        }

        @Override
        public void onChanged() {
            version++;
            Handler handler = owner.getHandler();
            if (handler != null) {
                handler.post(this);
            } else {
                run();
            }
        }

        @Override
        public void onInvalidated() {
            version++;
            Handler handler = owner.getHandler();
            if (handler != null) {
                handler.post(this);
            } else {
                run();
            }
        }

        @Override
        public void run() {
            owner.refresh(version);
        }
    }
}
