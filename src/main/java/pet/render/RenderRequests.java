package pet.render;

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
}
