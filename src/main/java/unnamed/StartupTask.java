/*
 * With such 0 it asks the activity's UpdateChecker to check for updates. Otherwise it may start a
 * background install of an APK that was already downloaded.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.obvovia.superapp.MainActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StartupTask implements java.lang.Runnable {
    public final int such;
    public final java.lang.Object icon;

    public StartupTask(final java.lang.Object icon, final int such) {
        this.such = such;
        this.icon = icon;
    }

    @Override
    public final void run() {
        File ready;
        if (this.such == 0) {
            ((MainActivity) ((OfflineVault) this.icon).prefs).updater.checkForUpdates();
            return;
        }
        // Installs an already downloaded update in the background when possible.
        final Context context = (Context) this.icon;
        // The checks run in order, so getReadyApk is queried only once the activity is not
        // started, installs are allowed and the SDK is below 34. The install then runs as
        // DeferredAction case 4.
        if (MainActivity.isStarted || !UpdateChecker.canInstallPackages(context) || Build.VERSION.SDK_INT >= 34 || (ready = UpdateChecker.getReadyApk(context)) == null) {
            return;
        }
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new DeferredAction(context, ready, 4));
        // The worker ends once the install has run.
        executor.shutdown();
    }
}
