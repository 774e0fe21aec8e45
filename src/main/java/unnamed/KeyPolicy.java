/*
 * Asks for a StrongBox-backed key; the vault retries without it when StrongBox is missing.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyPolicy {
    public static void applyStrongBox(KeyGenParameterSpec.Builder builder) {
        builder.setIsStrongBoxBacked(true);
    }
}
