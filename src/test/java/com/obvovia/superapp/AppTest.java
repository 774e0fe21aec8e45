/*
 * Robolectric tests of the shell's navigation. They launch MainActivity through StartLauncher with
 * a chosen network state and intent, then read the WebView shadow's last loaded URL. They also
 * call an AppWebViewClient directly with hand-built requests. The tests cover the start-page rules
 * for deep links, the offline page served from assets, the one-time handoff link, the fallback
 * after a stalled or failed portal load, and which links stay in the WebView.
 */
package com.obvovia.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.AppWebViewClient;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Always launches with network present, so only the intent's data decides the start page;
     * returns the URL the WebView last loaded.
     */
    static String startWith(String data) {
        StartLauncher.setNetwork(true);
        return shadowOf(StartLauncher.launch(StartLauncher.intentFrom(data, null)).webView).getLastLoadedUrl();
    }

    /**
     * A main-frame GET with a user gesture, no redirect and no headers, so the client decides on
     * the URL alone.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void startPageFollowsDeepLinkRules() {
        // No data gives the default app page; an https link under the app path is kept as is;
        // plain http or a different host falls back to the default page.
        assertEquals("https://nova.example/app/", startWith(null));
        assertEquals("https://nova.example/app/news", startWith("https://nova.example/app/news"));
        assertEquals("https://nova.example/app/", startWith("http://nova.example/x"));
        assertEquals("https://nova.example/app/", startWith("https://other.example/x"));
    }

    @Test
    public void noNetworkShowsOfflinePageServedFromAssets() throws Exception {
        // Without a network the start page is the offline index on the asset host instead of the
        // site.
        StartLauncher.setNetwork(false);
        MainActivity activity = StartLauncher.launch(StartLauncher.intentFrom(null, null));
        String url = shadowOf(activity.webView).getLastLoadedUrl();
        assertEquals("https://appassets.androidplatform.net/offline/index.html", url);
        AppWebViewClient client = new AppWebViewClient(activity);
        // The interceptor serves that URL from the app's assets as text/html, and the page's
        // content includes openOnline.
        WebResourceResponse page = client.shouldInterceptRequest(activity.webView, request(url));
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("openOnline"));
        // A missing asset under the offline path still gets a response object, but one with no
        // data; any URL outside that path gets null, so WebView loads it itself.
        WebResourceResponse missing = client.shouldInterceptRequest(activity.webView,
                request("https://appassets.androidplatform.net/offline/none.js"));
        assertNull(missing.getData());
        assertNull(client.shouldInterceptRequest(activity.webView, request("https://nova.example/app/")));
    }

    @Test
    public void handoffLinkIsCheckedAndConsumedOnce() {
        StartLauncher.setNetwork(true);
        MainActivity activity = StartLauncher.launch(StartLauncher.intentFrom(null, null));
        // A 48-character hex token; intentFrom turns "cwh=...;s=sel" into two string extras.
        String token = "0123456789abcdef0123456789abcdef0123456789abcdef";
        Intent link = StartLauncher.intentFrom("obvovia-superapp://handoff", "cwh=" + token + ";s=sel");
        // The stored selector s and verifier v match the link, and t is now, so the handoff is
        // fresh.
        activity.getSharedPreferences("handoff", 0).edit().putString("s", "sel").putString("v", "ver")
                .putLong("t", System.currentTimeMillis()).commit();
        // The first resolve adds the token and the stored verifier to the fragment; the second
        // resolve of the same link gives the plain page, so the stored entry is used up.
        assertEquals("https://nova.example/app/#cwh=" + token + "&cwv=ver", activity.resolveHandoffUrl(link));
        assertEquals("https://nova.example/app/", activity.resolveHandoffUrl(link));
        // The same entry stamped 16 minutes ago is refused and the plain page loads.
        activity.getSharedPreferences("handoff", 0).edit().putString("s", "sel").putString("v", "ver")
                .putLong("t", System.currentTimeMillis() - 16 * 60 * 1000L).commit();
        assertEquals("https://nova.example/app/", activity.resolveHandoffUrl(link));
        activity.getSharedPreferences("handoff", 0).edit().putString("s", "sel").putString("v", "ver")
                .putLong("t", System.currentTimeMillis()).commit();
        // The value none is passed through as #cwh=none with no verifier attached.
        assertEquals("https://nova.example/app/#cwh=none",
                activity.resolveHandoffUrl(StartLauncher.intentFrom("obvovia-superapp://handoff", "cwh=none;s=sel")));
        // A link that is not the handoff scheme gives null rather than a URL.
        assertNull(activity.resolveHandoffUrl(StartLauncher.intentFrom("https://nova.example/", null)));
    }

    @Test
    public void portalTimeoutAndMainFrameErrorShowOfflinePage() throws Exception {
        StartLauncher.setNetwork(true);
        MainActivity activity = StartLauncher.launch(StartLauncher.intentFrom(null, null));
        AppWebViewClient client = new AppWebViewClient(activity);
        String offline = "https://appassets.androidplatform.net/offline/index.html";
        // A start followed by commit-visible, then 16 seconds of main-looper time: the page stays
        // as launched, so no fallback fired.
        client.onPageStarted(activity.webView, "https://portal.example/app/", null);
        client.onPageCommitVisible(activity.webView, "https://portal.example/app/");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertEquals("https://nova.example/app/", shadowOf(activity.webView).getLastLoadedUrl());
        // A start with no commit-visible: after the same 16 seconds the offline page is loaded.
        client.onPageStarted(activity.webView, "https://portal.example/app/", null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16));
        assertEquals(offline, shadowOf(activity.webView).getLastLoadedUrl());
        // A main-frame load error (request() reports a main frame) also switches to the offline
        // page.
        activity.webView.loadUrl("https://portal.example/x");
        client.onReceivedError(activity.webView, request("https://portal.example/x"), null);
        assertEquals(offline, shadowOf(activity.webView).getLastLoadedUrl());
        // Lets queued executor and main-looper work end before the next test.
        StartLauncher.settle(activity);
    }

    @Test
    public void portalLinksStayAndOthersGoOut() {
        StartLauncher.setNetwork(true);
        MainActivity activity = StartLauncher.launch(StartLauncher.intentFrom(null, null));
        AppWebViewClient client = new AppWebViewClient(activity);
        // https portal pages and the offline asset page return false and stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://portal.example/app/")));
        assertFalse(client.shouldOverrideUrlLoading(activity.webView,
                request("https://appassets.androidplatform.net/offline/index.html")));
        // Plain http returns true and is handed to a VIEW intent that carries the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("http://portal.example/app/")));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://portal.example/app/", out.getDataString());
    }
}
