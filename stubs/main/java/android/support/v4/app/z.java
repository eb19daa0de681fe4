/*
 * Stand-in for the support library's notification compat class, under its shrunk name. Its
 * builder hands every call on to android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class z {
    public static class b {
        private final Notification.Builder builder;

        public b(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Large icon. */
        public b a(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Small icon. */
        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Ticker. */
        public b c(CharSequence text) {
            builder.setTicker(text);
            return this;
        }

        /** When. */
        public b a(long when) {
            builder.setWhen(when);
            return this;
        }

        /** Title. */
        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content intent. */
        public b a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Auto-cancel. */
        public b a(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Builds the notification. */
        public Notification a() {
            return builder.build();
        }
    }
}
