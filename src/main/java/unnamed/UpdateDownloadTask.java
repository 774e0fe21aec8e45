/*
 * Runs one of two jobs, fixed by which constructor built it. In mode 0 it reports a check result:
 * an error message, an offer dialog with version, size and notes, or an up-to-date notice. In mode
 * 1, which InstallClickListener queues on the executor, it installs the ready APK through a
 * session. Afterwards it posts DeferredAction on success or TaskRunnable on failure to the main
 * handler.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

import java.io.File;
import java.util.Locale;

public final class UpdateDownloadTask implements Runnable {
    public final int mode;
    public final UpdateChecker owner;
    /**
     * Holds an UpdateInfo in mode 0 and a File in mode 1; run casts according to mode.
     */
    public final Object payload;
    /**
     * In mode 1 this field carries the version name, not an error.
     */
    public final String errorMessage;

    public UpdateDownloadTask(UpdateChecker owner, String errorMessage, UpdateInfo payload) {
        mode = 0;
        this.owner = owner;
        this.errorMessage = errorMessage;
        this.payload = payload;
    }

    public UpdateDownloadTask(UpdateChecker owner, File payload, String versionName) {
        mode = 1;
        this.owner = owner;
        this.payload = payload;
        this.errorMessage = versionName;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Cleared before the finishing check, so a result arriving after the user has left
                // still frees the checker for another check.
                owner.checking = false;
                // اگر کاربر از صفحه رفته، هیچ پنجره‌ای نمایش نمی‌دهیم.
                Activity act = owner.activity;
                if (act.isFinishing()) return;
                if (errorMessage != null) {
                    owner.showMessage("بررسی به‌روزرسانی", errorMessage);
                    return;
                }
                UpdateInfo info = (UpdateInfo) payload;
                // Only a non-null info with versionCode above 15 is offered. Anything else falls
                // through to the up-to-date message.
                if (info != null && info.versionCode > 15) {
                    StringBuilder message = new StringBuilder();
                    message.append("نسخهٔ ").append(UpdateChecker.toPersianDigits(info.versionName)).append(" آماده است");
                    // The size is shown in MiB with one decimal, formatted in Locale.US and then
                    // converted to Persian digits. For example, 5,767,168 bytes becomes 5.5. A
                    // size of 0 or less omits the part in parentheses.
                    if (info.sizeBytes > 0) {
                        message.append(" (")
                                .append(UpdateChecker.toPersianDigits(String.format(Locale.US, "%.1f",
                                        info.sizeBytes / (1024.0 * 1024.0))))
                                .append(" مگابایت)");
                    }
                    message.append(".\n");
                    if (info.releaseNotes != null && !info.releaseNotes.isEmpty()) {
                        message.append("\n").append(info.releaseNotes).append("\n");
                    }
                    message.append("\nروی همین برنامه نصب می‌شود؛ لازم نیست آن را حذف کنید و اطلاعات، بخش‌های آفلاین و ورود شما می‌ماند.");
                    AlertDialog.Builder builder = new AlertDialog.Builder(act)
                            .setTitle("نسخهٔ تازهٔ اپ نمونه")
                            .setMessage(message.toString())
                            .setPositiveButton("به‌روزرسانی", new UpdateDialogListener(owner, info, 0))
                            .setNegativeButton("بعداً", null);
                    owner.showDialog(builder.create());
                    return;
                }
                // The version shown here is a fixed string, not read from the info.
                owner.showMessage("بررسی به‌روزرسانی",
                        "اپ نمونه به‌روز است (نسخهٔ " + UpdateChecker.toPersianDigits("2.3.0") + ").\n"
                                + "نسخه‌های تازه خودکار نصب می‌شوند.");
                return;
            }
            default: {
                File apk = (File) payload;
                String versionName = errorMessage;
                Handler mainHandler = owner.mainHandler;
                try {
                    // Any Exception from the install becomes a TaskRunnable with step 1 on the
                    // main handler, so failures are reported through the main handler.
                    UpdateChecker.installViaSession(owner.activity, apk, false, false);
                    mainHandler.post(new DeferredAction(owner, versionName, 6));
                } catch (Exception ex) {
                    mainHandler.post(new TaskRunnable(owner, 1));
                }
                return;
            }
        }
    }
}
