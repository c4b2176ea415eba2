// Stands in for the old Android support library's ViewCompat (android.support.v4.view.ViewCompat) under the
// obfuscated names the app calls; the framework View does the work.
package android.a.a.g;

import android.view.View;

public class t {

    /** setAccessibilityDelegate */
    public static void a(View view, b_2 delegate) {
        view.setAccessibilityDelegate(delegate == null ? null : delegate.bridge);
    }
}
