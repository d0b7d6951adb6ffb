package pet.render;

import java.util.Arrays;
import java.util.List;

/**
 * Which floating figures the launcher can draw.
 */
public final class FloatIdCheck {
    /** "leaf" is the fallback figure, "xiaoye" the default pet. */
    public static final List<String> FLOATS = Arrays.asList("leaf", "xiaoye");

    private FloatIdCheck() {
    }

    public static boolean isKnownFloat(String id) {
        // Exact, case-sensitive match; null is never known. FLOATS is fixed-size and cannot be
        // added to.
        return id != null && FLOATS.contains(id);
    }
}
