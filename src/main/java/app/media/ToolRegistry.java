package app.media;

import java.util.HashMap;

public final class ToolRegistry {
    // Download state per package, kept across rebuilds of the tools page.
    private static final HashMap<String, CacheEntry> caches = new HashMap<>();
    public static final ToolSpec[] tools = registry();

    private ToolRegistry() {
    }

    private static ToolSpec[] registry() {
        throw new UnsupportedOperationException("unfinished");
    }

    // A new entry starts at -1: the page reads sizeBytes >= 0 as "downloading N%".
    public static synchronized CacheEntry cacheFor(String pkg) {
        String key = pkg == null ? "" : pkg;
        CacheEntry entry = caches.get(key);
        if (entry == null) {
            entry = new CacheEntry();
            entry.sizeBytes = -1;
            caches.put(key, entry);
        }
        return entry;
    }
}
