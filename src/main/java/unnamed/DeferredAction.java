/*
 * Runs one of several deferred steps selected by kind, with owner as the receiver and obj as its
 * argument. The steps are: a reply message to the page, a download notice, a microphone permission
 * decision, the periodic update job, a background install, APK preparation, and an install notice.
 * Steps that can fail swallow their exceptions.
 */
package unnamed;

import android.app.job.JobParameters;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;
import android.widget.Toast;

import com.obvovia.superapp.MainActivity;
import com.obvovia.superapp.UpdateJob;

import java.io.File;

public final class DeferredAction implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object obj;

    public DeferredAction(final Object owner, final Object obj, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.obj = obj;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                final ReplyProxyHolder reply = (ReplyProxyHolder) this.owner;
                final String message = (String) this.obj;
                try {
                    // Posting is skipped unless the postMessage feature is trusted. The thrown
                    // UnsupportedOperationException is caught at once, so on an unsupported
                    // runtime the message is simply dropped.
                    if (FeatureRegistry.postMessageFeature.isTrusted()) {
                        reply.proxy.postMessage(message);
                        break;
                    }
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                catch (final Exception ignored) {
                    break;
                }
            }
            case 1: {
                final DownloadHelper helper = (DownloadHelper) this.owner;
                // The file name from obj is wrapped in guillemets inside a fixed message.
                final String message = "\u00ab" + ((String) this.obj)
                        + "\u00bb \u062f\u0631 \u067e\u0648\u0634\u0647\u0654 Downloads \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f.";
                Toast.makeText((MainActivity) helper.activity, message, Toast.LENGTH_LONG).show();
                break;
            }
            case 2: {
                // Microphone access is granted only to the app's own site.
                final AppWebChromeClient client = (AppWebChromeClient) this.owner;
                final PermissionRequest request = (PermissionRequest) this.obj;
                // A missing origin becomes an empty host, which never matches and so leads to a
                // denial.
                final String host = (request.getOrigin() == null) ? "" : String.valueOf(request.getOrigin().getHost());
                final String[] resources = request.getResources();
                boolean wantsAudio = false;
                for (final String resource : resources) {
                    if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                        wantsAudio = true;
                    }
                }
                // Only AUDIO_CAPTURE is granted, even when other resources were asked for. Any
                // request lacking it, or coming from another host, is denied outright.
                if (wantsAudio && (host.equals("portal.example") || host.equals("www.portal.example"))) {
                    final MainActivity activity = client.activity;
                    if (activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[] { "android.webkit.resource.AUDIO_CAPTURE" });
                    } else {
                        // Only one request is held on the activity. An older one is denied before
                        // being replaced so it does not stay unanswered, and the system prompt
                        // uses request code 42.
                        final PermissionRequest pending = activity.pendingPermissionRequest;
                        if (pending != null) {
                            pending.deny();
                        }
                        activity.pendingPermissionRequest = request;
                        activity.requestPermissions(new String[] { "android.permission.RECORD_AUDIO" }, 42);
                    }
                } else {
                    request.deny();
                }
                break;
            }
            case 3: {
                final UpdateJob job = (UpdateJob) this.owner;
                try {
                    // Errors from the check are ignored so jobFinished always runs. Passing false
                    // asks the scheduler not to reschedule this run.
                    UpdateChecker.checkAndUpdate(job.getApplicationContext());
                } catch (final Throwable ignored) {
                }
                job.jobFinished((JobParameters) this.obj, false);
                break;
            }
            case 4: {
                final Context context = (Context) this.owner;
                final File file = (File) this.obj;
                try {
                    // Install failures are ignored, and nothing reports them.
                    UpdateChecker.installViaSession(context, file, true, false);
                } catch (final Exception ignored) {
                }
                break;
            }
            case 5: {
                final UpdateInfo info = (UpdateInfo) this.obj;
                final UpdateChecker checker = (UpdateChecker) this.owner;
                File apk;
                String failureMessage;
                try {
                    // Runs off the main thread and hands the outcome back through mainHandler. An
                    // UpdateException's own message is shown as is, and any other failure gets a
                    // fixed message. On success failureMessage is null, so MessageOrDownloadTask
                    // starts the download with the prepared file.
                    apk = UpdateChecker.prepareApk(checker.activity, info, new UpdaterHolder(checker));
                    failureMessage = null;
                }
                catch (final Exception e) {
                    failureMessage = (e instanceof UpdateException) ? e.getMessage()
                            : "\u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647\u0654 \u062a\u0627\u0632\u0647 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f. \u0627\u062a\u0635\u0627\u0644 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u062f \u0648 \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.";
                    apk = null;
                }
                checker.mainHandler.post(new MessageOrDownloadTask(checker, failureMessage, apk, info, 1));
                break;
            }
            default: {
                final UpdateChecker checker = (UpdateChecker) this.owner;
                // obj holds a version string whose digits toPersianDigits converts before it is
                // shown in a toast.
                final String message = "\u0646\u0635\u0628 \u0646\u0633\u062e\u0647\u0654 " + UpdateChecker.toPersianDigits((String) this.obj) + "\u2026";
                Toast.makeText(checker.activity, message, Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
