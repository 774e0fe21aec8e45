/*
 * Runs one activity-level step chosen by kind. 0 starts a browser sign-in handoff, 1 shows the
 * offline page, 2 reloads the app's start page in the WebView, and 3 shows the offline page unless
 * it is already shown. Any other value does post-install bookkeeping, schedules the periodic
 * update job and starts an update check.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.Toast;

import com.obvovia.superapp.MainActivity;
import com.obvovia.superapp.UpdateJob;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class ActivityAction implements Runnable {
    public final int kind;
    public final MainActivity activity;

    public ActivityAction(final MainActivity activity, final int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.kind == 0) {
            // Starts the sign-in handoff in a browser with a fresh selector and verifier.
            final SecureRandom rng = new SecureRandom();
            // Only the selector and the hex SHA-256 of the verifier's Base64 text go into the URL.
            // The verifier itself stays in the "handoff" preferences, together with the selector
            // and a timestamp.
            byte[] selector = new byte[24];
            byte[] verifier = new byte[32];
            rng.nextBytes(selector);
            rng.nextBytes(verifier);
            final String selectorStr = Base64.encodeToString(selector, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            final String verifierStr = Base64.encodeToString(verifier, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            String challenge;
            try {
                final MessageDigest md = MessageDigest.getInstance("SHA-256");
                final byte[] digest = md.digest(verifierStr.getBytes(StandardCharsets.US_ASCII));
                challenge = UpdateChecker.toHex(digest);
            } catch (final Exception ignored) {
                // If hashing fails, nothing is stored and no browser opens.
                return;
            }

            final SharedPreferences prefs = this.activity.getSharedPreferences("handoff", Context.MODE_PRIVATE);
            prefs.edit().putString("s", selectorStr).putString("v", verifierStr).putLong("t", System.currentTimeMillis()).apply();
            final Uri authUrl = Uri.parse("https://portal.example/pass/api/?r=sso/handoff&s=" + selectorStr + "&c=" + challenge);
            customTab: {
                DownloadHelper result;
                String packageToUse;
                try {
                    final CustomTabsIntentBuilder builder = new CustomTabsIntentBuilder();
                    final Intent builderIntent = builder.intent;
                    builderIntent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 0);
                    builderIntent.putExtra("android.support.customtabs.extra.ENABLE_URLBAR_HIDING", true);
                    result = builder.build();
                    // First probes only the two listed packages. If neither offers Custom Tabs,
                    // the second call probes only the default browser, and with no match the tab
                    // intent is sent without a package.
                    List<String> preferredCustomTabsPackages = Arrays.asList("com.android.chrome", "com.chrome.beta");
                    packageToUse = WebViewSupport.findCustomTabsPackage(this.activity, preferredCustomTabsPackages, true);
                    if (packageToUse == null) {
                        packageToUse = WebViewSupport.findCustomTabsPackage(this.activity, null, false);
                    }
                } catch (final Exception ignored) {
                    // A failure while building or probing skips the tab and falls through to the
                    // plain browser intent below. A failing startActivity does the same.
                    break customTab;
                }

                // build() returns an object whose activity field holds the tab Intent and whose
                // pendingArgs field holds the start options Bundle.
                final Intent tabIntent = (Intent) result.activity;
                try {
                    if (packageToUse != null) {
                        tabIntent.setPackage(packageToUse);
                    }
                    tabIntent.setData(authUrl);
                    this.activity.startActivity(tabIntent, (Bundle) result.pendingArgs);
                    return;
                } catch (final Exception ignored) {
                }
            }
            try {
                // If no browser handles the fallback either, the action ends silently.
                Intent browser = new Intent("android.intent.action.VIEW", authUrl).addCategory("android.intent.category.BROWSABLE");
                this.activity.startActivity(browser);
            } catch (final ActivityNotFoundException ignored) {
            }
            return;
        }
        if (this.kind == 1) {
            this.activity.showOfflinePage();
            return;
        }
        if (this.kind != 2) {
            if (this.kind == 3) {
                if (!this.activity.offlineShown) {
                    this.activity.showOfflinePage();
                }
                return;
            }
            final UpdateChecker checker = this.activity.updater;
            final SharedPreferences prefs = checker.preferences;
            // Example: a stored 12 shows the update toast, then 15 is stored and downloads are
            // cleared. A stored 0, on first run, stores 15 and clears downloads without a toast,
            // and 15 does nothing here.
            int last = prefs.getInt("last_code", 0);
            Context context = checker.activity;
            if (last > 0 && last < 15) {
                Toast.makeText(context,
                        "\u0627\u067e \u0646\u0645\u0648\u0646\u0647 \u0628\u0647 \u0646\u0633\u062e\u0647\u0654 "
                        + UpdateChecker.toPersianDigits("2.3.0") + " \u0628\u0647\u200c\u0631\u0648\u0632 \u0634\u062f.", Toast.LENGTH_SHORT).show();
            }
            boolean justUpdated = last != 15;
            if (justUpdated) {
                prefs.edit().putInt("last_code", 15).apply();
                UpdateChecker.clearDownloads(context);
            }
            // Schedules the periodic update job once.
            try {
                JobScheduler s = (JobScheduler) context.getSystemService("jobscheduler");
                if (s != null) {
                    List<JobInfo> pending = s.getAllPendingJobs();
                    Iterator<JobInfo> it = pending.iterator();
                    boolean found = false;
                    while (it.hasNext()) {
                        JobInfo j = it.next();
                        // Job id 1201 is searched for among pending jobs so that it is scheduled
                        // only once. Scheduling errors are ignored.
                        if (j.getId() == 1201) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        // The job is persisted across reboots and uses the same period that the
                        // check below uses as its network-check interval.
                        JobInfo job = new JobInfo.Builder(1201, new ComponentName(context, UpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(21600000L).setPersisted(true).build();
                        s.schedule(job);
                    }
                }
            } catch (final Exception ignored) {
            }
            if (!checker.checking) {
                // netCheck is true when that interval has passed since checked_at. A missing value
                // reads as 0, which makes it true on the first run.
                boolean netCheck = System.currentTimeMillis() - prefs.getLong("checked_at", 0L) >= 21600000L;
                // The flag is set before the task is queued, so a second call while a check runs
                // starts nothing. UpdateCheckTask clears it.
                checker.checking = true;
                UpdateCheckTask worker = new UpdateCheckTask(checker, netCheck, 0);
                checker.executor.execute(worker);
            }
        } else {
            final WebView wv = this.activity.webView;
            // Nothing loads if the WebView has not been created yet.
            if (wv != null) {
                wv.loadUrl("https://portal.example/app/");
            }
        }
    }
}
