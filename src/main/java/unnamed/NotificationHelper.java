/*
 * The update notification channel, and builders tied to it (API 26+).
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationHelper {
    public static final String CHANNEL_ID = "updates";

    /**
     * The channel id is CHANNEL_ID, the same one newBuilder passes, and its display name is the
     * fixed Unicode string below; importance is the default level.
     */
    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc",
                NotificationManager.IMPORTANCE_DEFAULT);
    }

    /**
     * Needs API 26, where Notification.Builder takes a channel id; notifications built here post
     * to the channel from createChannel.
     */
    public static Notification.Builder newBuilder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
