/*
 * Handles install-session status broadcasts from PackageInstaller. When the installer needs the
 * user's confirmation, the confirm intent it carries is either launched at once or, for a session
 * marked as background while the main activity is not started, posted as a notification. The
 * notification is also the fallback when launching the intent throws. Failures show a toast unless
 * the session is in background mode, and success shows nothing. The only shared state is
 * MainActivity's static isStarted flag, which that activity's onStart and onStop toggle.
 */
package com.obvovia.superapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

import unnamed.NotificationHelper;

public class InstallReceiver extends BroadcastReceiver {

    /**
     * Static, so it can be called both from onReceive and as a fallback. Every exception is
     * swallowed, so a failed notification never crashes the receiver.
     */
    public static void showUpdateReadyNotification(Context ctx, Intent confirmIntent) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // getSystemService can return null, and then nothing is shown.
            if (nm == null) return;

            // اندروید ۸+ بدون NotificationChannel، نوتیفیکیشن نمایش نمی‌دهد.
            if (Build.VERSION.SDK_INT >= 26) {
                // The channel must be registered before notify on API 26+.
                nm.createNotificationChannel(NotificationHelper.createChannel());
            }

            // Fixed request code 8 with FLAG_UPDATE_CURRENT means a newer confirm intent replaces
            // the extras of the earlier PendingIntent instead of adding a second one.
            // FLAG_IMMUTABLE keeps the intent from being changed by whoever fires it.
            PendingIntent pi = PendingIntent.getActivity(
                    ctx, 8, confirmIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // On API 26+ the builder comes from the helper, tied to its channel. Older versions
            // use a plain builder, which needs no channel.
            Notification n = (Build.VERSION.SDK_INT >= 26 ? NotificationHelper.newBuilder(ctx) : new Notification.Builder(ctx))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("\u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647\u0654 \u0646\u0648\u0627 \u0622\u0645\u0627\u062f\u0647 \u0627\u0633\u062a")
                    .setContentText("\u0628\u0631\u0627\u06cc \u0646\u0635\u0628 \u0628\u0632\u0646\u06cc\u062f\u061b \u0631\u0648\u06cc \u0647\u0645\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0646\u0635\u0628 \u0645\u06cc\u200c\u0634\u0648\u062f.")
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build();
            // The fixed id 1201 makes repeated notifications replace one another instead of
            // stacking.
            nm.notify(1201, n);
        } catch (Exception ignored) {}
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        // A missing status defaults to STATUS_FAILURE, so a malformed broadcast falls into the
        // failure toast.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The "cafe_bg" flag defaults to false, so sessions without it get foreground behaviour: a
        // direct launch and failure toasts.
        boolean bg = intent.getBooleanExtra("cafe_bg", false);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // A null confirm intent is ignored silently, with no notification or toast.
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is required because the receiver's context is not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Both conditions must hold. If the app is visible, even a background session
                // opens the confirm screen directly.
                if (bg && !MainActivity.isStarted) {
                    // وقتی برنامه در پس‌زمینه است، به‌جای باز کردن صفحهٔ تأیید، نوتیفیکیشن نشان داده می‌شود.
                    showUpdateReadyNotification(ctx, confirm);
                } else {
                    try {
                        // Starting an activity from the background can throw, and the catch turns
                        // that into the notification instead.
                        ctx.startActivity(confirm);
                    } catch (Exception ignored) {
                        showUpdateReadyNotification(ctx, confirm);
                    }
                }
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            // در حالت پس‌زمینه پیامی نشان داده نمی‌شود.
            if (bg) return;
            // Aborted is handled first and returns, so it gets only the short toast, never the
            // long failure one.
            if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                Toast.makeText(ctx, "\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0644\u063a\u0648 \u0634\u062f.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(ctx,
                    "\u0646\u0635\u0628 \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f. \u062f\u0648\u0628\u0627\u0631\u0647 \u00ab\u0628\u0631\u0631\u0633\u06cc \u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc\u00bb \u0631\u0627 \u0628\u0632\u0646\u06cc\u062f.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
