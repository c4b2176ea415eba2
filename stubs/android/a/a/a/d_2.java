// Stands in for the old Android support library's ActivityCompat under its obfuscated names; the app also names it
// by its real name, android.support.v4.app.ActivityCompat, which does the work.
package android.a.a.a;

import android.app.Activity;
import android.support.v4.app.ActivityCompat;

public class d_2 extends ActivityCompat {

    /** shouldShowRequestPermissionRationale */
    public static boolean a(Activity activity, String permission) {
        return shouldShowRequestPermissionRationale(activity, permission);
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        requestPermissions(activity, permissions, requestCode);
    }

    /** ActivityCompat.OnRequestPermissionsResultCallback */
    public interface a_2 extends ActivityCompat.OnRequestPermissionsResultCallback {
    }
}
