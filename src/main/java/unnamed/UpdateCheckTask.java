/*
 * Runs an update check in two steps, chosen by step. Step 0 decides whether an update is available
 * and posts a new task with step 1 to the owner's main handler. That task carries the result in
 * the netCheck field. Step 1 clears the owner's checking flag and, when the checks allow, builds a
 * dialog offering the downloaded version. The dialog's buttons pass control to
 * InstallClickListener and UpdateDialogListener.
 */
package unnamed;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.os.Build;

import com.obvovia.superapp.MainActivity;

public final class UpdateCheckTask implements Runnable {
    /**
     * A value of 0 selects the check; any other value selects the result handling that builds the
     * dialog.
     */
    public final int step;
    public final UpdateChecker owner;
    /**
     * In a step 0 task, whether to check online rather than only look for a ready APK. In a step 1
     * task this field holds the check result.
     */
    public final boolean netCheck;
    public UpdateCheckTask(UpdateChecker owner, boolean netCheck, int step) {
        this.owner = owner;
        this.netCheck = netCheck;
        this.step = step;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0: {
                MainActivity ctx = owner.activity;
                // نتیجهٔ بررسی روی رشتهٔ اصلی با گام ۱ پردازش می‌شود.
                boolean hasUpdate = netCheck ? UpdateChecker.checkAndUpdate(ctx)
                        : UpdateChecker.getReadyApk(ctx) != null;
                owner.mainHandler.post(new UpdateCheckTask(owner, hasUpdate, 1));
                return;
            }
            default: {
                // The flag is cleared before any early return, so a later check can start even
                // when no dialog is shown.
                owner.checking = false;
                boolean hasUpdate = netCheck;
                MainActivity ctx = owner.activity;
                // There is no dialog when there is no update, when the activity is finishing, or
                // when canInstallPackages reports true.
                if (!hasUpdate || ctx.isFinishing()
                        || UpdateChecker.canInstallPackages(ctx)) {
                    return;
                }
                // Missing preferences read as 0, so with no snooze stored the snooze test below
                // fails unless ready_code is also 0.
                int readyCode = owner.preferences.getInt("ready_code", 0);
                int snoozedCode = owner.preferences.getInt("snoozed_code", 0);
                // Snoozed at day 0, a step 1 run on day 2 stays silent and one on day 3 shows the
                // dialog. A different ready_code shows it at once.
                long snoozedAt = owner.preferences.getLong("snoozed_at", 0L);
                // یادآوری بعد از سه روز.
                if (snoozedCode == readyCode
                        && System.currentTimeMillis() - snoozedAt < 3L * AlarmManager.INTERVAL_DAY) {
                    return;
                }
                UpdateInfo info = new UpdateInfo();
                info.versionCode = readyCode;
                info.versionName = owner.preferences.getString("ready_name", "");
                // needsInstallPermission is true only on Android 8.0+ when the app may not yet
                // request package installs. InstallClickListener takes it over. On Android 12+ it also
                // appends the one-time permission hint to the message.
                boolean needsInstallPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        && !ctx.getPackageManager().canRequestPackageInstalls();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                        .setTitle("نسخهٔ تازهٔ اپ نمونه")
                        .setMessage("نسخهٔ " + UpdateChecker.toPersianDigits(info.versionName)
                                + " دانلود شده و آمادهٔ نصب است؛ روی همین برنامه نصب می‌شود"
                                + " و اطلاعات و ورود شما می‌ماند." + (needsInstallPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                        ? "\n\nیک بار اجازهٔ «نصب برنامه‌های ناشناس» را برای اپ نمونه روشن کنید؛ از آن به بعد نسخه‌های تازه بی‌صدا و خودکار نصب می‌شوند."
                                        : ""))
                        .setPositiveButton("نصب", new InstallClickListener(owner, needsInstallPermission, info))
                        .setNegativeButton("بعداً", new UpdateDialogListener(owner, info, 1));
                owner.showDialog(builder.create());
                return;
            }
        }
    }
}
