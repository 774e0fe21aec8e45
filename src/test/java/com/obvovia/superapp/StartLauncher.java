/*
 * The start: launches MainActivity in Robolectric with an intent taken from settings, runs the
 * main looper and prints what the app did. Run through the README's start command:
 *   -Dstart.data=URI           the intent's data
 *   -Dstart.extras=k=v;k=v     string extras
 *   -Dstart.offline=true       no network
 *   -Dstart.link=URL           the page follows a link (stays, or goes to an outside app)
 *   -Dstart.download=URL       the page starts a download
 *   -Dstart.update=CODE[,SHA256]  publish the build's newer APK under that code, then check and
 *                              accept each dialog (install permission given)
 *   -Dstart.messages='ORIGIN JSON;;ORIGIN JSON'   page messages for the CafeVault bridge
 */
package com.obvovia.superapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.content.pm.PackageInstaller;
import java.io.File;
import android.os.Looper;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartLauncher {
    /**
     * The toast count already printed, so report only prints a toast when the count has grown.
     */
    static int toasts;

    /** The host's part: a network with internet, or none. */
    public static void setNetwork(boolean online) {
        // Offline clears both the default network and the active network info; online gives the
        // active network the internet capability.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            shadowOf(cm).setDefaultNetworkActive(false);
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    public static Intent intentFrom(String data, String extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Empty data leaves the intent with no data. Each pair splits at its first '=', so "a=b=c"
        // becomes key a with value b=c.
        if (data != null && !data.isEmpty()) intent.setData(Uri.parse(data));
        if (extras != null && !extras.isEmpty()) {
            for (String pair : extras.split(";")) {
                int eq = pair.indexOf('=');
                intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return intent;
    }

    public static MainActivity launch(Intent intent) {
        // Installs the key-store stub and starts the local server over start.updates
        // (target/updates by default) before the activity exists.
        stubs.AndroidKeyStoreProvider.install();
        try {
            stubs.LocalServer.start(new java.io.File(System.getProperty("start.updates", "target/updates")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Clears the static instance so each launch builds a new one instead of reusing one left
        // by an earlier test.
        unnamed.OfflineVault.instance = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // setup() runs create, start and resume; idling then runs the work they posted.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Prints what the app showed since the last call. */
    public static void report(MainActivity activity) {
        // Idling first lets posted UI work show before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        // Only the latest toast is printed, even when several came since the last call.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
        }
        // Every notification is printed on each call, not just the new ones.
        android.app.NotificationManager nm = (android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
        }
        Intent started;
        // Drains the started-activity queue, so each started intent is printed once.
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + started);
        }
    }

    /** The host's part of an install: a committed session gets its success broadcast. */
    public static boolean committed(MainActivity activity, int sessionId) {
        try {
            // setSessionSucceeds throws for a session that was not committed, and that case is
            // reported as open.
            shadowOf(activity.getPackageManager().getPackageInstaller()).setSessionSucceeds(sessionId);
            return true;
        } catch (RuntimeException notCommitted) {
            return false;
        }
    }

    /** Lets the update executor and the main looper finish their work. */
    public static void settle(MainActivity activity) throws Exception {
        // Up to 100 rounds; each waits for an empty task on the update executor to run, then
        // idles. It returns only when the looper is idle twice with 20 ms between, and after 100
        // rounds it stops without error.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            activity.updater.executor.submit(() -> { }).get();
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (!shadowOf(Looper.getMainLooper()).isIdle()) continue;
            Thread.sleep(20);
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    /** The page posts json from origin; returns the app's reply, or a note when none came. */
    public static String page(String origin, String json) throws Throwable {
        int before;
        // replies is locked because another thread may append to it; the count is taken before
        // posting so only a new reply counts.
        synchronized (SupportLibReflectionUtil.replies) {
            before = SupportLibReflectionUtil.replies.size();
        }
        // false means the origin was refused, so no reply will come.
        if (!SupportLibReflectionUtil.postFromPage(origin, json)) return "(not delivered: origin not allowed)";
        // Polls up to 200 times at 50 ms, about 10 seconds, and idles the main looper each time so
        // work posted there can run; the newest reply is returned.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (SupportLibReflectionUtil.replies) {
                if (SupportLibReflectionUtil.replies.size() > before) {
                    return SupportLibReflectionUtil.replies.get(SupportLibReflectionUtil.replies.size() - 1);
                }
            }
            Thread.sleep(50);
        }
        return "(no reply)";
    }

    @Test
    public void start() throws Throwable {
        // Each step is driven by a system property, and each is skipped when its property is
        // empty.
        setNetwork(!Boolean.getBoolean("start.offline"));
        MainActivity activity = launch(intentFrom(System.getProperty("start.data"), System.getProperty("start.extras")));
        report(activity);
        String link = System.getProperty("start.link", "");
        if (!link.isEmpty()) {
            android.webkit.WebResourceRequest request = AppTest.request(link);
            boolean out = new unnamed.AppWebViewClient(activity).shouldOverrideUrlLoading(activity.webView, request);
            System.out.println("link " + link + (out ? ": handed out" : ": stays in the WebView"));
            report(activity);
        }
        String download = System.getProperty("start.download", "");
        if (!download.isEmpty()) {
            // No content-disposition and no MIME type, so only the URL decides whether this
            // becomes a download or an update check.
            new unnamed.DownloadStartListener(activity).onDownloadStart(download, "NovaApp", null, null, 0);
            System.out.println("download " + download + ", update check running: " + activity.updater.checking);
            report(activity);
        }
        String update = System.getProperty("start.update", "");
        if (!update.isEmpty()) {
            String[] parts = update.split(",");
            File root = new File(System.getProperty("start.updates", "target/updates"));
            // Publishes the APK under the given code with version name 2.4.0 and an optional
            // SHA-256, then allows install requests so the flow is not stopped at the permission
            // step.
            stubs.LocalServer.publish(root, new File(root, "downloads/apps/app-16.apk"), Integer.parseInt(parts[0]),
                    "2.4.0", parts.length > 1 ? parts[1] : null);
            shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
            activity.updater.checkForUpdates();
            // Accepts at most three dialogs by their positive button, and stops early when none is
            // showing or the dialog has no positive button.
            for (int step = 0; step < 3; step++) {
                settle(activity);
                report(activity);
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog == null || !dialog.isShowing() || dialog.getButton(AlertDialog.BUTTON_POSITIVE) == null) break;
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            settle(activity);
            report(activity);
            // Each install session is listed with its size and whether it was committed.
            for (PackageInstaller.SessionInfo info : activity.getPackageManager().getPackageInstaller().getAllSessions()) {
                System.out.println("install session " + info.getSessionId() + " for " + info.getAppPackageName()
                        + ", " + info.getSize() + " bytes: " + (committed(activity, info.getSessionId()) ? "committed" : "open"));
            }
        }
        String messages = System.getProperty("start.messages", "");
        for (String message : messages.isEmpty() ? new String[0] : messages.split(";;")) {
            // Each message is split at its first space: the origin comes before it and the JSON
            // after it, so the origin must not contain a space.
            String origin = message.trim().substring(0, message.trim().indexOf(' '));
            String json = message.trim().substring(origin.length() + 1);
            System.out.println("page " + origin + ": " + json);
            System.out.println("reply: " + page(origin, json));
            report(activity);
        }
    }
}
