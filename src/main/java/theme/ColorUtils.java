package theme;

/**
 * Colour helpers for user-chosen colours.
 */
public final class ColorUtils {
    private ColorUtils() {
    }

    /** A chosen colour is always drawn opaque, whatever alpha it was stored with. */
    public static int normalizeColor(int argb) {
        // Keeps the RGB and forces alpha to FF: 0x00336699 becomes 0xFF336699.
        return argb | 0xFF000000;
    }
}
