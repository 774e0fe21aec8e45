/*
 * Wraps one JavaScript reply proxy in a final field that is set when the holder is constructed.
 */
package unnamed;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/**
 * Holder for the JavaScript reply proxy.
 */
public final class ReplyProxyHolder {
    public final JsReplyProxyBoundaryInterface proxy;

    public ReplyProxyHolder(JsReplyProxyBoundaryInterface proxy) {
        this.proxy = proxy;
    }
}
