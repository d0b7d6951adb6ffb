package app.media;

import java.io.File;

/**
 * Mutable record describing one cached download and its state.
 */
public final class CacheEntry {
    public File file;
    public String sourceUrl;
    public String mimeType;
    public boolean fromCache;
    public int sizeBytes;
    public long timestamp;
    public boolean ready;
    public boolean failed;
}
