/*
 * Decides whether darkening is supported. It is present natively from API 33; otherwise the
 * inherited trust check applies, and below API 29 a trusted result also needs a recent enough
 * WebView package.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Algorithmic darkening support. Below API 29 the WebView package must report
 * major version 105 or later.
 */
public final class AlgorithmicDarkeningFeature extends TrustedFeature {
    /**
     * Matches only the digits at the very start of the version name, such as the major number of a
     * dotted version.
     */
    public final Pattern mVersionPattern = Pattern.compile("\\A\\d+");

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isAvailable() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    public final boolean isTrusted() {
        boolean trusted = super.isTrusted();
        if (trusted) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk < 29) {
                PackageInfo webviewPackage;
                // API 26 to 28 use the public WebView call. Below 26, FeatureFlags supplies the
                // package, and any reflection failure leaves it null, which reports false.
                if (sdk >= 26) {
                    webviewPackage = WebView.getCurrentWebViewPackage();
                } else {
                    webviewPackage = null;
                    try {
                        webviewPackage = FeatureFlags.getWebViewPackage();
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                            | NoSuchMethodException e) {
                    }
                }
                if (webviewPackage == null) {
                    return false;
                }
                Matcher matchedVersionNumber = mVersionPattern.matcher(webviewPackage.versionName);
                // Example: "104.0.5112.97" yields 104 and returns false, while "105.1" yields 105
                // and returns true. A name that does not start with a digit finds nothing and
                // returns false.
                if (matchedVersionNumber.find()) {
                    String versionNumberStr = webviewPackage.versionName.substring(
                            matchedVersionNumber.start(), matchedVersionNumber.end());
                    int versionNumber = Integer.parseInt(versionNumberStr);
                    return versionNumber >= 105;
                }
                return false;
            }
        }
        return trusted;
    }
}
