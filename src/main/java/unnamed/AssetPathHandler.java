/*
 * One class in five roles, picked by the constructor. () is the offline path handler whose
 * delegate is set to the asset helper; (MainActivity) is the asset helper; (ArrayList) is the
 * interceptor list that AppWebViewClient walks; (OfflineVault) adapts page messages from WebView's
 * glue to the bridge listener; (WebViewProviderFactoryBoundaryInterface) is the provider factory
 * over that glue.
 */
package unnamed;

import android.net.Uri;
import android.webkit.WebView;

import com.obvovia.superapp.MainActivity;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public final class AssetPathHandler implements WebViewProviderFactory, WebMessageListenerBoundaryInterface {
    public Object delegate;

    public AssetPathHandler() {
    }

    public AssetPathHandler(MainActivity activity) {
        this.delegate = activity;
    }

    public AssetPathHandler(ArrayList<PathMatcher> matchers) {
        this.delegate = matchers;
    }

    public AssetPathHandler(OfflineVault listener) {
        this.delegate = listener;
    }

    public AssetPathHandler(WebViewProviderFactoryBoundaryInterface glue) {
        this.delegate = glue;
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        return (WebViewProviderBoundaryInterface) WebViewSupport.createProxy(WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) delegate).createWebView(webView));
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) WebViewSupport.createProxy(StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) delegate).getStatics());
    }

    @Override
    public String[] getSupportedFeatures() {
        // As a message listener it declares no optional features of its own.
        return delegate instanceof WebViewProviderFactoryBoundaryInterface
                ? ((WebViewProviderFactoryBoundaryInterface) delegate).getSupportedFeatures() : new String[0];
    }

    /** A page message: MessageOrDownloadTask answers it on the listener's executor. */
    @Override
    public void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame,
            InvocationHandler replyProxy) {
        OfflineVault listener = (OfflineVault) delegate;
        String data = ((WebMessageBoundaryInterface) WebViewSupport.createProxy(WebMessageBoundaryInterface.class, message)).getData();
        ReplyProxyHolder reply = new ReplyProxyHolder((JsReplyProxyBoundaryInterface)
                WebViewSupport.createProxy(JsReplyProxyBoundaryInterface.class, replyProxy));
        ((ExecutorService) listener.keyStore).execute(
                new MessageOrDownloadTask(listener, String.valueOf(sourceOrigin), data, reply, 0));
    }

    public static String guessMimeType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        switch (ext) {
            case "html": case "htm": return "text/html";
            case "js": return "text/javascript";
            case "css": return "text/css";
            case "json": return "application/json";
            case "svg": case "svgz": return "image/svg+xml";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "woff2": return "font/woff2";
            default: return "application/octet-stream";
        }
    }
}
