package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's notification helper, which no registry here serves as a
 * jar: its builder hands each call on to android.app.Notification.Builder.
 */
public class x_2 {

    public static class b_2 {
        private final Notification.Builder builder;

        public b_2(Context context) {
            builder = new Notification.Builder(context);
        }

        /** Small icon. */
        public b_2 a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Title. */
        public b_2 a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public b_2 b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Content intent. */
        public b_2 a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification b() {
            return builder.build();
        }
    }
}
