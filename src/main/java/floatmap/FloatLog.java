package floatmap;

import android.os.SystemClock;

import java.util.ArrayList;

// The floating map's recent events for the diagnostics, newest last.
public final class FloatLog {
    public static final ArrayList<String> lines = new ArrayList<>();

    private FloatLog() {
    }

    // Keeps at most the 40 newest lines, stamped with the time since boot.
    public static void log(String message) {
        // Time since boot, e.g. 125 s is shown as 2 分 5 秒.
        long seconds = SystemClock.elapsedRealtime() / 1000;
        synchronized (lines) {
            // Dropping the oldest first keeps 40 lines with the newest last.
            if (lines.size() >= 40) lines.remove(0);
            lines.add("  开机 " + (seconds / 60) + " 分 " + (seconds % 60) + " 秒：" + message);
        }
    }
}
