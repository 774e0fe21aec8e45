/*
 * STAND-IN for WebView's support-library glue (a renderer's part, not here under Robolectric).
 * It claims only the features it implements (web message listener, posting replies), records the
 * listener that the app adds with its name and origins, plays the page: delivers a message to the
 * listener only from an allowed origin, and records each reply that the app posts back.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {
    public static String listenerName;
    public static List<String> allowedOrigins = new ArrayList<>();
    public static InvocationHandler listener;
    public static WebView webView;
    public static final List<String> replies = new ArrayList<>();

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {"WEB_MESSAGE_LISTENER", "POST_WEB_MESSAGE"};
                case "createWebView":
                    webView = (WebView) args[0];
                    return (InvocationHandler) SupportLibReflectionUtil::provider;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    static Object provider(Object proxy, Method method, Object[] args) {
        if (!method.getName().equals("addWebMessageListener")) {
            throw new UnsupportedOperationException(method.getName());
        }
        listenerName = (String) args[0];
        allowedOrigins = Arrays.asList((String[]) args[1]);
        listener = (InvocationHandler) args[2];
        return null;
    }

    /** The page posts data from origin; false when the origin may not reach the listener. */
    public static boolean postFromPage(String origin, String data) throws Throwable {
        if (listener == null || !allowedOrigins.contains(origin)) return false;
        InvocationHandler message = (proxy, method, args) -> {
            if (method.getName().equals("getData")) return data;
            throw new UnsupportedOperationException(method.getName());
        };
        InvocationHandler reply = (proxy, method, args) -> {
            if (!method.getName().equals("postMessage")) throw new UnsupportedOperationException(method.getName());
            synchronized (replies) {
                replies.add((String) args[0]);
            }
            return null;
        };
        Method onPostMessage = WebMessageListenerBoundaryInterface.class.getMethod("onPostMessage",
                WebView.class, InvocationHandler.class, Uri.class, boolean.class, InvocationHandler.class);
        listener.invoke(null, onPostMessage, new Object[] {webView, message, Uri.parse(origin), true, reply});
        return true;
    }
}
