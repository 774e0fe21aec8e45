/*
 * Routes WebView download requests. Blob and data URLs are fetched inside the page and handed to a
 * JavaScript bridge. A matching APK link on the app host starts the updater. Other https links go
 * to DownloadHelper. Before Android 10, a missing storage permission parks the arguments on the
 * helper and requests the permission instead of downloading. Anything else is ignored.
 */
package unnamed;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.obvovia.superapp.MainActivity;

import org.json.JSONObject;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        DownloadHelper downloader = activity.fileDownloader;
        WebView webView = activity.webView;

        if (url == null) {
            return;
        }

        // blob: and data: URLs are read inside the page and passed to the JS bridge as a data URL
        if (url.startsWith("blob:") || url.startsWith("data:")) {
            // Data URLs pass "file" as the URL, so the name comes from the disposition and MIME
            // type rather than the encoded payload.
            String fileName = URLUtil.guessFileName(url.startsWith("data:") ? "file" : url, contentDisposition, mimeType);
            // JSONObject.quote makes url and name into escaped JS string literals. The script does
            // nothing without window.CafeVault and silently drops fetch errors. It posts a
            // save_file message whose payload holds the name, the MIME type and a data URL.
            webView.evaluateJavascript("(function(){var u=" + JSONObject.quote(url) + ",n=" + JSONObject.quote(fileName)
                    + ";if(!window.CafeVault){return;}fetch(u).then(function(r){return r.blob();}).then(function(b){var f=new FileReader();f.onload=function(){window.CafeVault.postMessage(JSON.stringify({id:'dl'+Date.now(),m:'save_file',a:{name:n,mime:b.type||'',data:f.result}}));};f.readAsDataURL(b);}).catch(function(){});})();",
                    null);
            return;
        }

        // If the link is for the self updater, triggers update routine instead
        Uri uri = Uri.parse(url);
        // A missing host becomes "", so the endsWith check fails instead of throwing.
        String host = uri.getHost() == null ? "" : uri.getHost();
        boolean isAppHost = host.endsWith("vendor.example");
        final var mainActivity = (MainActivity) downloader.activity;
        // matches needs the whole path: "ExampleApps-v2.1.0.apk" passes, but
        // "ExampleApps-v2.1.0-beta.apk" does not.
        if (isAppHost && uri.getPath() != null && uri.getPath().matches("/downloads/apps/files/ExampleApps-v[\\d.]+\\.apk")) {
            mainActivity.updater.checkForUpdates();
            return;
        }

        // Http and other schemes fall through without any download or message.
        if ("https".equals(uri.getScheme())) {
            // Check WRITE_EXTERNAL_STORAGE permission for Android versions below 10
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (mainActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    downloader.pendingArgs = new String[]{url, userAgent, contentDisposition, mimeType};
                    mainActivity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 43);
                    return;
                }
            }

            // Start the download
            downloader.startDownload(url, userAgent, contentDisposition, mimeType);
        }
    }
}
