package pet.render;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Render requests that are in flight, shared by every caller.
 */
public final class RenderRequests {
    /** Keys being rendered now; a second request for one of them waits instead of rendering again. */
    public static final HashSet<String> pending = new HashSet<>();
    /** Callers waiting for a key that was already pending; delivery removes the whole list. */
    public static final HashMap<String, List<RenderCallback>> waiters = new HashMap<>();

    private RenderRequests() {
    }

    /**
     * True when the caller is to render key and deliver through TaskRunnable kind 7; otherwise
     * callback waits for the render under way. Main thread only.
     */
    public static boolean request(String key, RenderCallback callback) {
        // add is false when the key is already pending. Whoever gets true must later remove the
        // key, or every later request for it only waits.
        if (pending.add(key)) return true;
        // The list for a key is created with its first waiter.
        waiters.computeIfAbsent(key, k -> new ArrayList<>()).add(callback);
        return false;
    }
}
