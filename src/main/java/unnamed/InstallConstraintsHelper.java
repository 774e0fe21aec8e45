/*
 * Static helpers for PackageInstaller install constraints. One creates a constraints builder.
 * Another commits an existing session so the installer applies it once the constraints hold,
 * reporting through the given IntentSender.
 */
package unnamed;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

public abstract class InstallConstraintsHelper {

    public static PackageInstaller.InstallConstraints.Builder newConstraintsBuilder() {
        return new PackageInstaller.InstallConstraints.Builder();
    }

    /**
     * Commit a session only when the given install constraints are met.
     *
     * @param intentSender the {@link IntentSender} to start applying the install constraints
     * @param installConstraints the requirements that need to be met for any success and failure
     *     callback to be triggered
     */
    public static void commitAfterConstraints(
        PackageInstaller packageInstaller,
        int sessionId,
        IntentSender intentSender,
        PackageInstaller.InstallConstraints installConstraints) {
      // Checking for install constraints with the duration of 7 days and then calling back
      // the given {@link IntentSender} for success/failure.
      packageInstaller.commitSessionAfterInstallConstraintsAreMet(
          sessionId,
          intentSender,
          installConstraints,
          604800000L);
    }
}
