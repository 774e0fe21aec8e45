/*
 * Its code and optional data go into MessageOrDownloadTask's error reply, and null data is sent as
 * JSON null.
 */
package unnamed;

import org.json.JSONObject;

/** Structured error raised inside a method implementation. */
public final class VaultException extends Exception {
    public final String code;
    public final JSONObject data;
    public VaultException(String code, String message, JSONObject data) { super(message); this.code = code; this.data = data; }
}
