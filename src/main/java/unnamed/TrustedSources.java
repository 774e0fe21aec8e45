/*
 * Builds, once at class initialization, the set of names from FactoryHolder.factory.getSupportedFeatures()
 * that TrustedFeature.isTrusted checks against.
 */
package unnamed;

import java.util.Arrays;
import java.util.HashSet;

public abstract class TrustedSources {
    public static final HashSet trustedSet = new HashSet<>(Arrays.asList(FactoryHolder.factory.getSupportedFeatures()));
}
