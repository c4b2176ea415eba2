// Stands in for the old Android support library's ContextCompat under its obfuscated names; the app also names it
// by its real name, android.support.v4.content.ContextCompat, which does the work.
package android.a.a.b;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class a_2 extends ContextCompat {

    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }
}
