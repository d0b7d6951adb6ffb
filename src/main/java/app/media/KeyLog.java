package app.media;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * Key-recording diagnostics. Writers hold the lock of recent, so header, recent and suppressed
 * are read together.
 */
public final class KeyLog {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * ArrayDeque and ArrayList are not thread-safe; every access must hold recent's lock.
     */
    public static final ArrayDeque<String> recent = new ArrayDeque<>();
    public static final ArrayList<String> header = new ArrayList<>();
    /** Repeated unrecognised-key lines that were not written. */
    public static int suppressed;

    private KeyLog() {
    }
}
