/*
 * Mutable per-download state: file, saved path, error text, progress, version code and status
 * flags.
 */
package app.media;

import java.io.File;

public final class CacheEntry {
    public File file;
    public String savedPath;
    public String errorText;
    public boolean downloaded;
    public int progress;
    public long versionCode;
    public boolean installerOpened;
    public boolean saving;
}
