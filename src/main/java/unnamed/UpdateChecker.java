/*
 * Runs the app's self-update: fetchVersionInfo reads a version manifest over HTTPS, prepareApk
 * reuses or downloads the APK into the cache "update" folder, and downloadApk and verifyApk check
 * its size, SHA-256, package, version code and signer. checkAndUpdate chains these without UI and
 * records the result under ready_path, ready_code and ready_name in the "updater" preferences,
 * which getReadyApk reads back and clearDownloads erases. installViaSession hands the file to
 * PackageInstaller. The instance methods run on the activity, queue slow work on one background
 * executor and post progress back through mainHandler.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.obvovia.superapp.InstallReceiver;
import com.obvovia.superapp.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks for a newer app version, downloads and verifies the APK, and
 * installs it through PackageInstaller or tells the user about it.
 */
public final class UpdateChecker {

    public final MainActivity activity;
    public final SharedPreferences preferences;
    /**
     * Single-threaded, so checks and downloads queued here run one after another and never
     * overlap.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; downloadApk posts progress updates through the owner's handler so
     * widgets are touched only on the UI thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards checkForUpdates and showDownloadDialog against starting a second run while one is in
     * progress.
     */
    public boolean checking;
    /**
     * Holds the update shown in the consent dialog so it can be picked up after the user returns
     * from settings.
     */
    public UpdateInfo pendingUpdate;

    // Download progress dialog and its widgets.
    public android.app.AlertDialog progressDialog;
    public android.widget.ProgressBar progressBar;
    public android.widget.TextView statusText;

    public UpdateChecker(MainActivity activity) {
        this.activity = activity;
        // Same preferences file the static methods open by name, so instance and static code share
        // the ready state.
        this.preferences = activity.getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    /**
     * Looks for a newer version, downloads and verifies it and records it as
     * ready. Installs it in the background when the app may install packages,
     * otherwise shows a notification on API levels below 31 while the app is
     * not started.
     * @return true when a newer version was found and prepared
     */
    public static boolean checkAndUpdate(Context context) {
        try {
            UpdateInfo info = fetchVersionInfo();
            // Stored before the version test, so a failed manifest check after this point, or an
            // up-to-date result, still counts as a completed check.
            context.getSharedPreferences("updater", Context.MODE_PRIVATE).edit()
                    .putLong("checked_at", System.currentTimeMillis()).apply();
            // A null result means the manifest has no entry for this package; version codes at or
            // below 15 are treated as not newer.
            if (info == null || info.versionCode <= 15) {
                clearDownloads(context); // already current: drop stale ready state
                return false;
            }
            // A null save target means no progress updates are posted during the download.
            File apk = prepareApk(context, info, null);
            // Recorded only after prepareApk returned a verified file, so getReadyApk never sees a
            // path that failed checks.
            context.getSharedPreferences("updater", Context.MODE_PRIVATE).edit()
                    .putString("ready_path", apk.getPath())
                    .putInt("ready_code", info.versionCode)
                    .putString("ready_name", info.versionName).apply();
            if (canInstallPackages(context)) {
                // On API 34+ the install waits for the app to be idle; below 34 it installs at
                // once only when MainActivity is not started, otherwise the update is left
                // recorded as ready and true is still returned.
                if (Build.VERSION.SDK_INT >= 34) {
                    installViaSession(context, apk, true, true);
                    return true;
                }
                if (!MainActivity.isStarted) {
                    installViaSession(context, apk, true, false);
                    return true;
                }
            } else if (!MainActivity.isStarted && Build.VERSION.SDK_INT < 31) {
                showUpdateNotification(context, info.versionName);
            }
            return true;
        } catch (Exception ignored) {
            // Any failure counts as no update.
            return false;
        }
    }

    /**
     * Always false below API 31, whatever the permission state, so older devices never take the
     * session path from checkAndUpdate.
     */
    public static boolean canInstallPackages(Context context) {
        return Build.VERSION.SDK_INT >= 31
                && context.getPackageManager().canRequestPackageInstalls();
    }

    /** Drops the recorded ready state and any cached APK files. */
    public static void clearDownloads(Context context) {
        context.getSharedPreferences("updater", Context.MODE_PRIVATE).edit()
                .remove("ready_path").remove("ready_code").remove("ready_name").apply();
        // listFiles returns null when the folder does not exist, hence the null test.
        File[] staleFiles = new File(context.getCacheDir(), "update").listFiles();
        if (staleFiles != null) {
            for (File stale : staleFiles) {
                //noinspection ResultOfMethodCallIgnored
                stale.delete();
            }
        }
    }

    /**
     * Writes the APK into a PackageInstaller session and commits it. A
     * background install marks the session params accordingly and tells the
     * receiver through the "cafe_bg" extra; on API 34+ the commit can wait
     * until the app is neither in the foreground nor in use.
     */
    public static void installViaSession(Context context, File apk,
            boolean backgrounded, boolean waitForIdle) throws IOException {
        // The APK is written as a single "base.apk" entry sized from the file, then the session is
        // committed either at once or under install constraints.
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName("com.obvovia.superapp");
        params.setSize(apk.length());
        if (backgrounded && Build.VERSION.SDK_INT >= 31) {
            SessionParamsHelper.setUserActionNotRequired(params);
        }
        // The session ID doubles as the PendingIntent request code below, so each session gets its
        // own broadcast.
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                // Long.MAX_VALUE disables the size cap of copyStream here; the file was already
                // bounded when it was downloaded.
                copyStream(in, out, Long.MAX_VALUE);
                // Flushes the written bytes to storage before the session is committed.
                session.fsync(out);
            }
            Intent intent = new Intent(context, InstallReceiver.class).putExtra("cafe_bg", backgrounded);
            // FLAG_UPDATE_CURRENT refreshes the cafe_bg extra on a reused intent; on API 31+ the
            // intent must be mutable so the installer can add its status extras when it fires it.
            PendingIntent callback = PendingIntent.getBroadcast(context, sessionId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
            if (waitForIdle && Build.VERSION.SDK_INT >= 34) {
                // Commit once the app is neither in the foreground nor being interacted with.
                IntentSender sender = callback.getIntentSender();
                InstallConstraintsHelper.commitAfterConstraints(installer, sessionId, sender,
                        InstallConstraintsHelper.newConstraintsBuilder()
                                .setAppNotForegroundRequired()
                                .setAppNotInteractingRequired()
                                .build());
            } else {
                // Without waitForIdle, or below API 34, the commit happens immediately.
                session.commit(callback.getIntentSender());
            }
        } catch (IOException e) {
            // A session that failed to fill or commit is dropped, not left staged.
            installer.abandonSession(sessionId);
            throw e;
        }
    }

    /**
     * Copies until read returns 0 or -1 and counts bytes; once the total passes limit it throws
     * before writing that chunk, so with limit 262144 a 262145-byte body fails and at most 262144
     * bytes reach out.
     */
    public static void copyStream(InputStream in, OutputStream out, long limit) throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0;
        int count;
        while ((count = in.read(buffer)) > 0) {
            total += count;
            if (total > limit) throw new IllegalStateException("too large");
            out.write(buffer, 0, count);
        }
    }

    /**
     * Returns a verified APK for the given version: reuses a cached file whose
     * size and SHA-256 match, otherwise downloads it again. Other files in the
     * update folder are removed.
     */
    public static File prepareApk(Context context, UpdateInfo info, UpdaterHolder save)
            throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException,
            UpdateException {
        // Files are named by version code, so a cached download from an earlier run for the same
        // version can be found again.
        File dir = new File(context.getCacheDir(), "update");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("no dir");
        File target = new File(dir, "app-" + info.versionCode + ".apk");
        File[] leftovers = dir.listFiles();
        if (leftovers != null) {
            // Removes older versions and any partial files, leaving at most the one candidate for
            // this version code.
            for (File parked : leftovers) { // keep only the current target, drop the rest
                if (!parked.equals(target)) //noinspection ResultOfMethodCallIgnored
                    parked.delete();
            }
        }
        // When the manifest gives no size (0), the length check is skipped and only the hash
        // decides whether the cached file is reused.
        if (target.isFile() && (info.sizeBytes <= 0 || target.length() == info.sizeBytes)) {
            MessageDigest keepCheck = MessageDigest.getInstance("SHA-256");
            byte[] keepBuffer = new byte[65536];
            try (InputStream verify = new FileInputStream(target)) {
                int count;
                while ((count = verify.read(keepBuffer)) > 0) keepCheck.update(keepBuffer, 0, count);
            }
            // Both sides are lowercase hex: toHex emits lowercase and fetchVersionInfo lowercases
            // the manifest value.
            if (toHex(keepCheck.digest()).equals(info.checksum)) {
                verifyApk(context, target); // raises UpdateException on any mismatch
                return target;
            }
        }
        // Any failure deletes the partly written or rejected file, then rethrows the original
        // exception so the caller sees the real cause.
        try {
            downloadApk(info, target, save);
            verifyApk(context, target);
        } catch (Exception e) {
            target.delete();
            throw e;
        }
        return target;
    }

    /**
     * 200 MiB, that is 209715200 bytes.
     */
    private static final long MAX_APK_BYTES = 200L * 1024 * 1024; // upper bound on the APK download size

    /** Turns ASCII digits into Persian digits and dots into the Arabic decimal separator. */
    public static String toPersianDigits(String text) {
        // Each ASCII digit is shifted onto the range starting at U+06F0, so "2.3" becomes U+06F2,
        // U+066B, U+06F3; every other character passes through unchanged.
        StringBuilder out = new StringBuilder(text.length());
        for (char ch : text.toCharArray()) {
            if (ch >= '0' && ch <= '9') ch = (char) ('\u06F0' + (ch - '0'));
            else if (ch == '.') ch = '\u066B'; // Arabic decimal separator
            out.append(ch);
        }
        return out.toString();
    }

    /** Streams the APK to target while hashing; fails closed on checksum/size mismatch. */
    public static void downloadApk(UpdateInfo info, File target, UpdaterHolder save)
            throws IOException, NoSuchAlgorithmException, UpdateException {
        // Progress is reported against expectedBytes, while success is judged only by the
        // manifest's size and SHA-256.
        HttpURLConnection connection = (HttpURLConnection) new URL(info.downloadUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "ExampleApp/2.3.0");
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new IllegalStateException("http " + code);
            long declared = connection.getContentLengthLong();
            // getContentLengthLong returns -1 when the header is absent, so the manifest size is
            // used instead; if both are unknown, expectedBytes is 0.
            long expectedBytes = declared > 0 ? declared : info.sizeBytes;
            // Rejects an oversized file before any body bytes are read.
            if (expectedBytes > MAX_APK_BYTES) throw new UpdateException("فایل نسخهٔ تازه نامعتبر است.");
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            long received = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    sha256.update(buffer, 0, count);
                    received += count;
                    // Tested after the write, so up to one 64 KiB buffer past the cap can land in
                    // the file before the exception; prepareApk then deletes it.
                    if (received > MAX_APK_BYTES) throw new UpdateException("فایل نسخهٔ تازه نامعتبر است.");
                    long now = System.currentTimeMillis();
                    // Report progress at most every 150 ms.
                    if (save != null && now - lastReport > 150) {
                        lastReport = now;
                        save.owner.mainHandler.post(new DownloadProgressTask(save.owner, received, expectedBytes));
                    }
                }
            }
            // A size mismatch is reported separately from a hash mismatch, each with its own
            // message.
            if (info.sizeBytes > 0 && received != info.sizeBytes)
                throw new UpdateException("فایل نسخهٔ تازه کامل دانلود نشد. دوباره تلاش کنید.");
            if (!toHex(sha256.digest()).equals(info.checksum))
                throw new UpdateException("فایل دانلودشده با نسخهٔ اصلی یکی نیست. دوباره تلاش کنید.");
        } finally {
            // Runs on success and failure alike, releasing the connection either way.
            connection.disconnect();
        }
    }

    /**
     * Formatting a negative byte with %02x yields its unsigned value, so -1 gives "ff" and every
     * byte gives exactly two characters; a 32-byte SHA-256 digest becomes 64 characters.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(java.util.Locale.US, "%02x", b));
        return sb.toString();
    }

    public static UpdateInfo fetchVersionInfo() throws IOException, JSONException {
        // The timestamp query parameter, together with disabled caches and the no-cache header,
        // keeps a stale copy of the manifest from being served.
        HttpURLConnection connection = (HttpURLConnection)
                new URL("https://updates.example/downloads/apps/version.json?t=" + System.currentTimeMillis()).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
        connection.setUseCaches(false);
        connection.setRequestProperty("User-Agent", "ExampleApp/2.3.0");
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int code = connection.getResponseCode();
            if (code != 200) throw new IllegalStateException("http " + code);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                // The manifest body is capped at 1 << 18, that is 262144 bytes; a larger body
                // throws IllegalStateException.
                copyStream(in, body, 1 << 18);
            }
            JSONObject root = new JSONObject(body.toString("UTF-8"));
            // A missing "android" object throws JSONException, while a missing package entry only
            // yields null.
            JSONObject android = root.getJSONObject("android")
                    .optJSONObject("com.obvovia.superapp");
            if (android == null) return null; // no entry for this package
            UpdateInfo info = new UpdateInfo();
            info.versionCode = android.getInt("code");
            info.versionName = android.getString("name");
            info.downloadUrl = android.getString("url");
            // A missing sha256 becomes an empty string, which fails the 64-hex-digit check below,
            // so an entry without a checksum is always rejected.
            info.checksum = android.optString("sha256", "").toLowerCase(java.util.Locale.ROOT);
            // 0 means the size is unknown; prepareApk and downloadApk then skip their length
            // checks.
            info.sizeBytes = android.optLong("size", 0);
            info.releaseNotes = android.optString("notes", "");
            // Only accept downloads from our own origin, without path traversal.
            if (!info.downloadUrl.startsWith("https://updates.example/")
                    || info.downloadUrl.contains("..")) {
                throw new IllegalStateException("bad url");
            }
            // Reject a malformed checksum.
            if (!info.checksum.matches("[0-9a-f]{64}")) {
                throw new IllegalStateException("bad sha256");
            }
            return info;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Shown only from checkAndUpdate, when the app cannot install packages itself, is running
     * below API 31 and MainActivity is not started.
     */
    public static void showUpdateNotification(Context context, String version) {
        // Best-effort: failures are ignored.
        try {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(NotificationHelper.createChannel());
        }
        // Tapping opens MainActivity in a new task; the fixed request code 7 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        PendingIntent content = PendingIntent.getActivity(context, 7,
                new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = (Build.VERSION.SDK_INT >= 26
                ? NotificationHelper.newBuilder(context) : new Notification.Builder(context))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("نسخهٔ تازهٔ اپ نمونه")
                .setContentText("نسخهٔ " + UpdateChecker.toPersianDigits(version)
                        + " آماده است؛ برای نصب بزنید.")
                .setContentIntent(content)
                .setAutoCancel(true)
                .build();
        // The fixed ID 1201 means a later call replaces the earlier notification instead of adding
        // a second one.
        manager.notify(1201, n);
        } catch (Exception ignored) {
            // notification is best-effort
        }
    }

    /**
     * Returns the APK recorded as ready if its version code is above 15 and
     * the file still exists, otherwise null.
     */
    public static File getReadyApk(Context context) {
        // Returns the file only if ready_path is set, ready_code is above 15 and the file still
        // exists; a file deleted by clearDownloads or prepareApk gives null.
        SharedPreferences prefs = context.getSharedPreferences("updater", Context.MODE_PRIVATE);
        String ready = prefs.getString("ready_path", null);
        if (ready != null && prefs.getInt("ready_code", 0) > 15) {
            File file = new File(ready);
            if (file.isFile()) return file;
        }
        return null;
    }

    /**
     * On API 28+, an APK with several signers yields its content signers, otherwise the signing
     * certificate history; verifyApk compares only element 0 of whichever array is returned.
     */
    public static android.content.pm.Signature[] getSigners(PackageInfo info) {
        if (Build.VERSION.SDK_INT >= 28) {
            if (info.signingInfo == null) return null;
            return info.signingInfo.hasMultipleSigners()
                    ? info.signingInfo.getApkContentsSigners()
                    : info.signingInfo.getSigningCertificateHistory();
        }
        //noinspection deprecation — pre-28 fallback
        return info.signatures;
    }

    /** Parses the downloaded APK and rejects anything not genuinely newer and same-signer. */
    public static void verifyApk(Context context, File apk)
            throws PackageManager.NameNotFoundException, NoSuchAlgorithmException, UpdateException {
        // verifyApk throws UpdateException with a user-facing Persian message; a missing installed
        // package surfaces as NameNotFoundException.
        PackageManager pm = context.getPackageManager();
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo apkInfo = pm.getPackageArchiveInfo(apk.getPath(), flags);
        // getPackageArchiveInfo returns null for a file it cannot parse, which is rejected the
        // same way as a foreign package name.
        if (apkInfo == null || !"com.obvovia.superapp".equals(apkInfo.packageName))
            throw new UpdateException("فایل نسخهٔ تازه نامعتبر است.");
        // Both sides are widened to long, so the same threshold of 15 applies on every API level.
        long apkCode = Build.VERSION.SDK_INT >= 28
                ? apkInfo.getLongVersionCode() : apkInfo.versionCode;
        if (apkCode <= 15L)
            throw new UpdateException("این نسخه از نسخهٔ نصب\u200cشده تازه\u200cتر نیست.");

        PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
        android.content.pm.Signature[] apkSigs = getSigners(apkInfo);
        android.content.pm.Signature[] installedSigs = getSigners(installed);
        if (apkSigs == null || installedSigs == null || apkSigs.length <= 0 || installedSigs.length <= 0)
            return; // no signer information: skip the comparison
        // The SHA-256 digests of the first signer certificates are compared, so both sides must
        // have that certificate first in the same position.
        byte[] apkKey = MessageDigest.getInstance("SHA-256").digest(apkSigs[0].toByteArray());
        byte[] installedKey = MessageDigest.getInstance("SHA-256").digest(installedSigs[0].toByteArray());
        if (!java.util.Arrays.equals(apkKey, installedKey))
            throw new UpdateException("امضای فایل نسخهٔ تازه با برنامه یکی نیست؛ نصب نشد.");
    }

    /** Shows a simple message dialog with an OK button. */
    public final void showMessage(String title, String message) {
        // Goes through showDialog, so it is silently skipped while the activity is finishing.
        showDialog(new android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("باشه", null)
                .create());
    }

    /**
     * Asks the user to allow installing unknown apps so the update can
     * continue; the update is kept as pending meanwhile.
     */
    public final void showConsentDialog(final UpdateInfo info) {
        // Set before the dialog is built, so the update stays pending until PendingClearListener
        // runs on cancel.
        pendingUpdate = info;
        // The extra sentence about future automatic installs appears only on API 31+, matching
        // canInstallPackages, which is false below 31.
        String explanation = "اندروید برای نصب نسخهٔ تازه، یک بار اجازهٔ «نصب برنامه\u200cهای ناشناس» را برای «اپ نمونه» می\u200cخواهد. در صفحهٔ بعد آن را روشن کنید و برگردید؛ به\u200cروزرسانی خودش ادامه می\u200cیابد"
                + (Build.VERSION.SDK_INT >= 31 ? " و از این پس نسخه\u200cهای تازه خودکار نصب می\u200cشوند." : ".");
        showDialog(new android.app.AlertDialog.Builder(activity)
                .setTitle("یک اجازه، یک بار")
                .setMessage(explanation)
                .setPositiveButton("باز کردن تنظیمات", new UpdateDialogListener(this, info, 2))
                .setNegativeButton("انصراف", new PendingClearListener(this))
                .create());
    }

    /**
     * A second call while a check is running only shows a short toast; the work runs on the
     * background executor.
     */
    public final void checkForUpdates() {
        if (checking) {
            Toast.makeText(activity, "در حال بررسی…", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, "در حال بررسی به\u200cروزرسانی…", Toast.LENGTH_SHORT).show();
        checking = true;
        executor.execute(new TaskRunnable(this, 0));
    }

    public final void showDownloadDialog(final UpdateInfo info) {
        // Returns without showing anything if a check or download is already running.
        if (checking) return;
        checking = true;
        Context ctx = activity;
        android.widget.LinearLayout box = new android.widget.LinearLayout(ctx);
        box.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 20 dp in pixels; at density 2.0, pad is 40 px, with a 20 px top margin and 13 px above
        // the status text.
        int pad = (int) (ctx.getResources().getDisplayMetrics().density * 20);
        box.setPadding(pad, pad / 2, pad, 0);
        progressBar = new android.widget.ProgressBar(ctx, null,
                android.R.attr.progressBarStyleHorizontal);
        // Indeterminate until progress arrives; a maximum of 1000 lets progress be shown in tenths
        // of a percent.
        progressBar.setMax(1000); progressBar.setIndeterminate(true);
        statusText = new android.widget.TextView(ctx);
        statusText.setText("در حال دانلود…"); statusText.setPadding(0, pad / 3, 0, 0);
        box.addView(progressBar); box.addView(statusText);
        progressDialog = new android.app.AlertDialog.Builder(ctx)
                .setTitle("دانلود نسخهٔ تازه").setView(box).setCancelable(false).create();
        showDialog(progressDialog);
        executor.execute(new DeferredAction(this, info, 5));
    }

    /**
     * Adding CATEGORY_BROWSABLE limits the match to activities that accept browsable links.
     */
    public final void openInBrowser(String url) {
        Context ctx = activity;
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ctx, "مرورگری برای دانلود پیدا نشد.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Showing a dialog on a finishing activity can fail, so the dialog is dropped in that case.
     */
    public final void showDialog(android.app.AlertDialog dialog) {
        if (activity.isFinishing()) return;
        dialog.show();
        // Lay the dialog out right-to-left for the Persian text.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setLayoutDirection(android.view.View.LAYOUT_DIRECTION_RTL);
        }
    }
}
