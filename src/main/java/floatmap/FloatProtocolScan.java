package floatmap;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Packages known to speak the float-map broadcasts. Scans write these off the main thread while
 * the main thread reads them.
 */
public final class FloatProtocolScan {
    /** Navigation apps found to take the show/close broadcasts. */
    public static final List<String> navPackages = new CopyOnWriteArrayList<>();
    /** Packages whose APK was checked in this run and holds the protocol. */
    public static final Set<String> verifiedPackages = ConcurrentHashMap.newKeySet();

    private FloatProtocolScan() {
    }
}
