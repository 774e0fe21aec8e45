/*
 * Handles the system back gesture for the activity. When a WebView exists and has history, it
 * steps back one page. When there is no view or no history, it sends the whole task to the
 * background and does not finish it.
 */
package unnamed;

import android.webkit.WebView;
import android.window.OnBackInvokedCallback;

import com.obvovia.superapp.MainActivity;

// دکمهٔ برگشت سیستم (Android 13+): اگر WebView بتواند به عقب برود برمی‌گردد، وگرنه برنامه به پس‌زمینه می‌رود.
public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;
    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity activity = this.activity;
        WebView webView = activity.webView;
        if (webView == null || !webView.canGoBack()) {
            activity.moveTaskToBack(true);
        } else {
            activity.webView.goBack();
        }
    }
}
