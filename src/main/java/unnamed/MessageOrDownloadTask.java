/*
 * Runs one of two jobs chosen by such. With 0 it answers a page request: it parses the JSON
 * payload, passes the method name, arguments, id and reply proxy to OfflineVault.dispatch, and
 * posts a reply event carrying the same id. Any other value closes an update check's progress UI,
 * then either shows the error text held in method or starts UpdateDownloadTask for the file in
 * obj. DeferredAction case 5 posts this second form to the main handler.
 */
package unnamed;

import android.app.Dialog;

import java.io.File;

import org.json.JSONObject;

public final class MessageOrDownloadTask implements Runnable {
    public final int such;
    public final Object icon;
    public final java.lang.String method;
    public final java.lang.Object obj;
    public final java.lang.Object result;

    public MessageOrDownloadTask(final java.lang.Object icon, final java.lang.String method, final java.lang.Object obj, final java.lang.Object result, final int such) {
        this.such = such;
        this.icon = icon;
        this.method = method;
        this.obj = obj;
        this.result = result;
    }

    @Override
    public final void run() {
        final Dialog dialog;
        if (this.such == 0) {
            // Handles one JSON request from the page and posts the reply back.
            final java.lang.String origin = this.method;
            final java.lang.String payloadJson = (java.lang.String) this.obj;
            final ReplyProxyHolder replyProxy = (ReplyProxyHolder) this.result;
            final OfflineVault vault = (OfflineVault) this.icon;
            // Stays empty if the payload fails to parse, so that error reply carries id "".
            java.lang.String id = "";
            try {
                final JSONObject payload = new JSONObject(payloadJson);
                id = payload.optString("id");
                final java.lang.String method2 = payload.optString("m");
                final JSONObject optJSONObject = payload.optJSONObject("a");
                // A missing "a" becomes an empty object, so dispatch never receives null
                // arguments.
                final JSONObject params = optJSONObject == null ? new JSONObject() : optJSONObject;
                Object dispatch = vault.dispatch(origin, method2, params, id, replyProxy);
                // A null result is put as JSONObject.NULL, because putting a Java null would drop
                // the "r" key.
                vault.postEvent(replyProxy, new JSONObject().put("id", id).put("ok", true).put("r", dispatch == null ? JSONObject.NULL : dispatch));
            } catch (VaultException e) {
                try {
                    vault.postEvent(replyProxy, new JSONObject().put("id", id).put("ok", false).put("e", new JSONObject().put("code", e.code).put("message", e.getMessage()).put("data", e.data == null ? JSONObject.NULL : e.data)));
                } catch (java.lang.Exception ignored) {
                }
            } catch (java.lang.Throwable e2) {
                try {
                    vault.postEvent(replyProxy, new JSONObject().put("id", id).put("ok", false).put("e", new JSONObject().put("code", "error").put("message", java.lang.String.valueOf(e2.getMessage()))));
                } catch (java.lang.Exception ignored) {
                }
            }
            return;
        }
        final UpdateChecker updateChecker = (UpdateChecker) this.icon;
        // Clearing the flag lets ActivityAction start a new check. Dismissal errors are ignored so
        // the fields below are still reset.
        updateChecker.checking = false;
        try {
            if ((dialog = updateChecker.progressDialog) != null) {
                dialog.dismiss();
            }
        } catch (java.lang.Exception e3) {
        }
        updateChecker.progressDialog = null;
        updateChecker.progressBar = null;
        updateChecker.statusText = null;
        // Nothing more is shown once the activity is finishing.
        if (updateChecker.activity.isFinishing()) {
            return;
        }
        final java.lang.String error2 = this.method;
        if (error2 != null) {
            updateChecker.showMessage("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc", error2);
            return;
        }
        updateChecker.executor.execute(new UpdateDownloadTask(updateChecker, (File) this.obj, ((UpdateInfo) this.result).versionName));
    }
}
