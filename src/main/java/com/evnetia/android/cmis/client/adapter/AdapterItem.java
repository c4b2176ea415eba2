package com.evnetia.android.cmis.client.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.Objects;

/**
 * The item of an entry list adapter
 */
public abstract class AdapterItem implements View.OnClickListener, View.OnLongClickListener,
        Comparable {

    /**
     * Items compare equal by data through Objects.equal, but matchesData compares by identity. The two can
     * disagree for distinct but equal data.
     */
    private EntryListAdapter adapter = null;

    private boolean selected = false;

    private Object data;

    private ItemHolder holder = null;

    /**
     * Creates the new adapter item
     *
     * @param adapter
     *            The list adapter
     * @param data
     *            The data assigned to the item
     */
    public AdapterItem(EntryListAdapter adapter, Object data) {
        this.adapter = adapter;
        this.data = data;
        selected = false;
    }

    /**
     * Creates the new adapter item
     *
     * @param adapter
     *            The list adapter
     * @param data
     *            The data assigned to the item
     * @param selected
     *            Selected state
     */
    public AdapterItem(EntryListAdapter adapter, Object data, boolean selected) {
        this.adapter = adapter;
        this.data = data;
        this.selected = selected;
    }

    /**
     * Compares the data of this item with the data of another item
     *
     * @param other
     *            Other item
     * @return The comparison result
     */
    public int compareWith(AdapterItem other) {
        // Non-Comparable data compares as 0, and so does a ClassCastException from mismatched data
        // types.
        int result = 0;

        // compare the data
        try {
            if (getData() instanceof Comparable) {
                result = ((Comparable) getData()).compareTo(other.getData());
            } else {
                return 0;
            }
        } catch (ClassCastException e) {
            // ignore
        }

        // return the comparable result
        return result;
    }

    /**
     * Creates the view of the item
     *
     * @param inflater
     *            The inflater
     * @param parent
     *            The parent view
     * @return The created view
     */
    public abstract View createView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Detaches the item from the container
     */
    public void detach() {
        // Afterwards getAdapter() returns null, so click handlers must no longer reach this item.
        this.adapter = null;
        this.data = null;
        this.holder = null;
    }

    /**
     * Binds the view to the holder
     *
     * @param view
     *            The view
     * @param position
     *            The position
     * @param forced
     *            forced refresh
     */
    public abstract void bindView(View view, int position, boolean forced);

    /**
     * Sets the holder
     *
     * @param holder
     *            The new holder
     * @return true in case of a reset
     */
    public boolean setHolder(ItemHolder holder) {
        boolean reassigned = false;

        // Returns false when the holder is unchanged, meaning both are null or they are equal.
        if ((this.holder == null && holder == null)
                || (this.holder != null && this.holder.equals(holder))) {
            return false;
        } else {
            this.holder = holder;
            // The holder shows this item from now on.
            if (holder != null) {
                holder.item = this;
            }
            reassigned = true;
        }

        return reassigned;
    }

    /**
     * Whether we are the same object
     *
     * @param data
     *            The data to check
     * @return true when actually identical
     */
    public boolean matchesData(Object data) {
        return this.data == data;
    }

    /**
     * Sets the selected flag
     *
     * @param selected
     *            The selection state
     * @return whether the state has changed
     */
    public boolean setSelected(boolean selected) {
        if (isSelected() != selected) {
            this.selected = selected;
            return true;
        }

        return false;
    }

    @Override
    public int compareTo(Object another) {
        // The cast is outside compareWith's catch, so comparing with a non-AdapterItem throws
        // ClassCastException.
        return compareWith((AdapterItem) another);
    }

    @Override
    public boolean equals(Object obj) {
        // check if we are the same object
        if (obj == this) {
            return true;
        }

        // check if we are not null
        if (obj == null || !(obj instanceof AdapterItem)) {
            return false;
        } else {
            AdapterItem item = (AdapterItem) obj;

            return Objects.equal(data, item.data);
        }
    }

    /**
     * Whether this item is enabled
     *
     * @return The is enabled state
     */
    public boolean isItemEnabled() {
        return true;
    }

    /**
     * Whether this item is selected
     *
     * @return The is selection state
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * Get the adapter of the item
     *
     * @return The adapter
     */
    public EntryListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Gets the associated holder
     *
     * @return The holder
     */
    public ItemHolder getHolder() {
        return holder;
    }

    /**
     * The position of the item in the list
     *
     * @return The position or -1
     */
    public int getPosition() {
        return getHolder() != null ? getHolder().position : -1;
    }

    @Override
    public void onClick(View v) {
        // we are allowed, when we are the current holder
        if (!isSelected() && isCurrentItem()) {
            getAdapter().onItemClick(this);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // we are allowed, when we are the current holder
        if (!isSelected() && isCurrentItem()) {
            // The long click is consumed unless input is blocked, even when it was not dispatched.
            getAdapter().onItemLongClick(this);
        }

        // only accept long clicks, if input is not blocked
        return !getAdapter().getHost2().isInputBlocked();
    }

    /**
     * Whether we are the current item in the list
     *
     * @return true in case of the current holder is ok
     */
    protected boolean isCurrentItem() {
        // Uses equals, so a holder showing another item with equal data also counts as current.
        return holder != null && (holder.item != null && holder.item.equals(this));
    }

    /**
     * Whether the holder holds the data of this item
     *
     * @return true when the holder holds the data
     */
    protected boolean holdsData() {
        return holder != null ? holder.containsData(data) : false;
    }

    /**
     * Gets the data of the adapter item
     *
     * @return The data
     */
    public Object getData() {
        return data;
    }

    @Override
    public String toString() {
        // Null data gives an empty string.
        return data != null ? data.toString() : "";
    }
}
