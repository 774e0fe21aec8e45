/*
 * Base for named features that add themselves to a shared static set when constructed. It decides
 * trust by looking up the name in TrustedSources.trustedSet.
 */
package unnamed;

import android.os.Build;

import java.util.HashSet;

public abstract class TrustedFeature implements FeatureSpec {
    public static final HashSet instances = new HashSet<>();
    public final String name;
    public final String tag;

    public TrustedFeature(String tag, String name) {
        this.tag = tag;
        this.name = name;
        instances.add(this);
    }

    public abstract boolean isAvailable();

    /**
     * نام در فهرست باشد، یا روی بیلدهای eng/userdebug نامِ همراه با `:dev`.
     */
    public boolean isTrusted() {
        HashSet trusted = TrustedSources.trustedSet;
        String name = this.name;
        if (trusted.contains(name))
            return true;
        String buildType = Build.TYPE;
        // On eng or userdebug builds, a feature named x also counts as trusted when the set
        // contains "x:dev".
        return ("eng".equals(buildType) || "userdebug".equals(buildType))
                && trusted.contains(this.name + ":dev");
    }
}
