package layout;

import java.util.Map;
import java.util.WeakHashMap;

import grid.LayoutGrid;

/**
 * How a stage grid was built: its thumbnail slots, the float it was built for and its side.
 * A grid whose record no longer matches the stage settings is rebuilt.
 */
public final class CanvasCache {
    // Weak keys: a replaced grid takes its record with it.
    private static final Map<LayoutGrid, CanvasCache> built = new WeakHashMap<>();

    /**
     * thumbs is kept as given, not copied.
     */
    public final int[] thumbs;
    public final String floatId;
    public final boolean flipped;

    /** Records how grid was built; lookup(grid) returns this record from now on. */
    public CanvasCache(LayoutGrid grid, int[] thumbs, String floatId, boolean flipped) {
        this.thumbs = thumbs;
        this.floatId = floatId;
        this.flipped = flipped;
        // A second record for the same grid replaces the first.
        synchronized (built) { built.put(grid, this); }
    }

    /** The record of grid, or null for a grid that was not built from the stage settings. */
    public static CanvasCache lookup(LayoutGrid grid) {
        // Also null once forget has dropped the grid's record.
        synchronized (built) { return built.get(grid); }
    }

    /**
     * Package-private, so only code in this package can drop records.
     */
    static void forget(LayoutGrid grid) {
        synchronized (built) { built.remove(grid); }
    }
}
