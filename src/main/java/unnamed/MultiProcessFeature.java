/*
 * Reports multi-process mode only when the base check passes and MULTI_PROCESS is supported, then
 * reads the answer from the WebView factory's statics.
 */
package unnamed;

/**
 * Reports whether WebView runs in multi-process mode.
 */
public final class MultiProcessFeature extends Feature {

    public MultiProcessFeature(String parentTag, String tag, int order) {
        super(parentTag, tag, order);
    }

    @Override
    public final boolean isEnabled() {
        if (!super.isEnabled() || !WebViewSupport.isFeatureSupported("MULTI_PROCESS")) {
            return false;
        }
        // Support can come from availability alone, so trust is checked again here. Without trust
        // this throws instead of returning false.
        if (!FeatureRegistry.multiProcessFeature.isTrusted()) {
            throw new UnsupportedOperationException(
                    "This method is not supported by the current version of the framework and "
                    + "the current WebView APK");
        }
        return FactoryHolder.factory.getStatics().isMultiProcessEnabled();
    }
}
