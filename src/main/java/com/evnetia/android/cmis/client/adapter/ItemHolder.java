package com.evnetia.android.cmis.client.adapter;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evnetia.android.cmis.client.ResourceIds.ViewIdResources;

/**
 * Holds the views of one list row, the item it shows and its position. A selected row shows its
 * action buttons; reset hides them again.
 */
public class ItemHolder {
    protected View rootView = null;
    protected View contentView = null;
    protected TextView primaryActionsView = null;
    protected TextView secondaryActionsView = null;
    protected View actionsView = null;

    protected AdapterItem item = null;
    protected int position = -1;

    protected boolean enabledLastTime = false;
    protected AdapterItem entryItemLastTime = null;

    /**
     * Takes the row view and finds the content part and the action buttons in it.
     */
    public void setView(View view) {
        rootView = view;
        contentView = view.findViewById(ViewIdResources.list_entry);
        actionsView = view.findViewById(ViewIdResources.list_entry_actions);
        primaryActionsView = (TextView) view.findViewById(ViewIdResources.entry_action_1);
        secondaryActionsView = (TextView) view.findViewById(ViewIdResources.entry_action_2);
    }

    /**
     * Clears the selection of the row: the actions are hidden and the content is shown again.
     *
     * @param activate whether the row stays activated
     */
    public void reset(boolean activate) {
        if (rootView != null) {
            rootView.setSelected(false);
            rootView.setActivated(activate);
        }
        showActions(false);
    }

    /**
     * A touch on the selected row shows its actions. Returns true when the touch was used for
     * that.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && !isShowingActions() && hasActions()) {
            showActions(true);
            return true;
        }
        return false;
    }

    /**
     * DPAD_LEFT on the selected row shows its actions, BACK hides them.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !isShowingActions() && hasActions()) {
            showActions(true);
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && isShowingActions()) {
            showActions(false);
            return true;
        }
        return false;
    }

    /**
     * Whether the row shows the item holding the given data.
     */
    public boolean containsData(Object data) {
        return item != null && item.matchesData(data);
    }

    private boolean hasActions() {
        return actionsView != null && ((primaryActionsView != null && primaryActionsView.getVisibility() == View.VISIBLE)
                || (secondaryActionsView != null && secondaryActionsView.getVisibility() == View.VISIBLE));
    }

    private boolean isShowingActions() {
        return actionsView != null && actionsView.getVisibility() == View.VISIBLE;
    }

    private void showActions(boolean show) {
        if (actionsView != null) {
            actionsView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (rootView != null && show) {
            rootView.setSelected(true);
        }
    }
}
