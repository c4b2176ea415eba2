/*
 * Accessibility delegate for a list backed by a CmisListAdapter. While the adapter reports
 * filtering, it drops accessibility focus and focus-cleared events from child views and clears the
 * adapter's focus flag. Every other event, and every event when there is no adapter or no
 * filtering, goes to the default handling.
 */
package com.evnetia.android.cmis.client.adapter;

import android.support.v4.view.AccessibilityDelegateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

import com.talrania.android.utils.logging.Log2;

public class AccessibilityGroupFilter extends AccessibilityDelegateCompat {

    private static final Log2 log = Log2.getLogger(AccessibilityGroupFilter.class);
    private CmisListAdapter host = null;

    public AccessibilityGroupFilter(final CmisListAdapter host)    {
        this.host        = host;
    }

    @Override
    public boolean onRequestSendAccessibilityEvent(final ViewGroup viewGroup, final View child, final AccessibilityEvent event) {
        boolean forwardToTalkBack = true;

        //while the adapter filters: drop the accessibility focus events
        if(  this.host != null &&
             this.host.isAccessibilityFiltered() ){

            if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED) {
                forwardToTalkBack = false;
            } else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                this.host.setAccessibilityFocused(false);
                forwardToTalkBack = false;
            }
        }

        // Returning false without calling super stops the event from travelling further up.
        // Forwarded events get whatever the default implementation returns.
        return forwardToTalkBack ? super.onRequestSendAccessibilityEvent(viewGroup, child, event) : forwardToTalkBack;
    }

}
