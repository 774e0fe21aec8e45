/*
 * Hosts the app in a single WebView. onCreate sets locked-down settings, a local asset
 * interceptor, the clients, a message bridge limited to two origins and back handling. It then
 * picks the start page from a handoff link, a deep link or the default, or shows the offline page
 * when there is no network. The WebView clients park their pending work in public fields: the file
 * chooser callback, the permission request and the downloader's pending arguments.
 * onActivityResult and onRequestPermissionsResult complete those and clear them. The lifecycle
 * methods keep the static isStarted flag for InstallReceiver, flush cookies, resume a pending
 * update once install permission exists, and schedule a delayed task after onStop.
 */
package com.obvovia.superapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

import unnamed.ActivityAction;
import unnamed.AppWebChromeClient;
import unnamed.AppWebViewClient;
import unnamed.AssetPathHandler;
import unnamed.BackCallbackRegistrar;
import unnamed.BackInvokedHandler;
import unnamed.DelegatingInvocationHandler;
import unnamed.DownloadHelper;
import unnamed.DownloadStartListener;
import unnamed.FactoryHolder;
import unnamed.FeatureFlags;
import unnamed.OfflinePageKey;
import unnamed.OfflineVault;
import unnamed.PathMatcher;
import unnamed.StartupTask;
import unnamed.UpdateChecker;
import unnamed.UpdateDownloadTask;
import unnamed.UpdateInfo;
import unnamed.WebViewSupport;

public class MainActivity extends Activity {
    public WebView webView;
    /**
     * Filled by the chrome client when a page opens a file chooser. It is answered and nulled on
     * request code 41.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    public boolean offlineShown = false;
    /**
     * showOfflinePage removes this exact instance from the WebView's queue. removeCallbacks
     * matches by identity, so any posting must use this same object.
     */
    public final ActivityAction offlineTimeoutTask = new ActivityAction(this, 3);

    /**
     * Volatile so that a read from another thread sees the latest value. It is true only between
     * onStart and onStop.
     */
    public static volatile boolean isStarted = false;
    /**
     * pendingPermissionRequest holds a page's permission request while the runtime permission
     * dialog (code 42) is open.
     */
    public UpdateChecker updater; public PermissionRequest pendingPermissionRequest;
    public DownloadHelper fileDownloader;
    public AssetPathHandler interceptors;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and screen recording of this window.
        getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE,
                             android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Turns off remote debugging for every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false);

        // راه‌اندازی گاوصندوق
        OfflineVault vault;
        try {
            // The class lock ensures that concurrent first calls create only one vault. The
            // application context keeps the singleton from holding this activity.
            synchronized (OfflineVault.class) {
                if (OfflineVault.instance == null) {
                    OfflineVault.instance = new OfflineVault(getApplicationContext());
                }
                vault = OfflineVault.instance;
            }
        } catch (Exception e) {
            // If construction throws, null is handed on to the bridge listener below.
            vault = null;
        }
        updater = new UpdateChecker(this);
        fileDownloader = new DownloadHelper(this);

        webView = new WebView(this);
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // File and content URLs are blocked; local pages are served through the asset interceptor
        // instead.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        // Lets media, including audio, start without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportMultipleWindows(false);
        // Appends an app marker to the default user agent, so the server can tell app traffic
        // apart.
        settings.setUserAgentString(settings.getUserAgentString() + " NovaApp/2.3.0");
        CookieManager.getInstance().setAcceptCookie(true);

        // بارگذار فایل‌های محلی برای WebView
        ArrayList<OfflinePageKey> keys = new ArrayList<>();
        // The key list holds one entry, so the loop yields exactly one matcher. Adding keys adds
        // matchers to the interceptor in the same order.
        AssetPathHandler handler = new AssetPathHandler();
        handler.delegate = new AssetPathHandler(this);
        keys.add(new OfflinePageKey(handler));
        ArrayList<PathMatcher> matchers = new ArrayList<>();
        for (OfflinePageKey key : keys) {
            AssetPathHandler keyHandler = key.key;
            matchers.add(new PathMatcher(keyHandler));
        }
        interceptors = new AssetPathHandler(matchers);

        webView.setWebViewClient(new AppWebViewClient(this));
        webView.setWebChromeClient(new AppWebChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this));

        // پل پیام «CafeVault» فقط برای مبدأهای مجاز ثبت می‌شود.
        // The bridge exists only when the installed WebView reports the feature. Otherwise pages
        // get no CafeVault object.
        if (WebViewSupport.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            // Only pages from these two origins, the site and the local asset host, receive the
            // injected object.
            HashSet<String> origins = new HashSet<>();
            origins.add("https://nova.example");
            origins.add("https://appassets.androidplatform.net");
            OfflineVault vaultListener = new OfflineVault(vault, this);
            if (!FeatureFlags.webMessageListener.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            WebViewProviderBoundaryInterface provider = FactoryHolder.factory.createWebView(webView);
            String[] allowedOrigins = origins.toArray(new String[0]);
            AssetPathHandler listenerHandler = new AssetPathHandler(vaultListener);
            // "CafeVault" is the object name that page scripts see.
            provider.addWebMessageListener("CafeVault", allowedOrigins, new DelegatingInvocationHandler(listenerHandler));
        }

        // On API 33+ back gestures go to the registered callback. Older versions use
        // onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackCallbackRegistrar.registerBackCallback(getOnBackInvokedDispatcher(),
                new BackInvokedHandler(this));
        }

        Uri launchUri = getIntent() != null ? getIntent().getData() : null;
        // resolveHandoffUrl runs before the network check, so a valid handoff is consumed (its
        // preferences cleared) even when the offline page is shown instead.
        String startUrl = resolveHandoffUrl(getIntent());
        if (!isNetworkAvailable()) {
            showOfflinePage();
        } else if (startUrl != null) {
            webView.loadUrl(startUrl);
        } else if (launchUri != null && "https".equals(launchUri.getScheme())
                && "nova.example".equals(launchUri.getHost())) {
            webView.loadUrl(launchUri.toString());
        } else {
            webView.loadUrl("https://nova.example/app/");
        }

        webView.postDelayed(new ActivityAction(this, 4), 3000);
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A handoff link always wins and loads without a network check. A plain deep link needs
        // both a matching host and a network.
        String handoffStart = resolveHandoffUrl(intent);
        if (handoffStart != null) {
            webView.loadUrl(handoffStart);
            return;
        }
        Uri uri = intent.getData();
        if (uri != null && "https".equals(uri.getScheme())
                && "nova.example".equals(uri.getHost()) && isNetworkAvailable()) {
            webView.loadUrl(uri.toString());
        }
    }

    /** آدرس شروع برای لینک هندوف؛ برای لینک‌های دیگر null. */
    public final String resolveHandoffUrl(Intent intent) {
        // Returns non-null for every handoff-scheme link, so callers treat it as handled. Only a
        // validated link gets a token fragment.
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null
                || !"obvovia-superapp".equals(uri.getScheme())
                || !"handoff".equals(uri.getHost())) {
            return null;
        }
        String token = intent.getStringExtra("cwh");
        String sid = intent.getStringExtra("s");
        // Expected stored keys: session id "s", version "v" and save time "t" in millis, all in
        // private "handoff" preferences.
        SharedPreferences pref = getSharedPreferences("handoff", MODE_PRIVATE);
        String storedSid = pref.getString("s", null);
        String ver = pref.getString("v", null);
        // هندوف فقط تا ۱۵ دقیقه معتبر است.
        boolean fresh = System.currentTimeMillis() - pref.getLong("t", 0) < 15 * 60 * 1000L;
        if (token != null && sid != null && storedSid != null && ver != null && fresh
                && storedSid.equals(sid)) {
            // Cleared on a match before the token shape is checked, so each handoff works once. A
            // repeated link gets the default page.
            pref.edit().clear().apply();
            if (token.equals("none")) return "https://nova.example/app/#cwh=none";
            // Needs exactly 48 lowercase hex characters. Uppercase or another length yields the
            // default page, and the token travels in the fragment, which is not sent in the HTTP
            // request.
            if (token.matches("[a-f0-9]{48}")) {
                return "https://nova.example/app/#cwh=" + token + "&cwv=" + ver;
            }
        }
        return "https://nova.example/app/";
    }

    // در صورت خطا، فرض بر وصل بودن اینترنت است.
    public final boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetwork returns null with no default network, which yields false.
            Network network = cm.getActiveNetwork();
            NetworkCapabilities nc = network == null ? null
                    : cm.getNetworkCapabilities(network);
            // Only the INTERNET capability is checked, not validation, so a network behind a
            // captive portal counts as available.
            return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) {
            return true;
        }
    }

    public final void showOfflinePage() {
        if (webView != null) {
            // Cancels the pending offline timeout so it cannot fire after this page is up. The
            // prefix test avoids reloading when the offline page is already shown, even with a
            // query or fragment.
            webView.removeCallbacks(offlineTimeoutTask);
            if (webView.getUrl() == null
                    || !webView.getUrl().startsWith("https://appassets.androidplatform.net/offline/index.html")) {
                webView.loadUrl("https://appassets.androidplatform.net/offline/index.html");
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 41 && fileChooserCallback != null) { // فایل‌اوپن
            // parseResult gives null on cancel, and that null must still be delivered, or the
            // page's chooser never resolves.
            fileChooserCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
            fileChooserCallback = null;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, from an interrupted request, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        if (requestCode == 42 && pendingPermissionRequest != null) {
            if (granted) {
                // Grants only audio capture, whatever resources the page asked for.
                pendingPermissionRequest.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                pendingPermissionRequest.deny();
            }
            pendingPermissionRequest = null;
        } else if (requestCode == 43) {
            DownloadHelper d = fileDownloader;
            String[] args = (String[]) d.pendingArgs;
            // Cleared before use, so a second result for code 43 cannot start the same download
            // twice.
            d.pendingArgs = null;
            if (args != null) {
                if (granted) {
                    d.startDownload(args[0], args[1], args[2], args[3]);
                } else {
                    Toast.makeText((MainActivity) d.activity, "\u0628\u0631\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647\u0654 \u0641\u0627\u06cc\u0644\u060c \u0627\u062c\u0627\u0632\u0647\u0654 \u062f\u0633\u062a\u0631\u0633\u06cc \u0628\u0647 \u062d\u0627\u0641\u0638\u0647 \u0644\u0627\u0632\u0645 \u0627\u0633\u062a.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // At the root of the history the task is moved to the back instead of finishing, which
        // keeps the WebView and its state.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Writes cookies to storage before the process may be killed in the background.
        CookieManager.getInstance().flush();
        if (webView != null) webView.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        // اگر به‌روزرسانی منتظر اجازهٔ نصب بوده، حالا ادامه داده می‌شود.
        if (updater != null) {
            UpdateInfo u = updater.pendingUpdate;
            if (u != null && Build.VERSION.SDK_INT >= 26
                    && updater.activity.getPackageManager().canRequestPackageInstalls()) {
                // Cleared first so that later resumes don't rerun it. The branches then try, in
                // order: a ready APK whose stored "ready_code" (default 0) equals the update's
                // versionCode, which installs on the executor; then a download URL, which shows
                // the dialog; then a full check.
                updater.pendingUpdate = null;
                File ready = UpdateChecker.getReadyApk(updater.activity);
                if (ready != null && updater.preferences.getInt("ready_code", 0) == u.versionCode) {
                    updater.executor.execute(
                            new UpdateDownloadTask(updater, ready, u.versionName));
                } else if (u.downloadUrl != null) {
                    updater.showDownloadDialog(u);
                } else {
                    updater.checkForUpdates();
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public final void onStop() {
        super.onStop();
        isStarted = false;
        Context appContext = getApplicationContext();
        // دو دقیقه پس از رفتن به پس‌زمینه اجرا می‌شود.
        new Handler(Looper.getMainLooper()).postDelayed(new StartupTask(appContext, 1), 120000L);
    }
}
