/*
 * Mutable record of one update: size, version code and name, release notes, download URL and
 * checksum.
 */
package unnamed;

public final class UpdateInfo {
    public long sizeBytes;
    public int versionCode;
    public String versionName;
    public String releaseNotes;
    public String downloadUrl;
    public String checksum;
}
