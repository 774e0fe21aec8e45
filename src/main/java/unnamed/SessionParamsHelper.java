/*
 * Marks a package-installer session as not needing user confirmation by setting
 * USER_ACTION_NOT_REQUIRED on its parameters.
 */
package unnamed;

import android.content.pm.PackageInstaller;

public abstract class SessionParamsHelper {

    public static void setUserActionNotRequired(PackageInstaller.SessionParams args) {
        args.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
