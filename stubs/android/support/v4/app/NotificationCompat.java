// Stands in for the old Android support library's NotificationCompat under its real name; its members are named
// the obfuscated way the app calls them (the same class is also named android.a.a.a.af). The Builder hands each
// setting to the framework Notification.Builder. Its callers under this name (the permission notification, the
// invitation notification of one entry) set the title with a(CharSequence), the text and ticker with b and d;
// af.d_2's callers (sync, transfer) name them the other way round.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setContentTitle */
        public Builder a(CharSequence title) { builder.setContentTitle(title); return this; }

        /** setContentText */
        public Builder b(CharSequence text) { builder.setContentText(text); return this; }

        /** setContentInfo */
        public Builder c(CharSequence info) { builder.setContentInfo(info); return this; }

        /** setTicker */
        public Builder d(CharSequence tickerText) { builder.setTicker(tickerText); return this; }

        /** setSmallIcon */
        public Builder a(int icon) { builder.setSmallIcon(icon); return this; }

        /** setColor */
        public Builder b(int argb) { builder.setColor(argb); return this; }

        /** setWhen */
        public Builder a(long when) { builder.setWhen(when); return this; }

        /** setOngoing */
        public Builder a(boolean ongoing) { builder.setOngoing(ongoing); return this; }

        /** setAutoCancel */
        public Builder b(boolean autoCancel) { builder.setAutoCancel(autoCancel); return this; }

        /** setContentIntent */
        public Builder a(PendingIntent intent) { builder.setContentIntent(intent); return this; }

        /** setDeleteIntent */
        public Builder b(PendingIntent intent) { builder.setDeleteIntent(intent); return this; }

        /** setProgress */
        public Builder a(int max, int progress, boolean indeterminate) { builder.setProgress(max, progress, indeterminate); return this; }

        /** setStyle */
        public Builder a(BigTextStyle style) { builder.setStyle(style.style); return this; }

        /** getNotification (the form used before API 16) */
        @SuppressWarnings("deprecation")
        public Notification a() { return builder.getNotification(); }

        /** build */
        public Notification b() { return builder.build(); }
    }

    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** bigText */
        public BigTextStyle a(CharSequence text) { style.bigText(text); return this; }
    }
}
