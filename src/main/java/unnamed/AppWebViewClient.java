/*
 * Drives the activity's WebView through each navigation and decides where requests go.
 * onPageStarted arms a 15-second offline timeout for portal pages, and onPageCommitVisible and
 * onPageFinished cancel it, so the timeout task only runs when a portal page never gets drawn. A
 * main-frame error shows the offline page. A network failure on an HTML request while inside the
 * /app/ section does the same. Requests under registered asset paths are answered from the app's
 * packaged assets. Navigation stays in the WebView only for the portal hosts and the asset host;
 * every other link goes to an external app.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obvovia.superapp.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

public final class AppWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public AppWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

@Override
public final void onPageCommitVisible(WebView view, String url) {
            // اولین محتوای واقعی نمایش داده شد: شبکه در دسترس بوده.
            // offlineShown is set true here and reset to false in onPageStarted, so it records
            // whether the current navigation has drawn anything yet.
            activity.offlineShown = true;
            activity.webView.removeCallbacks(activity.offlineTimeoutTask);
        }

@Override
        public final void onPageFinished(WebView view, String url) {
            // Cancelling again on finish means a page that completes loading never triggers the
            // offline timeout, even if no commit-visible callback came first.
            activity.webView.removeCallbacks(activity.offlineTimeoutTask);
            // کوکی‌ها روی دیسک نوشته شوند
            CookieManager.getInstance().flush();
            // Both prefixes end with a slash. A portal URL ending in "/app" with no trailing slash
            // therefore counts as outside the section and still gets the floating button.
            if (url != null && url.startsWith("https://portal.example/")
                    && !url.startsWith("https://portal.example/app/")) {
                // صفحه‌های سایت بیرون از /app/: دکمهٔ شناور بازگشت به /app/ افزوده می‌شود، مگر از قبل باشد.
                view.evaluateJavascript(
                    "(function(){if(document.getElementById('cw-home-fab')||document.querySelector('[data-cafe-hub]'))return;var a=document.createElement('a');a.id='cw-home-fab';a.href='/app/';a.setAttribute('aria-label','بازگشت به صفحهٔ اول برنامه نمونه');a.textContent='‹ برنامه نمونه';a.style.cssText='position:fixed;left:12px;bottom:12px;z-index:2147483646;padding:9px 14px;border-radius:999px;background:#0f766e;color:#fff;font:700 14px Vazirmatn,Tahoma,sans-serif;text-decoration:none;box-shadow:0 3px 12px rgba(0,0,0,.3);direction:rtl';(document.body||document.documentElement).appendChild(a);})();", null);
            }
        }

@Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            activity.offlineShown = false;
            // Any timeout left from the previous navigation is removed before a new one is posted,
            // so successive navigations never stack pending offline tasks.
            activity.webView.removeCallbacks(activity.offlineTimeoutTask);
            // Only portal pages arm the timeout; asset pages and other hosts load without one.
            if (url != null && url.startsWith("https://portal.example/")) {
                // اگر تا ۱۵ ثانیه صفحه نمایش داده نشد، offlineTimeoutTask اجرا می‌شود
                activity.webView.postDelayed(activity.offlineTimeoutTask, 15000);
            }
        }

@Override
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            String requestUrl = request.getUrl().toString();
            // Ignore errors from local assets
            if (requestUrl.startsWith("https://appassets.androidplatform.net/")) return;
            // خطای فریم اصلی: نمایش صفحهٔ آفلاین.
            if (request.isForMainFrame()) {
                // Returning right away skips the subresource checks below, which only apply to
                // non-main-frame requests.
                activity.showOfflinePage();
                return;
            }
            // اگر ناشی از قطع اتصال باشد، نمایش صفحه آفلاین (Network Errors)
            String acceptHeader = request.getRequestHeaders() != null ? request.getRequestHeaders().get("Accept") : null;
            // A missing header map or a missing Accept header counts as non-HTML, so failures of
            // such requests never show the offline page.
            boolean isHtmlRequest = acceptHeader != null && acceptHeader.startsWith("text/html");

            int errorCode = error.getErrorCode();
            // Host lookup, connect, timeout and I/O failures count as network errors. Any other
            // error code still counts as offline when the activity reports no network.
            boolean isNetworkError = errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_IO;
            boolean isOffline = isNetworkError || !activity.isNetworkAvailable();

            // A null current URL becomes empty, so the prefix test below simply fails and does not
            // throw.
            String currentWebUrl = activity.webView.getUrl() == null ? "" : activity.webView.getUrl();

            // All three conditions must hold. A failing image request never qualifies. An HTML
            // subresource that fails while the page is outside /app/ is ignored.
            if (isHtmlRequest && isOffline && currentWebUrl.startsWith("https://portal.example/app/")) {
                        activity.showOfflinePage();
                return;
            }
        }

@Override
        // درخواست‌هایی که با یکی از مسیرهای ثبت‌شده جور باشند از assetهای برنامه پاسخ داده می‌شوند.
        public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Matchers are tried in list order, and the first one whose authority and path prefix
            // fit answers the request. Returning null lets WebView load the URL normally.
            AssetPathHandler interceptors = activity.interceptors;
            Uri url = request.getUrl();
            for (PathMatcher matcher : (ArrayList<PathMatcher>) interceptors.delegate) {
                boolean isHttp = url.getScheme().equals("http");
                String path = matcher.path;
                AssetPathHandler handler;
                // Only https URLs can match. An http URL, any other scheme, a different authority,
                // or a path outside the matcher's prefix leaves handler null.
                if (isHttp || !url.getScheme().equals("http") && !url.getScheme().equals("https")
                        || !url.getAuthority().equals(matcher.authority) || !url.getPath().startsWith(path)) {
                    handler = null;
                } else {
                    handler = matcher.handler;
                }
                if (handler == null) {
                    continue;
                }
                // replaceFirst treats the prefix as a regular expression and strips its first
                // match. With prefix "/assets/", the path "/assets/img/a.png" becomes "img/a.png".
                String relativePath = url.getPath().replaceFirst(path, "");
                try {
                    AssetPathHandler assets = (AssetPathHandler) handler.delegate;
                    String assetPath;
                    // A leading slash is dropped only when something follows it. With prefix
                    // "/assets", "/img/a.png" becomes "img/a.png", while a lone "/" is kept as is.
                    if (relativePath.length() > 1 && relativePath.charAt(0) == '/') {
                        assetPath = relativePath.substring(1);
                    } else {
                        assetPath = relativePath;
                    }
                    InputStream stream = ((MainActivity) assets.delegate).getAssets().open(assetPath, AssetManager.ACCESS_STREAMING);
                    // فایل‌های .svgz فشرده‌اند و هنگام خواندن باز می‌شوند
                    InputStream body = assetPath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                    String mimeType = AssetPathHandler.guessMimeType(relativePath);
                    return new WebResourceResponse(mimeType, null, body);
                } catch (IOException e) {
                    // A missing or unreadable asset gets a response with no MIME type and no body,
                    // not null, so the request is not passed on to the network.
                    return new WebResourceResponse(null, null, null);
                }
            }
            return null;
        }

@Override
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request.getUrl();
            // A null host becomes empty, so none of the host checks match and the link is treated
            // as external.
            String host = url.getHost() == null ? "" : url.getHost();

            // Only https with one of these exact hosts stays inside. http, or any other subdomain,
            // is sent out.
            if ("https".equals(url.getScheme())
                    && (host.equals("portal.example")
                            || host.equals("www.portal.example")
                            || host.equals("appassets.androidplatform.net"))) {
                return false; // داخل همین WebView بماند
            }
            // سایر لینک‌ها با برنامهٔ بیرونی باز شوند
            try {
                // If no app can handle the link, the exception is swallowed and the link is
                // dropped. Returning true in both cases keeps the WebView from loading it.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (ActivityNotFoundException ignored) {
            }
            return true;
}
}
