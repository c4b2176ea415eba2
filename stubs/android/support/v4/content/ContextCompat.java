// Stands in for the old Android support library's ContextCompat (android.support.v4.content.ContextCompat); the framework
// Context does the work.
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
