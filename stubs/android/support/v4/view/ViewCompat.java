// Stands in for the old Android support library's ViewCompat (android.support.v4.view.ViewCompat), with the member
// the app calls: it sets the delegate on the framework View.
package android.support.v4.view;

import android.view.View;

public class ViewCompat {

    public static void setAccessibilityDelegate(View view, AccessibilityDelegateCompat delegate) {
        view.setAccessibilityDelegate(delegate == null ? null : delegate.bridge);
    }
}
