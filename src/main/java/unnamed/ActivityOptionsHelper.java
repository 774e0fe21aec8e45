/*
 * Toggles identity sharing on the options; the platform method exists from API 34.
 */
package unnamed;

import android.app.ActivityOptions;

public abstract class ActivityOptionsHelper {
    public static void setShareIdentity(ActivityOptions activityOpts, boolean share) {
        activityOpts.setShareIdentityEnabled(share);
    }
}
