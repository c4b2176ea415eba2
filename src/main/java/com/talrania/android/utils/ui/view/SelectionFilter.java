/*
 * Item-selection listener that also answers whether a position may be selected.
 */
package com.talrania.android.utils.ui.view;

import android.widget.AdapterView;

public interface SelectionFilter extends AdapterView.OnItemSelectedListener {
    public boolean isSelectable(int position);
}
