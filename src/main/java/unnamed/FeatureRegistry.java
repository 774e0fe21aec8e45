/*
 * The feature table that WebViewSupport.isFeatureSupported scans: each entry registers itself in
 * TrustedFeature.instances when this class is initialized.
 */
package unnamed;

public abstract class FeatureRegistry {
    /** A feature that exists only in WebView's support-library glue: the glue's list decides. */
    public static class GlueFeature extends TrustedFeature {
        public GlueFeature(String name) {
            super(name, name);
        }

        @Override
        public boolean isAvailable() {
            return false;
        }

        public boolean isSupported() {
            return isAvailable() || isTrusted();
        }
    }

    public static final GlueFeature webMessageListener = new GlueFeature("WEB_MESSAGE_LISTENER");
    public static final GlueFeature postMessageFeature = new GlueFeature("POST_WEB_MESSAGE");
    public static final GlueFeature multiProcessFeature = new GlueFeature("MULTI_PROCESS");
    public static final AlgorithmicDarkeningFeature darkeningFeature = new AlgorithmicDarkeningFeature();
    public static final Feature firstFeature = new MultiProcessFeature(null, "MULTI_PROCESS", 0);
}
