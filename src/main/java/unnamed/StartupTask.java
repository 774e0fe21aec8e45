/*
 * With kind 0 it asks the activity's UpdateChecker to check for updates. Otherwise it may start a
 * background install of an APK that was already downloaded.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import com.obvovia.superapp.MainActivity;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StartupTask implements Runnable {
    public final int kind;
    public final Object owner;

    public StartupTask(final Object owner, final int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        File ready;
        if (this.kind == 0) {
            ((MainActivity) ((OfflineVault) this.owner).prefs).updater.checkForUpdates();
            return;
        }
        // Installs an already downloaded update in the background when possible.
        final Context context = (Context) this.owner;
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
