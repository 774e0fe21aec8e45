/*
 * Returns a new ActivityOptions from makeBasic with nothing else set.
 */
package unnamed;

import android.app.ActivityOptions;

public abstract class ActivityOptionsFactory {
    public static ActivityOptions createBasicOptions() {
        return ActivityOptions.makeBasic();
    }
}
