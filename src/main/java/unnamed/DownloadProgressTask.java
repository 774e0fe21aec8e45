/*
 * Carries one snapshot of download progress and applies it to the owner's progress bar and status
 * text.
 */
package unnamed;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public final class DownloadProgressTask implements Runnable {
    public final UpdateChecker owner;
    public final long downloaded;
    public final long total;
    public DownloadProgressTask(UpdateChecker owner, long downloaded, long total) {
        this.owner = owner;
        this.downloaded = downloaded;
        this.total = total;
    }

    @Override
    public final void run() {
        // اگر پنجره بسته شد یا فعالیت رها شد، UI را لمس نکن.
        if (owner.progressBar == null || owner.statusText == null) return;
        // With a known total, progress is scaled to 0–1000 in long arithmetic and capped at 1000.
        // For example, 3,145,728 of 4,194,304 bytes gives 750. A total of 0 or less keeps the bar
        // as it is and shows only the megabytes downloaded.
        if (total > 0) {
            owner.progressBar.setIndeterminate(false);
            owner.progressBar.setProgress((int) Math.min(1000, downloaded * 1000L / total));
            owner.statusText.setText(UpdateChecker.toPersianDigits(String.format(Locale.US, "%.1f از %.1f مگابایت",
                    downloaded / (1024.0 * 1024.0), total / (1024.0 * 1024.0))));
        } else {
            owner.statusText.setText(UpdateChecker.toPersianDigits(
                    String.format(Locale.US, "%.1f مگابایت", downloaded / (1024.0 * 1024.0))));
        }
    }
}
