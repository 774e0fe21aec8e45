/*
 * Implemented by AssetPathHandler over WebView's support-library glue, or by NoOpProviderFactory
 * when that glue is missing. FactoryHolder picks one.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/**
 * Provider of the WebView support-library objects.
 */
public interface WebViewProviderFactory {

    WebViewProviderBoundaryInterface createWebView(WebView webView);

    StaticsBoundaryInterface getStatics();

    String[] getSupportedFeatures();

}
