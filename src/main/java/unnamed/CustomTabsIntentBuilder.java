/*
 * Builds a Custom Tabs VIEW intent; build() hands back the intent and its start options (API 34+
 * options that do not share the app's identity) in a DownloadHelper, as ActivityAction reads them.
 */
package unnamed;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public final class CustomTabsIntentBuilder {
    public final Intent intent = new Intent(Intent.ACTION_VIEW);

    public DownloadHelper build() {
        Bundle session = new Bundle();
        session.putBinder("android.support.customtabs.extra.SESSION", null);
        intent.putExtras(session);
        Bundle startOptions = null;
        if (Build.VERSION.SDK_INT >= 34) {
            ActivityOptions options = ActivityOptionsFactory.createBasicOptions();
            ActivityOptionsHelper.setShareIdentity(options, false);
            startOptions = options.toBundle();
        }
        return new DownloadHelper(intent, startOptions);
    }
}
