package floatmap;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Gates taps on slot items: a tap fires only for a key that is pending, armed and has a target,
 * and the last firing is remembered for delayMs.
 */
public final class TapGate {
    /**
     * A key in pending but not in armed does not fire.
     */
    public final HashSet<String> pending = new HashSet<>();
    public final HashSet<String> armed = new HashSet<>();
    public final HashMap<String, TapTarget> targets = new HashMap<>();
    /** The key that fired last and when, on the uptime clock; cleared by resetTask. */
    public String lastKey;
    /**
     * Zero together with a null lastKey means nothing fired in the window.
     */
    public long lastTime;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks(resetTask) on handler finds a reset already posted.
     */
    public final TapResetTask resetTask = new TapResetTask(this);
    public final long delayMs;

    public TapGate(long delayMs) {
        this.delayMs = delayMs;
    }

    /** Lets key take one tap; only an armed key fires its target. */
    public void offer(String key, TapTarget target, boolean arm) {
        pending.add(key);
        targets.put(key, target);
        // Offering again replaces the target, and with arm false disarms a key armed before.
        if (arm) armed.add(key); else armed.remove(key);
    }

    /** One activation consumes every pending tap, not only its own. */
    public void clearPending() {
        pending.clear();
    }

    /** The file a snapshot is written to; its folder is made first so the write can succeed. */
    public File snapshotFile(String path) {
        File file = new File(path);
        File dir = file.getParentFile();
        // getParentFile is null for a bare file name; mkdirs just returns false when the folder
        // exists.
        if (dir != null) dir.mkdirs();
        return file;
    }
}
