// Stands in for the old Android support library's AccessibilityDelegateCompat
// (android.support.v4.view.AccessibilityDelegateCompat) under the obfuscated names the app overrides. It is
// carried by a framework View.AccessibilityDelegate whose default behaviour it hands back to.
package android.a.a.g;

import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;

public class b_2 {

    final Bridge bridge = new Bridge();

    /** onRequestSendAccessibilityEvent */
    public boolean a(ViewGroup host, View child, AccessibilityEvent event) {
        return bridge.base(host, child, event);
    }

    final class Bridge extends View.AccessibilityDelegate {
        @Override
        public boolean onRequestSendAccessibilityEvent(ViewGroup host, View child, AccessibilityEvent event) {
            return b_2.this.a(host, child, event);
        }

        boolean base(ViewGroup host, View child, AccessibilityEvent event) {
            return super.onRequestSendAccessibilityEvent(host, child, event);
        }
    }
}
