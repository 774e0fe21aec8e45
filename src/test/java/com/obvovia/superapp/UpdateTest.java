/*
 * Exercises the in-app update flow under Robolectric. Each test publishes a version.json for a
 * local APK through the stub server, lets the activity's updater act on it, and then drives the
 * resulting dialogs, downloads, installer sessions or InstallReceiver results. checkAgainst is the
 * shared setup and message() reads the most recent AlertDialog, so every text assertion concerns
 * whichever dialog was shown last. Tests also share static state, namely MainActivity.isStarted
 * and the files under ROOT.
 */
package com.obvovia.superapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Folder that publish writes downloads/apps/version.json into. The APK is read from
     * downloads/apps/app-16.apk below it, so that file must already exist or publish fails.
     */
    static final File ROOT = new File("target/updates");

    /**
     * Starts a fresh activity, advertises the APK under the given version code with name 2.4.0,
     * and runs one check. A null sha256 makes publish advertise the file's real digest, while any
     * other value replaces it. Installs are allowed before the check, so the normal path reaches
     * the offer without a consent step.
     */
    static MainActivity checkAgainst(int code, String sha256) throws Throwable {
        MainActivity activity = BridgeTest.start();
        stubs.LocalServer.publish(ROOT, new File(ROOT, "downloads/apps/app-16.apk"), code, "2.4.0", sha256);
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.updater.checkForUpdates();
        // Runs queued work so that the check's result dialog is showing when the caller reads it.
        StartLauncher.settle(activity);
        return activity;
    }

    /**
     * String.valueOf turns the CharSequence message into text, so a dialog without a message
     * yields "null" rather than throwing.
     */
    static String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void offerDownloadVerifyAndInstall() throws Throwable {
        MainActivity activity = checkAgainst(16, null);
        assertTrue(message().startsWith("\u0646\u0633\u062e\u0647\u0654 \u06f2\u066b\u06f4\u066b\u06f0"));
        // Accepting the offer starts the download. Settling twice lets work queued during the
        // first pass also run before the installer session is inspected.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartLauncher.settle(activity);
        StartLauncher.settle(activity);
        // The first session must belong to this app's package and be committed. The toast checked
        // afterwards is the last one shown.
        PackageInstaller.SessionInfo session = activity.getPackageManager().getPackageInstaller().getAllSessions().get(0);
        assertEquals("com.obvovia.superapp", session.getAppPackageName());
        assertTrue(StartLauncher.committed(activity, session.getSessionId()));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("\u06f2\u066b\u06f4\u066b\u06f0"));
    }

    @Test
    public void checksumMismatchAndCurrentVersion() throws Throwable {
        // A fixed sha256 replaces the computed digest in version.json, so the downloaded APK fails
        // verification. The error dialog becomes the latest dialog, and no installer session
        // exists.
        MainActivity activity = checkAgainst(16, "00000000000000000000000000000000000000000000000000000000000000ff");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StartLauncher.settle(activity);
        StartLauncher.settle(activity);
        assertEquals("\u0641\u0627\u06cc\u0644 \u062f\u0627\u0646\u0644\u0648\u062f\u0634\u062f\u0647 \u0628\u0627 \u0646\u0633\u062e\u0647\u0654 \u0627\u0635\u0644\u06cc \u06cc\u06a9\u06cc \u0646\u06cc\u0633\u062a. \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.", message());
        assertTrue(activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        // A second run advertises code 15 instead of 16. The test name and the assertion expect
        // the current-version reply, not an offer.
        checkAgainst(15, null);
        assertTrue(message().startsWith("\u0627\u067e \u0646\u0645\u0648\u0646\u0647 \u0628\u0647\u200c\u0631\u0648\u0632 \u0627\u0633\u062a"));
    }

    @Test
    public void consentAskedWhenUnknownSourcesAreNotAllowed() throws Throwable {
        MainActivity activity = checkAgainst(16, null);
        // Installs are forbidden only after the check, so the offer still appears and the refusal
        // takes effect only when it is accepted.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Accepting without install permission keeps update 16 pending instead of downloading, and
        // shows a second dialog.
        assertEquals(16, activity.updater.pendingUpdate.versionCode);
        // Accepting that second dialog must open the system settings screen for unknown app
        // sources.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void backgroundCheckRecordsReadyApkAndResumeContinues() throws Throwable {
        MainActivity activity = checkAgainst(16, null);
        // With isStarted false, checkAndUpdate must return true, record code 16 under ready_code,
        // leave the APK on disk and commit an installer session.
        MainActivity.isStarted = false;
        assertTrue(unnamed.UpdateChecker.checkAndUpdate(activity));
        assertEquals(16, activity.updater.preferences.getInt("ready_code", 0));
        assertTrue(unnamed.UpdateChecker.getReadyApk(activity).isFile());
        assertTrue(StartLauncher.committed(activity,
                activity.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId()));
        // A pending update (code 17) together with checking set to false must be consumed by
        // onResume: pendingUpdate becomes null and a new check starts.
        unnamed.UpdateInfo pending = new unnamed.UpdateInfo();
        pending.versionCode = 17;
        pending.downloadUrl = "https://updates.example/downloads/apps/app-16.apk";
        activity.updater.pendingUpdate = pending;
        activity.updater.checking = false;
        activity.onResume();
        assertNull(activity.updater.pendingUpdate);
        assertTrue(activity.updater.checking);
        // Lets the check started by onResume finish within this test.
        StartLauncher.settle(activity);
    }

    @Test
    public void readyApkDialogAndSnooze() throws Throwable {
        MainActivity activity = BridgeTest.start();
        // Preferences claim code 16 (2.4.0) is already downloaded, so running the task directly
        // produces the ready-APK offer.
        activity.updater.preferences.edit().putInt("ready_code", 16).putString("ready_name", "2.4.0").commit();
        new unnamed.UpdateCheckTask(activity.updater, true, 1).run();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(message().startsWith("\u0646\u0633\u062e\u0647\u0654 \u06f2\u066b\u06f4\u066b\u06f0 \u062f\u0627\u0646\u0644\u0648\u062f"));
        // Declining stores 16 as snoozed_code. Rerunning the task must show no new dialog, so the
        // latest dialog is still the same object.
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(16, activity.updater.preferences.getInt("snoozed_code", 0));
        new unnamed.UpdateCheckTask(activity.updater, true, 1).run();
        assertTrue(offer == ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Builds a result as InstallReceiver reads it: the status, the cafe_bg flag, and a
     * confirm-install intent in EXTRA_INTENT.
     */
    static Intent status(int status, boolean background) {
        return new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra("cafe_bg", background)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    }

    @Test
    public void receiverBranches() {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        MainActivity.isStarted = false;
        // Pending user action with cafe_bg true posts one notification and starts nothing. With
        // false, the receiver launches the intent carried in EXTRA_INTENT.
        new InstallReceiver().onReceive(context, status(PackageInstaller.STATUS_PENDING_USER_ACTION, true));
        assertEquals(1, shadowOf(nm).size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        new InstallReceiver().onReceive(context, status(PackageInstaller.STATUS_PENDING_USER_ACTION, false));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        // A failure with cafe_bg true shows no toast. With false, an abort and a plain failure
        // each show their own toast text.
        new InstallReceiver().onReceive(context, status(PackageInstaller.STATUS_FAILURE, true));
        assertEquals(0, ShadowToast.shownToastCount());
        new InstallReceiver().onReceive(context, status(PackageInstaller.STATUS_FAILURE_ABORTED, false));
        assertEquals("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u0644\u063a\u0648 \u0634\u062f.", ShadowToast.getTextOfLatestToast());
        new InstallReceiver().onReceive(context, status(PackageInstaller.STATUS_FAILURE, false));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u0646\u0635\u0628 \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f"));
    }
}
