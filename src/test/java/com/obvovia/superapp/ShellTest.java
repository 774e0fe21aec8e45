/*
 * Robolectric tests of the shell around the WebView. They cover the microphone permission flow,
 * delivery of file-chooser results, routing of downloads, injected page scripts, the back action,
 * and the update job that is scheduled after start. Most tests launch through BridgeTest.start and
 * call the handlers directly, then check shadows and the activity's public fields.
 */
package com.obvovia.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppWebChromeClient;
import unnamed.DownloadStartListener;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    /**
     * A fake permission request that always asks for audio capture and records whether it was
     * granted or denied.
     */
    static final class Request extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;

        Request(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[] {RESOURCE_AUDIO_CAPTURE}; }
        public void grant(String[] resources) { granted = resources; }
        public void deny() { denied = true; }
    }

    @Test
    public void microphoneOnlyForPortalHosts() {
        MainActivity activity = BridgeTest.start();
        // Audio asked by an origin outside the portal is denied after the main looper runs.
        Request other = new Request("https://evil.example");
        new AppWebChromeClient(activity).onPermissionRequest(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(other.denied);
        // A portal origin leads to a runtime permission request with code 42; granting it forwards
        // the audio resource to the page request and clears the pending request.
        Request portal = new Request("https://portal.example");
        new AppWebChromeClient(activity).onPermissionRequest(portal);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(42, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(42, new String[] {"android.permission.RECORD_AUDIO"}, new int[] {0});
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, portal.granted[0]);
        assertNull(activity.pendingPermissionRequest);
    }

    @Test
    public void fileChooserCancelIsDelivered() {
        MainActivity activity = BridgeTest.start();
        // The slot starts as a non-null array, so finding null afterwards proves the callback was
        // called.
        Uri[][] answer = {new Uri[1]};
        activity.fileChooserCallback = value -> answer[0] = value;
        // Code 41 with a cancel and no intent delivers null and clears the callback, so it fires
        // only once.
        activity.onActivityResult(41, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
        assertNull(activity.fileChooserCallback);
        activity.fileChooserCallback = value -> answer[0] = value;
        // A success result delivers a one-element array holding the picked URI.
        activity.onActivityResult(41, Activity.RESULT_OK, new android.content.Intent().setData(Uri.parse("content://x/1")));
        assertEquals("content://x/1", answer[0][0].toString());
    }

    @Test
    public void downloadsQueueOrCheckForUpdates() throws Exception {
        MainActivity activity = BridgeTest.start();
        DownloadStartListener listener = new DownloadStartListener(activity);
        // An ordinary file is queued with DownloadManager and a toast names the file.
        listener.onDownloadStart("https://portal.example/files/report.pdf", "UA", null, "application/pdf", 10);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("report.pdf"));
        // This APK URL starts an update check instead and queues nothing, so the count stays at 1.
        listener.onDownloadStart("https://vendor.example/downloads/apps/files/ExampleApps-v2.4.0.apk", "UA", null, null, 10);
        assertTrue(activity.updater.checking);
        assertEquals(1, shadowOf(dm).getRequestCount());
        // Two grants with code 43 queue only one more download, so the second finds no pending
        // arguments; pendingArgs is null afterwards.
        activity.fileDownloader.pendingArgs = new String[] {"https://portal.example/files/b.zip", "UA", null, null};
        activity.onRequestPermissionsResult(43, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        activity.onRequestPermissionsResult(43, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        assertEquals(2, shadowOf(dm).getRequestCount());
        assertNull(activity.fileDownloader.pendingArgs);
        StartLauncher.settle(activity);
    }

    @Test
    public void pageScriptsAndBack() {
        MainActivity activity = BridgeTest.start();
        // A finished portal page gets a script that contains cw-home-fab.
        new unnamed.AppWebViewClient(activity).onPageFinished(activity.webView, "https://portal.example/blog/");
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("cw-home-fab"));
        // A blob: download is not queued; a script that calls save_file runs in the page instead.
        new DownloadStartListener(activity).onDownloadStart("blob:https://nova.example/1", "UA", null, "text/plain", 1);
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("save_file"));
        // Back steps back in the WebView when it can go back, and otherwise moves the task to the
        // background.
        shadowOf(activity.webView).setCanGoBack(true);
        new unnamed.BackInvokedHandler(activity).onBackInvoked();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        new unnamed.BackInvokedHandler(activity).onBackInvoked();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void afterStartTheUpdateJobIsScheduledOnce() throws Exception {
        MainActivity activity = BridgeTest.start();
        // Three seconds after start, the first pending job has id 1201 and last_code holds 15.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JobScheduler scheduler = (JobScheduler) activity.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(1201, scheduler.getAllPendingJobs().get(0).getId());
        assertEquals(15, activity.updater.preferences.getInt("last_code", 0));
        StartLauncher.settle(activity);
    }
}
