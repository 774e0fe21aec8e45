/*
 * Keeps per-app offline licenses and encrypted content packs on the device, and answers named
 * operations sent from a web page. A storage instance, built from a Context, seals the preference
 * values it writes with an AES-GCM key held in AndroidKeyStore. It also owns an RSA device key
 * that signs server requests and unwraps per-pack AES keys, and it caches the unwrapped keys in a
 * map keyed "app/pack/version". A dispatcher instance, built from a storage instance and the
 * activity, runs dispatch: it checks names, calls the server through httpRequest and
 * parseResponse, saves licenses, downloads and verifies chunk files, and decrypts chunks for
 * reading. A license must be saved by register or refresh before its keys can be unwrapped, and
 * checkAccess gates decryption, advancing a stored clock high-water mark as it runs.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;

import com.obvovia.superapp.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The same class serves three roles, and the constructor decides what each field holds. Methods
 * cast the fields to the type they expect, so each method works only on an instance built by the
 * matching constructor; any other instance fails with a ClassCastException. Storage methods
 * (prefs, keys, files) need the Context constructor. dispatch, postEvent, findPackDir and
 * listDownloads need the (OfflineVault, MainActivity) constructor. valueAt, collectValues and
 * releaseSlot need the ArrayHashMap constructor.
 */
public final class OfflineVault {
    public static OfflineVault instance;
    /**
     * Holds the loaded AndroidKeyStore in a storage instance and a two-thread executor in a
     * dispatcher instance; the key methods cast it to KeyStore.
     */
    public Object keyStore;
    /**
     * Holds the ConcurrentHashMap of unwrapped pack keys in a storage instance, the main-looper
     * Handler in a dispatcher instance, or the ArrayHashMap in the slot-access form.
     */
    public final Object holder;
    /**
     * Holds the Context whose files directory roots all pack storage in a storage instance; in a
     * dispatcher instance it holds the storage vault that every license, key and network call is
     * routed through.
     */
    public Object parent;
    /**
     * Holds the private SharedPreferences in a storage instance and the MainActivity in a
     * dispatcher instance.
     */
    public Object prefs;

    /**
     * Slot-access form: only holder is set, and only valueAt, collectValues and releaseSlot can be
     * used on the result.
     */
    public OfflineVault(ArrayHashMap holderState) {
        this.holder = holderState;
    }

    /**
     * Allows only 1 to 60 characters from lowercase letters, digits, dot, underscore and hyphen,
     * with no "..". A passing name therefore cannot contain a path separator and is used as a
     * single directory or file segment. For example "pack-1.v2" passes, while "a..b", "A1" and
     * "x/y" throw IllegalArgumentException. A null name throws as well.
     */
    public static void checkName(String str) {
        if (str == null || !str.matches("[a-z0-9._-]{1,60}") || str.contains("..")) {
            throw new IllegalArgumentException("bad name");
        }
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries.
     * listFiles returns null for a plain file, so the recursion stops there. A null or missing
     * file is ignored, and delete failures are not reported.
     */
    public static void deleteRecursively(File file) {
        File[] children;
        if (file != null && file.exists()) {
            if ((children = file.listFiles()) != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
            file.delete();
        }
    }

    /**
     * Two sets are equal when their sizes match and one contains every element of the other. A
     * ClassCastException or NullPointerException raised by containsAll counts as not equal, so
     * {1,2} vs {2,1} is true, while a set that rejects nulls compared with {null} gives false
     * instead of throwing.
     */
    public static boolean setsEqual(Set set, Object obj) {
        if (set == obj) {
            return true;
        }
        if (!(obj instanceof Set)) {
            return false;
        }
        try {
            return set.size() == ((Set) obj).size() && set.containsAll((Set) obj);
        } catch (ClassCastException | NullPointerException unused) {
            return false;
        }
    }

    /**
     * Emits two lowercase hex digits per byte. For a negative Byte, %x prints the unsigned value,
     * so -1 becomes "ff" and 10 becomes "0a". A 32-byte SHA-256 digest gives 64 characters, which
     * is the form that chunk digests and device fingerprints are compared in.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        int length = bytes.length;
        int i = 0;
        while (i < length) {
            sb.append(String.format("%02x", bytes[i]));
            i++;
        }
        return sb.toString();
    }

    /**
     * Reads the whole file into memory. The starting buffer capacity is the file length, or 16
     * bytes when the file is smaller. Reading stops when read returns -1 at end of stream, and
     * try-with-resources closes the stream on both success and error.
     */
    public static byte[] readFileBytes(File f) throws IOException {
        try (InputStream fileInputStream = new FileInputStream(f)) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream((int) Math.max(16L, f.length()));
            byte[] bArr = new byte[65536];
            while (true) {
                int i = fileInputStream.read(bArr);
                if (i <= 0) {
                    return byteArrayOutputStream.toByteArray();
                }
                byteArrayOutputStream.write(bArr, 0, i);
            }
        }
    }

    /**
     * Reports root when the build tags contain "test-keys" or when any of the listed su, Superuser
     * or adb paths exists. Only existence is checked, so an unreadable but present path still
     * counts.
     */
    public static boolean isRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        String[] suPaths = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su", "/system/app/Superuser.apk", "/data/adb/magisk", "/data/adb/ksu"};
        for (int i = 0; i < suPaths.length; i++) {
            if (new File(suPaths[i]).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the stored license record from a server response. license, sig, sign_pk, keys and
     * packs are required, and a missing one throws JSONException before anything is stored.
     * devices and swaps are optional; with Android's JSONObject, putting null removes the key.
     * saved_at is in epoch seconds.
     */
    @SuppressWarnings("unchecked")
    public void saveLicense(String app, String base, JSONObject response) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject record = new JSONObject();
        record.put("app", app);
        record.put("base", base);
        record.put("license", response.getString("license"));
        record.put("sig", response.getString("sig"));
        record.put("sign_pk", response.getString("sign_pk"));
        record.put("keys", response.getJSONArray("keys"));
        record.put("packs", response.getJSONArray("packs"));
        record.put("devices", response.optJSONArray("devices"));
        record.put("swaps", response.optJSONObject("swaps"));
        record.put("saved_at", System.currentTimeMillis() / 1000L);
        // The license string is decoded as unpadded URL-safe Base64 to a JSON claims object.
        // lease_until and access_until must be present, or getLong throws and nothing is saved.
        // The claim times are seconds, and checkAccess compares them with the current time in
        // seconds.
        JSONObject claims = new JSONObject(new String(Base64.decode(response.getString("license"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
        record.put("lease_until", claims.getLong("lease_until"));
        record.put("access_until", claims.getLong("access_until"));
        record.put("wm", claims.optString("wm", ""));
        JSONObject packsUntil = claims.optJSONObject("packs_until");
        if (packsUntil != null) {
            record.put("packs_until", packsUntil);
        }
        // The record overwrites any earlier license of this app, sealed by writeSecurePref under
        // "lic:" plus the app name. Any "folder" entry added by setFolder is lost here, which is
        // why callers call setFolder afterwards.
        writeSecurePref("lic:".concat(app), record.toString());
        // server_time is in seconds; a missing value gives 0, which can never raise the high-water
        // mark.
        updateClockHighWater(response.optLong("server_time", 0L));
        // Cached keys of this app must be dropped before loadWrappedKeys runs, because that method
        // skips cache keys it already holds and would otherwise keep keys from the old license.
        // The key set is copied first, and the prefix includes the slash so app "ab" does not
        // clear entries of app "abc".
        ConcurrentHashMap<String, SecretKey> concurrentHashMap = (ConcurrentHashMap<String, SecretKey>) this.holder;
        // drop cached pack keys of this app; they are unwrapped again from the new license
        for (String cacheKey : new ArrayList<>(concurrentHashMap.keySet())) {
            if (cacheKey.startsWith(app.concat("/"))) {
                concurrentHashMap.remove(cacheKey);
            }
        }
        loadWrappedKeys(app);
        // Adds the app to the sealed app list once. An app already listed is not written again, so
        // repeated saves leave no duplicates.
        String apps = readSecurePref("apps");
        JSONArray jSONArrayJsonArray = apps == null ? new JSONArray() : new JSONArray(apps);
        boolean listed = false;
        int length = jSONArrayJsonArray.length();
        int i2 = 0;
        while (true) {
            if (i2 >= length) {
                break;
            }
            if (app.equals(jSONArrayJsonArray.getString(i2))) {
                listed = true;
                break;
            }
            i2++;
        }
        if (!listed) {
            jSONArrayJsonArray.put(app);
            writeSecurePref("apps", jSONArrayJsonArray.toString());
        }
    }

    /**
     * Reports whether the device private key lives in secure hardware. Below API 31 this uses
     * KeyInfo.isInsideSecureHardware; from API 31 any security level other than software counts.
     * Any failure, such as a missing key or key factory, yields false.
     */
    public boolean isHardwareBacked() {
        try {
            ensureDeviceKey();
            Key key = (PrivateKey) ((KeyStore) this.keyStore).getKey("obvovia_device_v1", null);
            KeyInfo keySpec = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore").getKeySpec(key, KeyInfo.class);
            if (Build.VERSION.SDK_INT < 31) {
                return keySpec.isInsideSecureHardware();
            }
            if (keySpec.getSecurityLevel() != KeyProperties.SECURITY_LEVEL_SOFTWARE) {
                return true;
            }
        } catch (Exception unused) {
        }
        return false;
    }

    // Raises the stored clock high-water mark (milliseconds) to the server time, if that is later.
    public synchronized void updateClockHighWater(long serverTime) {
        // Converts seconds to milliseconds, because the mark is kept in milliseconds to match
        // isClockTampered. For example, server_time 1000 becomes 1,000,000 ms. The method is
        // synchronized with isClockTampered, so the read, compare and write happen as one step per
        // instance. An unparseable stored value counts as 0, and write failures are ignored.
        long millis = serverTime * 1000L;
        long highWater = 0L;
        try {
            String securePref = readSecurePref("clock_hwm");
            if (securePref != null) {
                highWater = Long.parseLong(securePref);
            }
        } catch (Exception unused) {
        }
        if (millis > highWater) {
            try {
                writeSecurePref("clock_hwm", Long.toString(millis));
            } catch (Exception unused) {
            }
        }
    }

    public void postEvent(ReplyProxyHolder eventSink, JSONObject event) {
        // Needs a dispatcher instance, because holder must be the main-looper Handler; the JSON is
        // turned to a string on the calling thread and handed to the main thread.
        String string = event.toString();
        ((Handler) this.holder).post(new DeferredAction(eventSink, string, 0));
    }

    /**
     * Creates the 256-bit AES/GCM store key in AndroidKeyStore on first use and returns it on
     * later calls. The key has no padding and can only encrypt and decrypt inside the keystore.
     * Such keys require randomized encryption by default, so writeSecurePref must let the cipher
     * pick the IV.
     */
    public SecretKey getStoreKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        KeyStore keyStore = (KeyStore) this.keyStore;
        if (!keyStore.containsAlias("obvovia_store_v1")) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder("obvovia_store_v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setKeySize(256).setBlockModes("GCM").setEncryptionPaddings("NoPadding").build());
            keyGenerator.generateKey();
        }
        return (SecretKey) keyStore.getKey("obvovia_store_v1", null);
    }

    /**
     * Runs on a dispatcher instance. Lease and access times come from the freshly saved license
     * and read 0 when absent; devices, swaps and packs come from the server response, and
     * downloaded comes from a scan of the pack folders.
     */
    public JSONObject buildAppSummary(String app, JSONObject response) throws IOException, JSONException {
        JSONObject jSONObjectLoadLicense = ((OfflineVault) this.parent).loadLicense(app);
        return new JSONObject().put("app", app).put("lease_until", jSONObjectLoadLicense.optLong("lease_until")).put("access_until", jSONObjectLoadLicense.optLong("access_until")).put("devices", response.optJSONArray("devices")).put("swaps", response.optJSONObject("swaps")).put("packs", response.optJSONArray("packs")).put("downloaded", listDownloads(app));
    }

    /**
     * Fills an array with the value at offset i of each of count slots, in the same way as
     * Collection.toArray(T[]). If the given array is too short, a new one of the same component
     * type and exactly count length is made. If it is longer, the element after the last value is
     * set to null. For example, count 3 with a length-5 array fills 0 to 2 and nulls index 3.
     */
    public Object[] collectValues(Object[] objArr, int i) {
        int count = ((ArrayHashMap) this.holder).count;
        if (objArr.length < count) {
            objArr = (Object[]) Array.newInstance(objArr.getClass().getComponentType(), count);
        }
        for (int i2 = 0; i2 < count; i2++) {
            objArr[i2] = valueAt(i2, i);
        }
        if (objArr.length > count) {
            objArr[count] = null;
        }
        return objArr;
    }

    /**
     * Removes every local trace of an app: the sealed license and "man:" entries, its cached pack
     * keys, its files under the app directory and its entry in the app list. writeSecurePref with
     * a null value deletes the key instead of sealing anything.
     */
    @SuppressWarnings("unchecked")
    public void removeApp(String app) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        writeSecurePref("lic:".concat(app), null);
        writeSecurePref("man:".concat(app), null);
        ConcurrentHashMap<String, SecretKey> concurrentHashMap = (ConcurrentHashMap<String, SecretKey>) this.holder;
        // Removing while iterating is allowed here because ConcurrentHashMap iterators are weakly
        // consistent and never throw ConcurrentModificationException.
        for (String str : concurrentHashMap.keySet()) {
            if (str.startsWith(app.concat("/"))) {
                concurrentHashMap.remove(str);
            }
        }
        deleteRecursively(getAppDir(app));
        // Rebuilds the list without the app and rewrites it even when the app was not listed.
        JSONArray jSONArrayLoadAppList = loadAppList();
        JSONArray jSONArrayJsonArray = new JSONArray();
        int length = jSONArrayLoadAppList.length();
        for (int i = 0; i < length; i++) {
            if (!app.equals(jSONArrayLoadAppList.getString(i))) {
                jSONArrayJsonArray.put(jSONArrayLoadAppList.getString(i));
            }
        }
        writeSecurePref("apps", jSONArrayJsonArray.toString());
    }

    /**
     * The app name is checked before it becomes a path segment, so the result is always the single
     * directory "cof/<app>" under the private files directory of the Context.
     */
    public File getAppDir(String app) {
        File filesDir = ((Context) this.parent).getFilesDir();
        checkName(app);
        return new File(filesDir, "cof/".concat(app));
    }

    /**
     * Never throws. A missing entry, a failed unseal or text that is not a JSON array all give an
     * empty array.
     */
    public JSONArray loadAppList() {
        try {
            String apps = readSecurePref("apps");
            if (apps == null) {
                return new JSONArray();
            }
            return new JSONArray(apps);
        } catch (Exception unused) {
            return new JSONArray();
        }
    }

    /**
     * Returns null when reading is allowed, or else a block code, checked in this order: root,
     * clock rollback, missing license, access expiry, lease expiry. Times are epoch seconds. With
     * now 1000, access_until 2000 and lease_until 900 the result is "lease". At now 2500 the
     * result is "expired", because access is tested before the lease. isClockTampered may also
     * advance the stored clock mark.
     */
    public String checkAccess(String app) {
        if (isRooted()) {
            return "rooted";
        }
        if (isClockTampered()) {
            return "clock";
        }
        JSONObject jSONObjectLoadLicense = loadLicense(app);
        if (jSONObjectLoadLicense == null) {
            return "no_license";
        }
        long jCurrentTimeMillis = System.currentTimeMillis() / 1000L;
        return jCurrentTimeMillis > jSONObjectLoadLicense.optLong("access_until") ? "expired" : jCurrentTimeMillis > jSONObjectLoadLicense.optLong("lease_until") ? "lease" : null;
    }

    public TypedValue httpRequest(String endpoint, String app, String action, String signLabel, String query, byte[] body, boolean signed, File target) throws Exception {
        // Only endpoints with the fixed portal prefix and the offline API suffix and no ".." are
        // allowed; every base stored in a license was built in that form.
        if (endpoint == null || !endpoint.startsWith("https://portal.example/") || !endpoint.endsWith("/api/offline.php") || endpoint.contains("..")) {
            throw new IllegalArgumentException("bad endpoint");
        }
        // action and query are appended unencoded; callers build query only from names that
        // already passed checkName.
        String url = endpoint + "?action=" + action + (query == null ? "" : "&".concat(query));
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        httpURLConnection.setConnectTimeout(20000);
        httpURLConnection.setReadTimeout(60000);
        // Redirects are not followed, so a 3xx status comes back to the caller as an ordinary
        // response.
        httpURLConnection.setInstanceFollowRedirects(false);
        httpURLConnection.setRequestProperty("Accept", "application/json");
        httpURLConnection.setRequestProperty("User-Agent", "OfflineApp/2.3.0");
        byte[] payload = body == null ? new byte[0] : body;
        // Signing covers the SHA-256 of the payload even for GET requests; with no body the
        // payload is empty and its digest is hashed. The timestamp is in seconds and is sent both
        // in the signed text and in its own header, so both sides can rebuild the same text.
        if (signed) {
            String timestamp = Long.toString(System.currentTimeMillis() / 1000L);
            // signed string: version, app, label, timestamp and the SHA-256 of the body
            String toSign = "cof1\n" + app + "\n" + signLabel + "\n" + timestamp + "\n" + toHex(MessageDigest.getInstance("SHA-256").digest(payload));
            httpURLConnection.setRequestProperty("X-Cof-Device", getDeviceFingerprint());
            httpURLConnection.setRequestProperty("X-Cof-Ts", timestamp);
            byte[] bytes = toSign.getBytes(StandardCharsets.UTF_8);
            // SHA256withRSA with PKCS#1 padding matches the digests and signature padding the
            // device key was created with in ensureDeviceKey.
            Signature signature = Signature.getInstance("SHA256withRSA");
            ensureDeviceKey();
            signature.initSign((PrivateKey) ((KeyStore) this.keyStore).getKey("obvovia_device_v1", null));
            signature.update(bytes);
            httpURLConnection.setRequestProperty("X-Cof-Sig", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        }
        try {
            // A non-null body makes a POST with a fixed Content-Length; a null body makes a GET.
            if (body != null) {
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream outputStream = httpURLConnection.getOutputStream()) {
                    outputStream.write(payload);
                }
            } else {
                httpURLConnection.setRequestMethod("GET");
            }
            int responseCode = httpURLConnection.getResponseCode();
            // Statuses of 400 and above are read from the error stream, which can be null; in that
            // case an empty body is returned with the status.
            InputStream responseStream = responseCode >= 400 ? httpURLConnection.getErrorStream() : httpURLConnection.getInputStream();
            if (responseStream == null) {
                return new TypedValue(responseCode, new byte[0]);
            }
            try (InputStream inputStream = responseStream) {
                // Only a 200 response is saved to target. It is written to "<target>.part" first
                // and renamed into place, so a failed transfer never leaves a file under the final
                // name, where download and listDownloads would count it. Other statuses are read
                // into memory so the caller can pass them to parseResponse.
                if (target != null && responseCode == 200) {
                    File partFile = new File(target.getPath() + ".part");
                    try (OutputStream fos = new FileOutputStream(partFile)) {
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int i = inputStream.read(buffer);
                            if (i <= 0) {
                                break;
                            }
                            fos.write(buffer, 0, i);
                        }
                    }
                    // A failed rename throws; the partial file is left under the ".part" name.
                    if (!partFile.renameTo(target)) {
                        throw new Exception("save failed");
                    }
                    return new TypedValue(responseCode, new byte[0]);
                }
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[65536];
                while (true) {
                    int i2 = inputStream.read(buffer);
                    if (i2 <= 0) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, i2);
                }
                return new TypedValue(responseCode, byteArrayOutputStream.toByteArray());
            }
        } finally {
            // Runs on every path, including the early returns and thrown exceptions.
            httpURLConnection.disconnect();
        }
    }

    // True when the device clock is more than ten minutes behind the stored high-water mark.
    public synchronized boolean isClockTampered() {
        // Tampering means the clock reads more than 600,000 ms behind the mark. With a mark of
        // 1,000,000 ms, a clock of 300,000 gives 900,000 < 1,000,000, so the result is true. A
        // clock of 500,000 gives 1,100,000, so the result is false, and the mark stays, since the
        // clock is not ahead of it.
        long jCurrentTimeMillis = System.currentTimeMillis();
        long highWater = 0L;
        try {
            String securePref = readSecurePref("clock_hwm");
            if (securePref != null) {
                highWater = Long.parseLong(securePref);
            }
        } catch (Exception unused) {
        }
        if (600000L + jCurrentTimeMillis < highWater) {
            return true;
        }
        // The mark only moves forward, to the current time when the clock is past it, so later
        // rollbacks are measured from the latest time seen. An unreadable stored value counts as
        // 0, and write failures are ignored.
        if (jCurrentTimeMillis > highWater) {
            try {
                writeSecurePref("clock_hwm", Long.toString(jCurrentTimeMillis));
            } catch (Exception unused2) {
            }
        }
        return false;
    }

    /**
     * Slots are stored as pairs in one flat array, so slot i at offset i2 sits at index 2*i + i2.
     * For example, slot 3 at offset 1 reads index 7.
     */
    public Object valueAt(int i, int i2) {
        return ((ArrayHashMap) this.holder).array[(i << 1) + i2];
    }

    public void releaseSlot(int index) {
        ((ArrayHashMap) this.holder).removeAt(index);
    }

    /**
     * Runs on a dispatcher instance. The version named for the pack in the stored license is used
     * when its manifest.json exists. Otherwise every version directory with a manifest is scanned,
     * and the greatest name by string order wins; because this is string order, "9" beats "10".
     * Returns null when nothing with a manifest is found.
     */
    public File findPackDir(String app, String pack) throws JSONException {
        OfflineVault vault = (OfflineVault) this.parent;
        JSONObject jSONObjectLoadLicense = vault.loadLicense(app);
        if (jSONObjectLoadLicense != null) {
            JSONArray jSONArrayJsonArray = jSONObjectLoadLicense.getJSONArray("packs");
            for (int i = 0; i < jSONArrayJsonArray.length(); i++) {
                JSONObject jSONObjectJsonObject = jSONArrayJsonArray.getJSONObject(i);
                if (pack.equals(jSONObjectJsonObject.getString("pack"))) {
                    File packDir = vault.getPackDir(app, pack, jSONObjectJsonObject.getString("ver"));
                    if (new File(packDir, "manifest.json").exists()) {
                        return packDir;
                    }
                }
            }
        }
        File appDir = vault.getAppDir(app);
        // The pack name is validated before it is used as a directory segment.
        checkName(pack);
        File[] versionDirs = new File(appDir, pack).listFiles();
        File latest = null;
        if (versionDirs != null) {
            for (File versionDir : versionDirs) {
                if (new File(versionDir, "manifest.json").exists() && (latest == null || versionDir.getName().compareTo(latest.getName()) > 0)) {
                    latest = versionDir;
                }
            }
        }
        return latest;
    }

    @SuppressWarnings("unchecked")
    public byte[] decryptChunk(String app, JSONObject manifest, int idx) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        String block = checkAccess(app);
        if (block != null) {
            throw new IllegalStateException(block);
        }
        String pack = manifest.getString("pack");
        String ver = manifest.getString("ver");
        if (isPackExpired(app, pack)) {
            throw new IllegalStateException("pack_expired");
        }
        // A missing key triggers one reload from the stored license; if the license has no entry
        // for this pack and version, the result is "no_key".
        ConcurrentHashMap<String, SecretKey> concurrentHashMap = (ConcurrentHashMap<String, SecretKey>) this.holder;
        SecretKey secretKey = concurrentHashMap.get(app + "/" + pack + "/" + ver);
        if (secretKey == null) {
            loadWrappedKeys(app);
            secretKey = concurrentHashMap.get(app + "/" + pack + "/" + ver);
        }
        if (secretKey == null) {
            throw new IllegalStateException("no_key");
        }
        JSONObject item = manifest.getJSONArray("items").getJSONObject(idx);
        JSONArray chunks = item.getJSONArray("chunks");
        // The output buffer starts at the item's declared size, or 1024 bytes when the size is
        // absent or smaller.
        int capacity = Math.max(1024, item.optInt("size", 1024));
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(capacity);
        File packDir = getPackDir(app, pack, ver);
        for (int i = 0; i < chunks.length(); i++) {
            String chunkName = chunks.getJSONObject(i).getString("f");
            checkName(chunkName);
            byte[] chunk = readFileBytes(new File(packDir, chunkName));
            // chunk layout: 12-byte IV followed by ciphertext and tag
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the IV and the GCM tag is 128 bits. The AAD binds each chunk
            // to its app, pack, version, item index and chunk index: for app "a", pack "p",
            // version "1", item 2, chunk 0 it is "cof1|a|p|1|2|0". A chunk moved to another
            // position therefore fails the tag check with AEADBadTagException, and a chunk shorter
            // than 12 bytes fails too.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, chunk, 0, 12));
            cipher.updateAAD(("cof1|" + app + "|" + pack + "|" + ver + "|" + idx + "|" + i).getBytes(StandardCharsets.UTF_8));
            byteArrayOutputStream.write(cipher.doFinal(chunk, 12, chunk.length - 12));
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Creates the device key if needed, then hashes the encoded public key from its certificate
     * with SHA-256. The result is 64 hex characters, sent as the device id header and compared
     * with device_id in "revoke".
     */
    public String getDeviceFingerprint() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        ensureDeviceKey();
        byte[] encoded = ((KeyStore) this.keyStore).getCertificate("obvovia_device_v1").getPublicKey().getEncoded();
        return toHex(MessageDigest.getInstance("SHA-256").digest(encoded));
    }

    /**
     * Runs on a dispatcher instance and returns one entry per pack folder that has a usable
     * version. An item counts as complete only when every chunk file exists with exactly the
     * length in the manifest; the scan of an item stops at its first failing chunk. bytes adds up
     * every chunk that matched, even in incomplete items: chunks of 100 and 100 bytes where the
     * second is missing add 100 and leave the item out.
     */
    public JSONObject listDownloads(String app) throws IOException, JSONException {
        JSONObject result = new JSONObject();
        File[] packFolders = ((OfflineVault) this.parent).getAppDir(app).listFiles();
        if (packFolders != null) {
            for (File packFolder : packFolders) {
                String name = packFolder.getName();
                File pack = findPackDir(app, name);
                if (pack != null) {
                    JSONObject manifest = new JSONObject(new String(readFileBytes(new File(pack, "manifest.json")), StandardCharsets.UTF_8));
                    JSONArray items = manifest.getJSONArray("items");
                    JSONArray complete = new JSONArray();
                    long bytes = 0L;
                    for (int i2 = 0; i2 < items.length(); i2++) {
                        JSONArray chunks = items.getJSONObject(i2).getJSONArray("chunks");
                        boolean whole = true;
                        for (int i3 = 0; i3 < chunks.length() && whole; i3++) {
                            File file = new File(pack, chunks.getJSONObject(i3).getString("f"));
                            if (file.exists() && file.length() == chunks.getJSONObject(i3).getLong("len")) {
                                bytes += file.length();
                            } else {
                                whole = false;
                            }
                        }
                        if (whole) {
                            complete.put(items.getJSONObject(i2).getString("id"));
                        }
                    }
                    // ver reports the directory chosen by findPackDir, which can differ from the
                    // version in the license when the licensed one is not downloaded.
                    result.put(name, new JSONObject().put("ver", pack.getName()).put("items", complete).put("total", items.length()).put("bytes", bytes).put("title", manifest.optString("title")).put("type", manifest.optString("type")));
                }
            }
        }
        return result;
    }

    /**
     * Creates the RSA device key once; synchronized so that concurrent callers cannot both
     * generate it. The key allows decryption and signing, with SHA-256 for signatures and SHA-1
     * for the OAEP unwrap in loadWrappedKeys. From API 28 the first attempt passes the builder to
     * KeyPolicy.applyStrongBox. The loop runs at most twice: a StrongBoxUnavailableException
     * (direct or as cause) or ProviderException on the first attempt triggers a plain retry, and
     * every other failure is rethrown.
     */
    public synchronized void ensureDeviceKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        if (((KeyStore) this.keyStore).containsAlias("obvovia_device_v1")) {
            return;
        }
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        boolean tryStrongBox = Build.VERSION.SDK_INT >= 28;
        // try StrongBox first, then fall back to a regular hardware key
        while (true) {
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("obvovia_device_v1", KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_SIGN).setKeySize(2048).setDigests("SHA-256", "SHA-1").setSignaturePaddings("PKCS1").setEncryptionPaddings("OAEPPadding");
            if (tryStrongBox && Build.VERSION.SDK_INT >= 28) {
                KeyPolicy.applyStrongBox(builder);
            }
            try {
                keyPairGenerator.initialize(builder.build());
                keyPairGenerator.generateKeyPair();
                return;
            } catch (Exception e) {
                if (!tryStrongBox || (!(e instanceof StrongBoxUnavailableException) && !(e.getCause() instanceof StrongBoxUnavailableException) && !(e instanceof ProviderException))) {
                    throw e;
                }
                tryStrongBox = false;
            }
        }
    }

    /**
     * Stored values are Base64 of a 12-byte IV followed by ciphertext and tag, as laid out by
     * writeSecurePref. Any failure, whether bad Base64, a replaced store key or a failed tag
     * check, returns null, so callers cannot tell a corrupt entry from a missing one.
     */
    public synchronized String readSecurePref(String key) {
        String stored = ((SharedPreferences) this.prefs).getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getStoreKey(), new GCMParameterSpec(128, sealed, 0, 12));
            return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
        } catch (Exception unused) {
            return null;
        }
    }

    /**
     * Returns null both when no license is stored and when the unsealed text is not valid JSON.
     */
    public JSONObject loadLicense(String app) {
        String securePref = readSecurePref("lic:" + app);
        if (securePref != null) {
            try {
                return new JSONObject(securePref);
            } catch (Exception unused) {
                return null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public void loadWrappedKeys(String app) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        JSONObject jSONObjectLoadLicense = loadLicense(app);
        if (jSONObjectLoadLicense == null) {
            return;
        }
        JSONArray jSONArrayJsonArray = jSONObjectLoadLicense.getJSONArray("keys");
        for (int i = 0; i < jSONArrayJsonArray.length(); i++) {
            JSONObject jSONObjectJsonObject = jSONArrayJsonArray.getJSONObject(i);
            String cacheKey = app + "/" + jSONObjectJsonObject.getString("pack") + "/" + jSONObjectJsonObject.getString("ver");
            ConcurrentHashMap<String, SecretKey> concurrentHashMap = (ConcurrentHashMap<String, SecretKey>) this.holder;
            if (!concurrentHashMap.containsKey(cacheKey)) {
                byte[] wrapped = Base64.decode(jSONObjectJsonObject.getString("wrapped"), Base64.NO_WRAP);
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                ensureDeviceKey();
                // The OAEP parameters are given explicitly so that both the main digest and the
                // MGF1 digest are SHA-1, matching the SHA-1 digest the device key allows.
                cipher.init(Cipher.DECRYPT_MODE, (PrivateKey) ((KeyStore) this.keyStore).getKey("obvovia_device_v1", null), new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT));
                concurrentHashMap.put(cacheKey, new SecretKeySpec(cipher.doFinal(wrapped), "AES"));
            }
        }
    }

    public JSONObject parseResponse(String app, TypedValue httpResult) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException, VaultException {
        // type carries the HTTP status and value carries the body bytes, as httpRequest builds
        // them.
        int status = httpResult.type;
        JSONObject response;
        // A body that is not JSON becomes "bad_response", with the status code added to the
        // message.
        try {
            response = new JSONObject(new String((byte[]) httpResult.value, StandardCharsets.UTF_8));
        } catch (Exception unused) {
            throw new VaultException("bad_response", "\u067e\u0627\u0633\u062e \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0632 \u0633\u0631\u0648\u0631 (" + status + ")", null);
        }
        OfflineVault vault = (OfflineVault) this.parent;
        // Only a 200 status with "ok" true counts as success, so this method always throws for any
        // other status. A successful reply also advances the clock mark from server_time.
        if (status == 200 && response.optBoolean("ok")) {
            vault.updateClockHighWater(response.optLong("server_time", 0L));
            return response;
        }
        String error = response.optString("error", "error");
        // These three error codes mean the device no longer has access, so the app's license, keys
        // and files are removed locally before the error is thrown.
        if (error.equals("device_revoked") || error.equals("no_access") || error.equals("device_unknown")) {
            vault.removeApp(app);
        }
        throw new VaultException(error, response.optString("message", "\u062e\u0637\u0627"), response);
    }

    /**
     * All three parts are validated, so the result is always "cof/<app>/<pack>/<ver>" under the
     * files directory. For example app "x", pack "p" and version "3" give "cof/x/p/3".
     */
    public File getPackDir(String app, String pack, String ver) {
        File appDir = getAppDir(app);
        checkName(pack);
        checkName(ver);
        return new File(appDir, pack + "/" + ver);
    }

    /**
     * A pack counts as expired only when packs_until names it and the current time in seconds is
     * past its value. A pack that is not listed, or a missing license, means not expired. With
     * packs_until {"p": 1000}, pack "p" expires at second 1001.
     */
    public boolean isPackExpired(String app, String pack) {
        JSONObject jSONObjectLoadLicense = loadLicense(app);
        JSONObject jSONObjectOptJSONObject = jSONObjectLoadLicense != null ? jSONObjectLoadLicense.optJSONObject("packs_until") : null;
        return jSONObjectOptJSONObject != null && jSONObjectOptJSONObject.has(pack) && System.currentTimeMillis() / 1000L > jSONObjectOptJSONObject.optLong(pack);
    }

    public synchronized void writeSecurePref(String key, String value) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A null value deletes the key instead of sealing it; apply updates the in-memory
        // preferences at once and writes to disk in the background.
        if (value == null) {
            ((SharedPreferences) this.prefs).edit().remove(key).apply();
            return;
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the keystore cipher creates a fresh random one on every call; this is
        // required because the store key demands randomized encryption. Reusing an IV with the
        // same key would break GCM.
        cipher.init(Cipher.ENCRYPT_MODE, getStoreKey());
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // stored value: IV followed by ciphertext, Base64 encoded
        byte[] stored = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, stored, 0, iv.length);
        System.arraycopy(sealed, 0, stored, iv.length, sealed.length);
        ((SharedPreferences) this.prefs).edit().putString(key, Base64.encodeToString(stored, Base64.NO_WRAP)).apply();
    }

    /**
     * Runs on a dispatcher instance. It records the portal folder in the stored license and writes
     * only when the value changed; it does nothing when no license is stored.
     */
    public void setFolder(String app, String folder) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
        OfflineVault vault = (OfflineVault) this.parent;
        JSONObject jSONObjectLoadLicense = vault.loadLicense(app);
        if (jSONObjectLoadLicense != null && !folder.equals(jSONObjectLoadLicense.optString("folder"))) {
            jSONObjectLoadLicense.put("folder", folder);
            vault.writeSecurePref("lic:".concat(app), jSONObjectLoadLicense.toString());
        }
    }

    /**
     * Runs an operation by name for a caller origin and returns its JSON or string result, or
     * throws VaultException with an error code and message. Origin checks come first: some
     * operations are refused to the asset origin, and "read" is allowed only from it. The first
     * switch handles operations that need no vault; everything after it needs the storage vault in
     * parent.
     */
    public Object dispatch(String caller, String op, JSONObject in, String id, ReplyProxyHolder eventSink) throws Exception {
        // The asset origin is the fixed WebViewAssetLoader host; every other origin counts as
        // non-asset.
        boolean fromAssets = "https://appassets.androidplatform.net".equals(caller);
        MainActivity activity = (MainActivity) this.prefs;
        switch (op) {
            case "update_ui":
                if (fromAssets) {
                    throw new VaultException("forbidden", "not here", null);
                }
                // update_ui hands a StartupTask to the UI thread and returns at once without
                // waiting for it.
                activity.runOnUiThread(new StartupTask(this, 0));
                return Boolean.TRUE;
            case "save_file": {
                if (fromAssets) {
                    throw new VaultException("forbidden", "not here", null);
                }
                String data = in.optString("data");
                // The limit is on characters of the data URL: 125,829,120 is 120 × 1024 × 1024.
                if (data.length() > 125829120) {
                    throw new VaultException("too_large", "\u0641\u0627\u06cc\u0644 \u0628\u0632\u0631\u06af\u200c\u062a\u0631 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a.", null);
                }
                DownloadHelper fileSaver = activity.fileDownloader;
                String name = in.optString("name");
                String mime = in.optString("mime");
                // Expects a data URL. The header is the text between "data:" and the first comma.
                // A header ending in ";base64" means a Base64 payload; otherwise the payload is
                // percent-decoded and taken as UTF-8, so "data:text/plain,a%20b" gives the bytes
                // of "a b".
                int comma = data.indexOf(',');
                if (!data.startsWith("data:") || comma < 0) {
                    throw new IllegalArgumentException("bad data");
                }
                String header = data.substring(5, comma);
                byte[] bytes;
                if (header.endsWith(";base64")) {
                    bytes = Base64.decode(data.substring(comma + 1), Base64.DEFAULT);
                } else {
                    bytes = Uri.decode(data.substring(comma + 1)).getBytes("UTF-8");
                }
                // optString returns an empty string for a missing key, so the header is the usual
                // fallback. "image/png;base64" gives "image/png", and an empty header gives
                // application/octet-stream.
                if (mime == null || mime.isEmpty()) {
                    mime = header.replace(";base64", "");
                }
                if (mime.isEmpty()) {
                    mime = "application/octet-stream";
                }
                String fileName;
                // Backslash, slash, colon, * ? " < > | and control characters are replaced by
                // underscores, and a blank name becomes "file". A name over 120 characters keeps
                // its last 120, so the extension survives.
                if (name != null && !name.trim().isEmpty()) {
                    fileName = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
                } else {
                    fileName = "file";
                }
                if (fileName.length() > 120) {
                    fileName = fileName.substring(fileName.length() - 120);
                }
                MainActivity owner = (MainActivity) fileSaver.activity;
                // From API 29 the file is inserted into the shared Downloads collection through
                // MediaStore, which needs no storage permission. Older versions write to the
                // public Downloads folder when write permission is granted, and to the app's own
                // external Downloads folder when it is not.
                if (Build.VERSION.SDK_INT >= 29) {
                    ContentResolver contentResolver = owner.getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("_display_name", fileName);
                    values.put("mime_type", mime);
                    values.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                    Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        throw new IllegalStateException("insert failed");
                    }
                    try (OutputStream stream = contentResolver.openOutputStream(uri)) {
                        if (stream == null) {
                            throw new IllegalStateException("no stream");
                        }
                        stream.write(bytes);
                    }
                } else {
                    File downloadsDir;
                    if (owner.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                        downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    } else {
                        downloadsDir = owner.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    }
                    if (downloadsDir == null) {
                        throw new IllegalStateException("no storage");
                    }
                    downloadsDir.mkdirs();
                    File file = new File(downloadsDir, fileName);
                    // On a name clash the prefixes "1-" to "99-" are tried in turn; if "99-" also
                    // exists, the loop stops there and that file is written over.
                    for (int i1 = 1; file.exists() && i1 < 100; i1++) {
                        file = new File(downloadsDir, i1 + "-" + fileName);
                    }
                    try (OutputStream stream = new FileOutputStream(file)) {
                        stream.write(bytes);
                    }
                }
                // The plain file name is reported back to the UI thread and returned to the
                // caller.
                owner.runOnUiThread(new DeferredAction(fileSaver, fileName, 1));
                return fileName;
            }
            case "handoff":
                if (fromAssets) {
                    throw new VaultException("forbidden", "not here", null);
                }
                activity.runOnUiThread(new ActivityAction(activity, 0));
                return Boolean.TRUE;
            case "app_info":
                // Static app information; it is answered without touching the vault.
                return new JSONObject().put("version", "2.3.0").put("code", 15).put("store", false);
            default:
                break;
        }
        // The operations below need the storage vault; a dispatcher built without one answers with
        // "no_vault".
        OfflineVault vault = (OfflineVault) this.parent;
        if (vault == null) {
            throw new VaultException("no_vault", "\u062d\u0627\u0644\u062a \u0622\u0641\u0644\u0627\u06cc\u0646 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u06af\u0648\u0634\u06cc \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a.", null);
        }
        Handler handler = (Handler) this.holder;
        switch (op) {
            case "openOffline":
                // Both openOffline and openOnline post an ActivityAction to the main thread,
                // differing only in the mode passed, and return before it runs.
                handler.post(new ActivityAction(activity, 1));
                return Boolean.TRUE;
            case "logout": {
                // Local data is always removed. The signed revoke call is best effort, and any
                // network or server error is ignored so that logout works offline.
                String app = in.getString("app");
                checkName(app);
                JSONObject license = vault.loadLicense(app);
                if (license != null) {
                    try {
                        JSONObject request = new JSONObject().put("device_id", vault.getDeviceFingerprint());
                        vault.httpRequest(license.getString("base"), app, "revoke", "revoke", null, request.toString().getBytes(StandardCharsets.UTF_8), true, null);
                    } catch (Exception unused) {
                    }
                }
                vault.removeApp(app);
                return Boolean.TRUE;
            }
            case "remove": {
                // Without an items list the whole pack folder is deleted. With one, only the chunk
                // files of the matching item ids are deleted in every version directory, and
                // manifests are kept, so those items show as incomplete in the returned listing.
                String app = in.getString("app");
                checkName(app);
                String pack = in.getString("pack");
                checkName(pack);
                File file = new File(vault.getAppDir(app), pack);
                JSONArray items = in.optJSONArray("items");
                if (items == null) {
                    deleteRecursively(file);
                    return new JSONObject().put("downloaded", listDownloads(app));
                }
                HashSet<String> hashSet = new HashSet<>();
                for (int i2 = 0; i2 < items.length(); i2++) {
                    hashSet.add(items.getString(i2));
                }
                File[] versionDirs = file.listFiles();
                if (versionDirs != null) {
                    for (File versionDir : versionDirs) {
                        File manifestFile = new File(versionDir, "manifest.json");
                        if (manifestFile.exists()) {
                            JSONArray manifestItems = new JSONObject(new String(readFileBytes(manifestFile), StandardCharsets.UTF_8)).getJSONArray("items");
                            for (int i4 = 0; i4 < manifestItems.length(); i4++) {
                                if (hashSet.contains(manifestItems.getJSONObject(i4).getString("id"))) {
                                    JSONArray chunks = manifestItems.getJSONObject(i4).getJSONArray("chunks");
                                    for (int i5 = 0; i5 < chunks.length(); i5++) {
                                        String chunkName = chunks.getJSONObject(i5).getString("f");
                                        checkName(chunkName);
                                        new File(versionDir, chunkName).delete();
                                    }
                                }
                            }
                        }
                    }
                }
                return new JSONObject().put("downloaded", listDownloads(app));
            }
            case "revoke": {
                // Revokes any device id listed for the app. The request is signed by this device,
                // and local data is removed only when the revoked id is this device's own
                // fingerprint.
                String app = in.getString("app");
                checkName(app);
                JSONObject license = vault.loadLicense(app);
                if (license == null) {
                    throw new VaultException("no_license", "\u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", null);
                }
                String deviceId = in.getString("device_id");
                JSONObject request = new JSONObject().put("device_id", deviceId);
                String base = license.getString("base");
                byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
                JSONObject response = parseResponse(app, vault.httpRequest(base, app, "revoke", "revoke", null, bytes, true, null));
                if (deviceId.equals(vault.getDeviceFingerprint())) {
                    vault.removeApp(app);
                }
                return response;
            }
            case "status": {
                // Gathers device state and, for each listed app with a readable license, its
                // times, packs, block code and downloads. isClockTampered may advance the clock
                // mark as a side effect. Apps whose license cannot be read are left out.
                JSONObject status = new JSONObject();
                status.put("native", true).put("version", "2.3.0").put("device_id", vault.getDeviceFingerprint()).put("secure_hw", vault.isHardwareBacked()).put("rooted", isRooted()).put("clock_ok", !vault.isClockTampered()).put("model", Build.MANUFACTURER + " " + Build.MODEL).put("online", activity.isNetworkAvailable());
                JSONObject apps = new JSONObject();
                JSONArray appList = vault.loadAppList();
                for (int i = 0; i < appList.length(); i++) {
                    String app = appList.getString(i);
                    JSONObject license = vault.loadLicense(app);
                    if (license != null) {
                        JSONObject entry = new JSONObject();
                        // A null block code is stored as JSONObject.NULL so that the key is always
                        // present in the output.
                        entry.put("folder", license.optString("folder", app)).put("lease_until", license.optLong("lease_until")).put("access_until", license.optLong("access_until")).put("wm", license.optString("wm")).put("packs", license.optJSONArray("packs")).put("packs_until", license.optJSONObject("packs_until")).put("devices", license.optJSONArray("devices")).put("swaps", license.optJSONObject("swaps")).put("block", vault.checkAccess(app) == null ? JSONObject.NULL : vault.checkAccess(app)).put("downloaded", listDownloads(app)).put("saved_at", license.optLong("saved_at"));
                        apps.put(app, entry);
                    }
                }
                return status.put("apps", apps);
            }
            case "register": {
                // Registers this device for an app. A rooted device is refused before any network
                // call. The request carries the ticket, the public key as PEM, device details and
                // the hardware-backing flag. It is sent unsigned, since the public key travels in
                // the body.
                String app = in.getString("app");
                checkName(app);
                String folder = in.optString("folder", app);
                if (isRooted()) {
                    throw new VaultException("rooted", "\u062d\u0627\u0644\u062a \u0622\u0641\u0644\u0627\u06cc\u0646 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0631\u0648\u062a\u200c\u0634\u062f\u0647 \u0641\u0639\u0627\u0644 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.", null);
                }
                JSONObject request = new JSONObject().put("ticket", in.optString("ticket"));
                vault.ensureDeviceKey();
                String publicKey = Base64.encodeToString(((KeyStore) vault.keyStore).getCertificate("obvovia_device_v1").getPublicKey().getEncoded(), Base64.NO_WRAP);
                // Builds PEM by splitting the Base64 key into 64-character lines; a 130-character
                // string gives lines of 64, 64 and 2 characters.
                StringBuilder sb = new StringBuilder("-----BEGIN PUBLIC KEY-----\n");
                for (int i = 0; i < publicKey.length(); i += 64) {
                    sb.append(publicKey, i, Math.min(publicKey.length(), i + 64));
                    sb.append('\n');
                }
                JSONObject body = request.put("pub_pem", sb.append("-----END PUBLIC KEY-----\n").toString()).put("name", Build.MANUFACTURER + " " + Build.MODEL).put("platform", "android " + Build.VERSION.RELEASE).put("app_version", "2.3.0").put("secure_hw", vault.isHardwareBacked());
                // The folder is validated so it forms a single path segment of the endpoint, which
                // then passes the prefix and suffix check in httpRequest.
                checkName(folder);
                String endpoint = "https://portal.example/" + folder + "/api/offline.php";
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                JSONObject response = parseResponse(app, vault.httpRequest(endpoint, app, "register", "register", null, bytes, false, null));
                checkName(folder);
                // The saved base is the same endpoint, so later signed calls go to the portal
                // folder used at registration; setFolder then adds the folder, which saveLicense
                // does not store.
                vault.saveLicense(app, "https://portal.example/" + folder + "/api/offline.php", response);
                setFolder(app, folder);
                return buildAppSummary(app, response);
            }
            case "read": {
                // Content is decrypted only for the asset origin.
                if (!fromAssets) {
                    throw new VaultException("forbidden", "\u0641\u0642\u0637 \u0628\u062e\u0634 \u0622\u0641\u0644\u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0645\u06cc\u200c\u062a\u0648\u0627\u0646\u062f \u0645\u062d\u062a\u0648\u0627 \u0631\u0627 \u0628\u0627\u0632 \u06a9\u0646\u062f.", null);
                }
                String app = in.getString("app");
                checkName(app);
                String pack = in.getString("pack");
                checkName(pack);
                File packDir = findPackDir(app, pack);
                if (packDir == null) {
                    throw new VaultException("not_downloaded", "\u0627\u06cc\u0646 \u0628\u062e\u0634 \u0647\u0646\u0648\u0632 \u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", null);
                }
                JSONObject manifest = new JSONObject(new String(readFileBytes(new File(packDir, "manifest.json")), StandardCharsets.UTF_8));
                // The index selects a manifest item; a value outside the items array makes
                // getJSONObject throw JSONException.
                int index = in.getInt("index");
                byte[] content;
                try {
                    content = vault.decryptChunk(app, manifest, index);
                } catch (IllegalStateException e) {
                    // The block code from checkAccess or decryptChunk is kept as the error code
                    // and paired with a user-facing message; an unlisted code gets the generic
                    // message.
                    String code = e.getMessage();
                    String reason;
                    switch (e.getMessage()) {
                        case "expired":
                            reason = "\u0627\u0634\u062a\u0631\u0627\u06a9 \u0634\u0645\u0627 \u062a\u0645\u0627\u0645 \u0634\u062f\u0647 \u0627\u0633\u062a\u061b \u067e\u0633 \u0627\u0632 \u062a\u0645\u062f\u06cc\u062f \u062f\u0648\u0628\u0627\u0631\u0647 \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f.";
                            break;
                        case "no_key":
                        case "pack_expired":
                            reason = "\u0627\u0634\u062a\u0631\u0627\u06a9 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a\u061b \u067e\u0633 \u0627\u0632 \u062e\u0631\u06cc\u062f \u06cc\u0627 \u062a\u0645\u062f\u06cc\u062f \u0648 \u06cc\u06a9 \u0628\u0627\u0631 \u0622\u0646\u0644\u0627\u06cc\u0646 \u0634\u062f\u0646 \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f.";
                            break;
                        case "rooted":
                            reason = "\u0628\u0647 \u062f\u0644\u0627\u06cc\u0644 \u0627\u0645\u0646\u06cc\u062a\u06cc\u060c \u0645\u062d\u062a\u0648\u0627\u06cc \u0622\u0641\u0644\u0627\u06cc\u0646 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc \u0631\u0648\u062a\u200c\u0634\u062f\u0647 \u0628\u0627\u0632 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.";
                            break;
                        case "no_license":
                            reason = "\u062d\u0627\u0644\u062a \u0622\u0641\u0644\u0627\u06cc\u0646 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a.";
                            break;
                        case "clock":
                            reason = "\u0633\u0627\u0639\u062a \u06af\u0648\u0634\u06cc \u0628\u0647 \u0639\u0642\u0628 \u0628\u0631\u06af\u0631\u062f\u0627\u0646\u062f\u0647 \u0634\u062f\u0647 \u0627\u0633\u062a. \u0633\u0627\u0639\u062a \u0648 \u062a\u0627\u0631\u06cc\u062e \u0631\u0627 \u0631\u0648\u06cc \u062e\u0648\u062f\u06a9\u0627\u0631 \u0628\u06af\u0630\u0627\u0631\u06cc\u062f \u0648 \u06cc\u06a9 \u0628\u0627\u0631 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0648\u0635\u0644 \u0634\u0648\u06cc\u062f.";
                            break;
                        case "lease":
                            reason = "\u0628\u0631\u0627\u06cc \u0627\u062f\u0627\u0645\u0647\u0654 \u0627\u0633\u062a\u0641\u0627\u062f\u0647\u0654 \u0622\u0641\u0644\u0627\u06cc\u0646\u060c \u06cc\u06a9 \u0628\u0627\u0631 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0648\u0635\u0644 \u0634\u0648\u06cc\u062f (\u0647\u0631 \u06f7 \u0631\u0648\u0632 \u06cc\u06a9 \u0628\u0627\u0631 \u0644\u0627\u0632\u0645 \u0627\u0633\u062a).";
                            break;
                        default:
                            reason = "\u0627\u06cc\u0646 \u0645\u062d\u062a\u0648\u0627 \u0627\u0644\u0627\u0646 \u0628\u0627\u0632 \u0646\u0645\u06cc\u200c\u0634\u0648\u062f.";
                            break;
                    }
                    throw new VaultException(code, reason, null);
                }
                // Returns Base64 when "as" is "base64", and otherwise decodes the bytes as UTF-8
                // text.
                if ("base64".equals(in.optString("as"))) {
                    return Base64.encodeToString(content, Base64.NO_WRAP);
                }
                return new String(content, StandardCharsets.UTF_8);
            }
            case "sync": {
                String app = in.getString("app");
                checkName(app);
                JSONObject license = vault.loadLicense(app);
                if (license == null) {
                    throw new VaultException("no_license", "\u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", null);
                }
                // Sends the given events, or an empty array, with the "since" value (default 0) as
                // a signed "events" request and returns the checked server reply.
                JSONObject request = new JSONObject().put("events", in.optJSONArray("events") == null ? new JSONArray() : in.getJSONArray("events")).put("since", in.optLong("since", 0L));
                String base = license.getString("base");
                byte[] bytes = request.toString().getBytes(StandardCharsets.UTF_8);
                return parseResponse(app, vault.httpRequest(base, app, "events", "events", null, bytes, true, null));
            }
            case "manifest": {
                // Returns the manifest and its signature file as raw text for the caller to
                // verify. The version is the one chosen by findPackDir, and both files must exist
                // on disk.
                String app = in.getString("app");
                checkName(app);
                String pack = in.getString("pack");
                checkName(pack);
                File packDir = findPackDir(app, pack);
                if (packDir == null) {
                    throw new VaultException("not_downloaded", "\u0627\u06cc\u0646 \u0628\u062e\u0634 \u0647\u0646\u0648\u0632 \u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", null);
                }
                JSONObject result = new JSONObject().put("manifest", new String(readFileBytes(new File(packDir, "manifest.json")), StandardCharsets.UTF_8));
                return result.put("sig", new String(readFileBytes(new File(packDir, "manifest.sig")), StandardCharsets.UTF_8));
            }
            case "license": {
                // Returns only the signed license parts; a missing license gives JSONObject.NULL
                // instead of an error.
                String app = in.getString("app");
                checkName(app);
                JSONObject license = vault.loadLicense(app);
                if (license == null) {
                    return JSONObject.NULL;
                }
                return new JSONObject().put("license", license.getString("license")).put("sig", license.getString("sig")).put("sign_pk", license.getString("sign_pk"));
            }
            case "openOnline":
                handler.post(new ActivityAction(activity, 2));
                return Boolean.TRUE;
            case "refresh": {
                // Renews the license with a signed request. The stored folder is read before
                // saveLicense replaces the record, and is written back afterwards so that it
                // survives; the app name is the fallback.
                String app = in.getString("app");
                checkName(app);
                JSONObject license = vault.loadLicense(app);
                if (license == null) {
                    throw new VaultException("no_license", "\u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", null);
                }
                String base = license.getString("base");
                byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
                JSONObject response = parseResponse(app, vault.httpRequest(base, app, "license", "license", null, bytes, true, null));
                String folder = license.optString("folder", app);
                vault.saveLicense(app, license.getString("base"), response);
                setFolder(app, folder);
                return buildAppSummary(app, response);
            }
            case "download": {
                // Downloads a pack version and returns the new download listing. Progress events
                // go to eventSink under the job id.
                String app = in.getString("app");
                checkName(app);
                String pack = in.getString("pack");
                checkName(pack);
                JSONObject license = vault.loadLicense(app);
                if (license == null) {
                    throw new VaultException("no_license", "\u0627\u0628\u062a\u062f\u0627 \u062d\u0627\u0644\u062a \u0622\u0641\u0644\u0627\u06cc\u0646 \u0631\u0627 \u0641\u0639\u0627\u0644 \u06a9\u0646\u06cc\u062f.", null);
                }
                // Download is allowed when access is fully granted or only the lease has lapsed;
                // every other block code is thrown as the error.
                if (vault.checkAccess(app) != null && !"lease".equals(vault.checkAccess(app))) {
                    String block = vault.checkAccess(app);
                    throw new VaultException(block, "\u062f\u0627\u0646\u0644\u0648\u062f \u0645\u0645\u06a9\u0646 \u0646\u06cc\u0633\u062a.", null);
                }
                JSONArray packs = license.getJSONArray("packs");
                String ver = null;
                // If the license lists the pack more than once, the last entry's version wins.
                for (int i = 0; i < packs.length(); i++) {
                    if (pack.equals(packs.getJSONObject(i).getString("pack"))) {
                        ver = packs.getJSONObject(i).getString("ver");
                    }
                }
                if (ver == null) {
                    throw new VaultException("no_pack", "\u0627\u06cc\u0646 \u0628\u0633\u062a\u0647 \u0631\u0648\u06cc \u0633\u0631\u0648\u0631 \u0646\u06cc\u0633\u062a.", null);
                }
                if (vault.isPackExpired(app, pack)) {
                    throw new VaultException("pack_expired", "\u0627\u0634\u062a\u0631\u0627\u06a9 \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0641\u0639\u0627\u0644 \u0646\u06cc\u0633\u062a\u061b \u067e\u0633 \u0627\u0632 \u062e\u0631\u06cc\u062f \u06cc\u0627 \u062a\u0645\u062f\u06cc\u062f \u0648 \u06cc\u06a9 \u0628\u0627\u0631 \u0622\u0646\u0644\u0627\u06cc\u0646 \u0634\u062f\u0646 \u0628\u0627\u0632 \u0645\u06cc\u200c\u0634\u0648\u062f.", null);
                }
                File packDir = vault.getPackDir(app, pack, ver);
                packDir.mkdirs();
                String base = license.getString("base");
                File manifestFile = new File(packDir, "manifest.json");
                File[] metaFiles = {manifestFile, new File(packDir, "manifest.sig")};
                // The manifest and its signature are fetched only when missing. A non-200 reply is
                // passed to parseResponse, which always throws for it, so a failed fetch stops the
                // download.
                for (File metaFile : metaFiles) {
                    String query = "pack=" + pack + "&ver=" + ver + "&f=" + metaFile.getName();
                    if (!metaFile.exists()) {
                        String label = "pack_file:" + pack + ":" + ver + ":" + metaFile.getName();
                        TypedValue result = vault.httpRequest(base, app, "pack_file", label, query, null, true, metaFile);
                        if (result.type != 200) {
                            parseResponse(app, result);
                        }
                    }
                }
                JSONObject manifest = new JSONObject(new String(readFileBytes(manifestFile), StandardCharsets.UTF_8));
                // A missing items list means every item in the manifest is wanted.
                JSONArray requested = in.optJSONArray("items");
                HashSet<String> wanted;
                if (requested != null) {
                    wanted = new HashSet<>();
                    for (int i = 0; i < requested.length(); i++) {
                        wanted.add(requested.getString(i));
                    }
                } else {
                    wanted = null;
                }
                JSONArray items = manifest.getJSONArray("items");
                // Counts the chunks of the wanted items first, so that progress events can report
                // a fixed total.
                int total = 0;
                for (int i = 0; i < items.length(); i++) {
                    if (wanted == null || wanted.contains(items.getJSONObject(i).getString("id"))) {
                        total += items.getJSONObject(i).getJSONArray("chunks").length();
                    }
                }
                int done = 0;
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    if (wanted == null || wanted.contains(item.getString("id"))) {
                        JSONArray chunks = item.getJSONArray("chunks");
                        for (int c = 0; c < chunks.length(); c++) {
                            JSONObject chunk = chunks.getJSONObject(c);
                            String chunkName = chunk.getString("f");
                            checkName(chunkName);
                            File chunkFile = new File(packDir, chunkName);
                            // A chunk is fetched when it is missing or its length differs from the
                            // manifest; only fetched chunks are hashed. On a SHA-256 mismatch the
                            // file is deleted and "corrupt" is thrown, so a retry fetches it
                            // again. Chunks already present with the right length are counted
                            // without hashing.
                            if (!chunkFile.exists() || chunkFile.length() != chunk.getLong("len")) {
                                String query = "pack=" + pack + "&ver=" + ver + "&f=" + chunkFile.getName();
                                String label = "pack_file:" + pack + ":" + ver + ":" + chunkFile.getName();
                                TypedValue result = vault.httpRequest(base, app, "pack_file", label, query, null, true, chunkFile);
                                if (result.type != 200) {
                                    parseResponse(app, result);
                                }
                                byte[] chunkBytes = readFileBytes(chunkFile);
                                if (!toHex(MessageDigest.getInstance("SHA-256").digest(chunkBytes)).equals(chunk.getString("sha256"))) {
                                    chunkFile.delete();
                                    throw new VaultException("corrupt", "\u0641\u0627\u06cc\u0644 \u062f\u0627\u0646\u0644\u0648\u062f\u0634\u062f\u0647 \u0633\u0627\u0644\u0645 \u0646\u0628\u0648\u062f\u061b \u062f\u0648\u0628\u0627\u0631\u0647 \u062a\u0644\u0627\u0634 \u06a9\u0646\u06cc\u062f.", null);
                                }
                            }
                            done++;
                            // Progress is posted every fourth chunk and at the end; with 10
                            // chunks, events go out at 4, 8 and 10.
                            if (done % 4 == 0 || done == total) {
                                postEvent(eventSink, new JSONObject().put("ev", "progress").put("job", id).put("done", done).put("total", total));
                            }
                        }
                    }
                }
                // remove older versions of this pack
                File[] versions = new File(vault.getAppDir(app), pack).listFiles();
                if (versions != null) {
                    for (File versionDir : versions) {
                        // Every directory of this pack not named ver is deleted, leaving only the
                        // licensed version on disk.
                        if (!versionDir.getName().equals(ver)) {
                            deleteRecursively(versionDir);
                        }
                    }
                }
                return new JSONObject().put("downloaded", listDownloads(app));
            }
            case "devices": {
                // Requests the app's device list with a signed request and an empty JSON body, and
                // returns the checked server reply.
                String app = in.getString("app");
                checkName(app);
                JSONObject license = vault.loadLicense(app);
                if (license == null) {
                    throw new VaultException("no_license", "\u0627\u06cc\u0646 \u0628\u0631\u0646\u0627\u0645\u0647 \u0631\u0648\u06cc \u0627\u06cc\u0646 \u062f\u0633\u062a\u06af\u0627\u0647 \u0641\u0639\u0627\u0644 \u0646\u0634\u062f\u0647 \u0627\u0633\u062a.", null);
                }
                String base = license.getString("base");
                byte[] bytes = "{}".getBytes(StandardCharsets.UTF_8);
                return parseResponse(app, vault.httpRequest(base, app, "devices", "devices", null, bytes, true, null));
            }
            default:
                // Any name not matched by either switch ends here as "unknown".
                throw new VaultException("unknown", "\u062f\u0633\u062a\u0648\u0631 \u0646\u0627\u0634\u0646\u0627\u062e\u062a\u0647", null);
        }
    }

    /**
     * Dispatcher form: holder posts to the main thread, parent is the storage vault that dispatch
     * needs, and prefs is the activity used for UI work and file saving.
     */
    public OfflineVault(OfflineVault offlineVault, MainActivity mainActivity) {
        this.keyStore = Executors.newFixedThreadPool(2);
        this.holder = new Handler(Looper.getMainLooper());
        this.parent = offlineVault;
        this.prefs = mainActivity;
    }

    /**
     * Storage form: the cache map starts empty, preferences come from a private file, and the
     * AndroidKeyStore must be loaded with a null parameter before any alias can be read.
     */
    public OfflineVault(Context context) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        this.holder = new ConcurrentHashMap<String, SecretKey>();
        this.parent = context;
        this.prefs = context.getSharedPreferences("cof_store", Context.MODE_PRIVATE);
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        this.keyStore = keyStore;
        keyStore.load(null);
    }
}
