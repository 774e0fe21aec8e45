/*
 * The WebViewProviderFactory used when WebView's support-library glue is missing: it offers no
 * features, so nothing asks it for a provider or the statics.
 */
package unnamed;

import android.webkit.WebView;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class NoOpProviderFactory implements WebViewProviderFactory {
    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        throw new UnsupportedOperationException("no WebView glue");
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        throw new UnsupportedOperationException("no WebView glue");
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[0];
    }
}
