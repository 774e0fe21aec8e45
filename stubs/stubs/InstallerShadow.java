/*
 * STAND-IN device part: Robolectric's PackageInstaller lacks commitSessionAfterInstallConstraintsAreMet
 * (API 34). On this device the constraints count as met at once, so the session is committed.
 */
package stubs;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.class)
public class InstallerShadow extends ShadowPackageInstaller {
    @RealObject PackageInstaller installer;

    @Implementation(minSdk = 34)
    protected void commitSessionAfterInstallConstraintsAreMet(int sessionId, IntentSender statusReceiver,
            PackageInstaller.InstallConstraints constraints, long timeoutMillis) throws IOException {
        installer.openSession(sessionId).commit(statusReceiver);
    }
}
