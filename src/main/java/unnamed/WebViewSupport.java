/*
 * Bridges the app to WebView's support-library glue and answers two queries. createFactoryHandler
 * finds WebView's class loader, loads the glue there and asks it for an InvocationHandler, which
 * createProxy wraps in a boundary-interface proxy. findCustomTabsPackage probes candidate packages
 * for a Custom Tabs service. isFeatureSupported scans the registered TrustedFeature set by name.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * Helpers for the WebView support library and Custom Tabs.
 */
public abstract class WebViewSupport {

    /** A shared empty array. */
    public static final int[] EMPTY_INT_ARRAY = new int[0];

    /** A shared empty array. */
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Defines the proxy in this class's loader, so the interface must be visible there. A null
     * handler yields null rather than a proxy.
     */
    public static Object createProxy(Class<?> clazz, InvocationHandler handler) {
        if (handler == null) return null;

        return clazz.cast(Proxy.newProxyInstance(
                WebViewSupport.class.getClassLoader(),
                new Class[] { clazz },
                handler));
    }

    /**
     * A ClassNotFoundException from loading the glue propagates, and FactoryHolder treats it as no
     * glue being present. Failures reaching the hidden factory before API 28 are wrapped in
     * RuntimeException instead.
     */
    public static InvocationHandler createFactoryHandler() throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Object webkitFactory;
        ClassLoader factoryClassLoader = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            factoryClassLoader = WebView.getWebViewClassLoader();
        } else {
            try {
                // Before API 28 there is no public class loader getter, so the private static
                // getFactory is called and the class loader of its result is used.
                Method getFactory = WebView.class.getDeclaredMethod("getFactory");
                getFactory.setAccessible(true);
                webkitFactory = getFactory.invoke(null);
            } catch (NoSuchMethodException | InvocationTargetException
                    | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            factoryClassLoader = webkitFactory.getClass().getClassLoader();
        }

        // Load the support-library glue from WebView's own class loader.
        Class<?> delegateClass = Class.forName("org.chromium.support_lib_glue."
                + "SupportLibReflectionUtil", false, factoryClassLoader);
        Method createDelegate = delegateClass.getDeclaredMethod("createWebViewProviderFactory");
        return (InvocationHandler) createDelegate.invoke(null);
    }

    /**
     * Returns the first package that offers a Custom Tabs service; unless
     * {@code addDefaultPackage} is set, the default browser is tried first.
     */
    public static String findCustomTabsPackage(Context context,
            List<String> preferredPackages, boolean addDefaultPackage) {
        PackageManager pm = context.getPackageManager();
        Intent browsableIntent = new Intent(
                Intent.ACTION_VIEW, Uri.parse("http://"));
        List<String> packagesSupportingCustomTabs;
        if (preferredPackages == null) {
            packagesSupportingCustomTabs = new ArrayList<>();
        } else {
            packagesSupportingCustomTabs = preferredPackages;
        }
        // Builds a new list rather than changing preferredPackages. Example: preferred [a, b] with
        // default browser d probes d, a, b; with null preferred only d is probed. If no default
        // resolves, the list stays as given, or is empty for null.
        if (!addDefaultPackage) {
            ResolveInfo defaultViewHandlerInfo = pm.resolveActivity(browsableIntent, 0);
            if (defaultViewHandlerInfo != null) {
                String defaultViewHandlerPackageName =
                        defaultViewHandlerInfo.activityInfo.packageName;
                List<String> newPackages = new ArrayList<>(
                        packagesSupportingCustomTabs.size() + 1);
                newPackages.add(defaultViewHandlerPackageName);
                if (preferredPackages != null) {
                    newPackages.addAll(preferredPackages);
                }
                packagesSupportingCustomTabs = newPackages;
            }
        }
        Intent serviceIntent =
                new Intent("android.support.customtabs.action.CustomTabsService");
        // Returns the first candidate that has a service for the Custom Tabs action. An empty list
        // or no match gives null.
        for (String packageName : packagesSupportingCustomTabs) {
            serviceIntent.setPackage(packageName);
            if (pm.resolveService(serviceIntent, 0) != null) return packageName;
        }
        return null;
    }

    /**
     * Returns whether any registered feature with the given name is available
     * or trusted.
     *
     * @param feature the name of a feature
     * @return whether the given feature is supported
     */
    public static boolean isFeatureSupported(String feature) {
        // Reading the registry makes sure every feature has been registered.
        Feature firstFeature = FeatureRegistry.firstFeature;
        // Every element is cast to TrustedFeature, so the set must hold only that type. Names
        // match by featureName equality, and an unknown name throws rather than returning false.
        Collection<FeatureSpec> features = Collections.unmodifiableSet(TrustedFeature.instances);
        HashSet<FeatureSpec> matchingTags = new HashSet<>();
        for (FeatureSpec f : features) {
            if (((TrustedFeature) f).name.equals(feature)) {
                matchingTags.add(f);
            }
        }
        if (matchingTags.isEmpty()) {
            throw new RuntimeException("Unknown feature ".concat(feature));
        }
        // Availability is checked first, and isTrusted is consulted only for entries that are not
        // available. Any single match suffices.
        for (FeatureSpec tag : matchingTags) {
            TrustedFeature provider = (TrustedFeature) tag;
            if (provider.isAvailable()) {
                return true;
            }
            if (provider.isTrusted()) {
                return true;
            }
        }
        return false;
    }
}
