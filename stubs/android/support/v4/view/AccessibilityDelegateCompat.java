// Stands in for the old Android support library's AccessibilityDelegateCompat
// (android.support.v4.view.AccessibilityDelegateCompat), with the member the app overrides. It is carried by a
// framework View.AccessibilityDelegate whose default behaviour it hands back to.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

public class AccessibilityDelegateCompat {

    final Bridge bridge = new Bridge();

    public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
        return bridge.base(host, child, event);
    }

    final class Bridge extends View.AccessibilityDelegate {
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            return AccessibilityDelegateCompat.this.onRequestSendAccessibilityEvent(host, child, event);
        }

        boolean base(ViewGroup host, View child, AccessibilityEvent event) {
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }
}
