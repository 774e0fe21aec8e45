/*
 * Feature flags read by MainActivity and the features, and the WebView package lookup used below
 * API 26.
 */
package unnamed;

import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;

public abstract class FeatureFlags {
    public static final FeatureRegistry.GlueFeature webMessageListener = FeatureRegistry.webMessageListener;

    public static PackageInfo getWebViewPackage() throws ClassNotFoundException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        Class<?> factory = Class.forName("android.webkit.WebViewFactory");
        return (PackageInfo) factory.getMethod("getLoadedPackageInfo").invoke(null);
    }
}
