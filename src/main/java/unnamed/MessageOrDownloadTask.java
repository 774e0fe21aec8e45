/*
 * Runs one of two jobs chosen by kind. With 0 it answers a page request: it parses the JSON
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
    public final int kind;
    public final Object owner;
    public final String method;
    public final Object obj;
    public final Object result;

    public MessageOrDownloadTask(final Object owner, final String method, final Object obj, final Object result, final int kind) {
        this.kind = kind;
        this.owner = owner;
        this.method = method;
        this.obj = obj;
        this.result = result;
    }

    @Override
    public final void run() {
        final Dialog dialog;
        if (this.kind == 0) {
            // Handles one JSON request from the page and posts the reply back.
            final String origin = this.method;
            final String payloadJson = (String) this.obj;
            final ReplyProxyHolder replyProxy = (ReplyProxyHolder) this.result;
            final OfflineVault vault = (OfflineVault) this.owner;
            // Stays empty if the payload fails to parse, so that error reply carries id "".
            String id = "";
            try {
                final JSONObject payload = new JSONObject(payloadJson);
                id = payload.optString("id");
                final String methodName = payload.optString("m");
                final JSONObject args = payload.optJSONObject("a");
                // A missing "a" becomes an empty object, so dispatch never receives null
                // arguments.
                final JSONObject params = args == null ? new JSONObject() : args;
                Object dispatch = vault.dispatch(origin, methodName, params, id, replyProxy);
                // A null result is put as JSONObject.NULL, because putting a Java null would drop
                // the "r" key.
                vault.postEvent(replyProxy, new JSONObject().put("id", id).put("ok", true).put("r", dispatch == null ? JSONObject.NULL : dispatch));
            } catch (VaultException e) {
                try {
                    vault.postEvent(replyProxy, new JSONObject().put("id", id).put("ok", false).put("e", new JSONObject().put("code", e.code).put("message", e.getMessage()).put("data", e.data == null ? JSONObject.NULL : e.data)));
                } catch (Exception ignored) {
                }
            } catch (Throwable e) {
                try {
                    vault.postEvent(replyProxy, new JSONObject().put("id", id).put("ok", false).put("e", new JSONObject().put("code", "error").put("message", String.valueOf(e.getMessage()))));
                } catch (Exception ignored) {
                }
            }
            return;
        }
        final UpdateChecker updateChecker = (UpdateChecker) this.owner;
        // Clearing the flag lets ActivityAction start a new check. Dismissal errors are ignored so
        // the fields below are still reset.
        updateChecker.checking = false;
        try {
            if ((dialog = updateChecker.progressDialog) != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        updateChecker.progressDialog = null;
        updateChecker.progressBar = null;
        updateChecker.statusText = null;
        // Nothing more is shown once the activity is finishing.
        if (updateChecker.activity.isFinishing()) {
            return;
        }
        final String error = this.method;
        if (error != null) {
            updateChecker.showMessage("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc", error);
            return;
        }
        updateChecker.executor.execute(new UpdateDownloadTask(updateChecker, (File) this.obj, ((UpdateInfo) this.result).versionName));
    }
}
