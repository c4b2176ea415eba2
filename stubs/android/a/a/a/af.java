// Stands in for the old Android support library's NotificationCompat under its obfuscated name; the app also names
// it by its real name, android.support.v4.app.NotificationCompat, which does the work.
package android.a.a.a;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

public class af extends NotificationCompat {

    /** NotificationCompat.Builder */
    public static class d_2 extends NotificationCompat.Builder {
        public d_2(Context context) {
            super(context);
        }

        /** setContentTitle (its callers, the sync and transfer notifications, name it b) */
        @Override
        public NotificationCompat.Builder b(CharSequence title) { return super.a(title); }

        /** setContentText */
        @Override
        public NotificationCompat.Builder a(CharSequence text) { return super.b(text); }
    }
}
