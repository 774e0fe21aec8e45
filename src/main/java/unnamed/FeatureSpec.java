/*
 * Marker of the WebView features that TrustedFeature registers and WebViewSupport scans.
 */
package unnamed;

public interface FeatureSpec {
}
