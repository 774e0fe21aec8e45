/*
 * Serves three dialog buttons, selected by which. Value 0 moves on to the consent or download
 * dialog. Value 1 records a snooze. Any other value opens the system screen for unknown app
 * sources, falling back to a download page.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final int which;
    public final UpdateChecker owner;
    public final UpdateInfo info;
    public UpdateDialogListener(UpdateChecker owner, UpdateInfo info, int which) {
        this.which = which;
        this.owner = owner;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        switch (which) {
            case 0:
                // On Android 8.0+ without permission to request installs, consent is asked before
                // any download starts.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !owner.activity.getPackageManager().canRequestPackageInstalls()) {
                    owner.showConsentDialog(info);
                } else {
                    owner.showDownloadDialog(info);
                }
                return;
            // Stores the offered version code and the current time. UpdateCheckTask compares these
            // against ready_code to stay silent for three days. apply() saves the values without
            // blocking the click.
            case 1:
                // یادآوری بعد از سه روز.
                owner.preferences.edit()
                        .putInt("snoozed_code", info.versionCode)
                        .putLong("snoozed_at", System.currentTimeMillis())
                        .apply();
                return;
            default: {
                Context context = owner.activity;
                try {
                    context.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                            Uri.parse("package:" + context.getPackageName())));
                } catch (ActivityNotFoundException e) {
                    // بدون صفحهٔ تنظیمات، صفحهٔ دانلود باز می‌شود.
                    owner.pendingUpdate = null;
                    // The fallback uses the info's download URL, or a fixed downloads page when
                    // that URL is null.
                    String url = info.downloadUrl;
                    owner.openInBrowser(url == null ? "https://app.example/downloads/apps/" : url);
                }
                return;
            }
        }
    }
}
