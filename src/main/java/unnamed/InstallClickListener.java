/*
 * Handles the install button of the ready-APK dialog. It looks up the ready file again and
 * restarts a check if the file is gone. Otherwise it shows the consent dialog or queues
 * UpdateDownloadTask in mode 1 on the executor to install the file.
 */
package unnamed;

import android.content.DialogInterface;

import java.io.File;

public final class InstallClickListener implements DialogInterface.OnClickListener {
    public final UpdateChecker owner;
    /**
     * Gets the api26Gate value from UpdateCheckTask; when true, a tap leads to the consent dialog
     * instead of installing.
     */
    public final boolean installNow;
    public final UpdateInfo info;
    public InstallClickListener(UpdateChecker owner, boolean installNow, UpdateInfo info) {
        this.owner = owner;
        this.installNow = installNow;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        UpdateChecker self = owner;
        File file = UpdateChecker.getReadyApk(self.activity);
        if (file == null) {
            // فایل آماده دیگر وجود ندارد.
            self.checkForUpdates();
            return;
        }
        UpdateInfo info = this.info;
        if (installNow) {
            owner.showConsentDialog(info);
        } else {
            UpdateDownloadTask task = new UpdateDownloadTask(self, file, info.versionName);
            self.executor.execute(task);
        }
    }
}
