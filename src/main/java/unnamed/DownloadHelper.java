/*
 * Queues a download with the system DownloadManager and saves it under the public Downloads
 * directory with a guessed file name. The request carries the WebView's stored cookies for the URL
 * and the given user agent. The outcome is reported only through a toast. DownloadStartListener
 * reads activity and writes pendingArgs.
 */
package unnamed;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.obvovia.superapp.MainActivity;

public final class DownloadHelper {
    /**
     * startDownload casts this to MainActivity, so it must hold one whenever a download starts.
     */
    public final Object activity;
    /**
     * DownloadStartListener stores a String[] here in startDownload's parameter order before it
     * requests storage permission.
     */
    public Object pendingArgs;

    public DownloadHelper(MainActivity activity) {
        this.activity = activity;
    }

    public void startDownload(String url, String userAgent, String serverHint, String mimeTypeHint) {
        final var context = (MainActivity) activity;

        try {
            // Prefers the disposition hint, then the URL path; for example, ".../report.pdf" with
            // a null hint gives "report.pdf".
            String fileName = URLUtil.guessFileName(url, serverHint, mimeTypeHint);
            var request = new DownloadManager.Request(Uri.parse(url));
            // getCookie returns null when no cookies are stored, so the header is added only if
            // there are some.
            String cookies = CookieManager.getInstance().getCookie(url);

            if (cookies != null) {
                request.addRequestHeader("Cookie", cookies);
            }
            if (userAgent != null) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            if (mimeTypeHint != null && !mimeTypeHint.isEmpty()) {
                request.setMimeType(mimeTypeHint);
            }

            request.setTitle(fileName);
            // Keeps the notification shown during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(context, "دانلود «" + fileName + "» شروع شد.", Toast.LENGTH_LONG).show();

        }
        catch (Exception e) {
            // Any exception from building or enqueuing the request ends here; it is not rethrown,
            // and only a generic toast is shown.
            Toast.makeText(context, "دانلود انجام نشد.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the intent in activity and the extras in pendingArgs.
     */
    public DownloadHelper(Intent intent, Bundle extras) {
        this.activity = intent;
        this.pendingArgs = extras;
    }
}
