/*
 * Connects requests from web pages to the activity. Permission requests are posted to the UI
 * thread as a DeferredAction. File-chooser requests launch the system picker and keep the page's
 * callback on the activity until the result comes back.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.obvovia.superapp.MainActivity;

    public final class AppWebChromeClient extends WebChromeClient {
        public final MainActivity activity;
        public AppWebChromeClient(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onPermissionRequest(final PermissionRequest request) {
            // درخواست مجوز در رشتهٔ UI رسیدگی می‌شود.
            activity.runOnUiThread(new DeferredAction(this, request, 2));
        }

@Override
        public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // گردانندهٔ قبلی اگر مانده، با null پاسخ بگیرد.
            if (activity.fileChooserCallback != null) {
                // The earlier request is answered as cancelled before the new callback replaces
                // it, so no page is left waiting.
                activity.fileChooserCallback.onReceiveValue(null);
            }
            activity.fileChooserCallback = filePathCallback;
            try {
                Intent intent = fileChooserParams.createIntent();
                // The picker result returns to the activity under request code 41.
                activity.startActivityForResult(intent, 41);
                return true;
            } catch (Exception e) {
                // If the intent cannot be built or started, the stored callback is cleared.
                // Returning false tells WebView the chooser was not shown.
                activity.fileChooserCallback = null;
                return false;
            }
        }
}
