/*
 * STAND-IN host part: Android's APK signature check maps the file into a DirectByteBuffer, which
 * the JVM under Robolectric does not allow. This shadow makes the platform read the file through
 * its plain read path instead (the one it takes for incremental files); the check itself runs as is.
 */
package stubs;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ApkFileShadow {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
        return true;
    }
}
