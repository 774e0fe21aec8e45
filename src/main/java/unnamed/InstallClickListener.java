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
     * Gets the needsInstallPermission value from UpdateCheckTask; when true, a tap leads to the
     * consent dialog instead of installing.
     */
    public final boolean needsInstallPermission;
    public final UpdateInfo info;
    public InstallClickListener(UpdateChecker owner, boolean needsInstallPermission, UpdateInfo info) {
        this.owner = owner;
        this.needsInstallPermission = needsInstallPermission;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialog, int button) {
        File file = UpdateChecker.getReadyApk(owner.activity);
        if (file == null) {
            // فایل آماده دیگر وجود ندارد.
            owner.checkForUpdates();
            return;
        }
        if (needsInstallPermission) {
            owner.showConsentDialog(info);
        } else {
            UpdateDownloadTask task = new UpdateDownloadTask(owner, file, info.versionName);
            owner.executor.execute(task);
        }
    }
}
