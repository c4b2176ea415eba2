// Stands in for the old Android support library's ViewCompat under its real name (also named android.a.a.g.t),
// which sets the delegate on the framework View.
package android.support.v4.view;

import android.a.a.g.b_2;
import android.a.a.g.t;
import android.view.View;

public class ViewCompat {

    public static void setAccessibilityDelegate(View view, b_2 delegate) {
        t.a(view, delegate);
    }
}
