package floatmap;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.playback.NamedThreadFactory;

/**
 * Packages known to speak the float-map broadcasts. Scans write these off the main thread while
 * the main thread reads them.
 */
public final class FloatProtocolScan {
    /** Navigation apps found to take the show/close broadcasts. */
    public static final List<String> navPackages = new CopyOnWriteArrayList<>();
    /** Packages whose APK was checked in this run and holds the protocol. */
    public static final Set<String> verifiedPackages = ConcurrentHashMap.newKeySet();
    /** An APK can be hundreds of MB: scans run one at a time on the low-priority "yecai-floatscan" thread. */
    public static final ExecutorService scanner = new ThreadPoolExecutor(0, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), new NamedThreadFactory(1));

    /**
     * Static holders only. The scanner keeps no core thread: its single thread ends after 30 idle
     * seconds, and a new one is made for the next scan.
     */
    private FloatProtocolScan() {
    }
}
