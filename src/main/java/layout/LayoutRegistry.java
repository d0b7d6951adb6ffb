package layout;

import java.util.LinkedHashMap;

import grid.LayoutGrid;

/** The layout presets ("版式"). Landscape ids are plain, portrait ids start with "p_". */
public final class LayoutRegistry {
    /** How many thumbnail windows a stage layout may show. */
    public static final int[] THUMB_OPTIONS = {2, 3, 4, 5};

    /**
     * A linked map keeps the entries in the order they were added.
     */
    private static final LinkedHashMap<String, LayoutEntry> entries = new LinkedHashMap<>();

    static {
        // 分割: a main window with a side bar, a bottom bar and the corner between them.
        add("three_bar", false, false, new float[]{6, 1}, new float[]{6, 1},
                new int[][]{{0, 0, 0, 1, 1}, {1, 1, 0, 1, 1}, {2, 1, 1, 1, 1}, {3, 0, 1, 1, 1}});
        // 主侧: a main window and three stacked side windows.
        add("main_side", false, false, new float[]{2, 1}, new float[]{1, 1, 1},
                new int[][]{{0, 0, 0, 1, 3}, {1, 1, 0, 1, 1}, {2, 1, 1, 1, 1}, {3, 1, 2, 1, 1}});
        // Portrait form of main_side: the main window spans all three columns on top, with three
        // windows below.
        add("p_main_side", true, false, new float[]{1, 1, 1}, new float[]{2, 1},
                new int[][]{{0, 0, 0, 3, 1}, {1, 0, 1, 1, 1}, {2, 1, 1, 1, 1}, {3, 2, 1, 1, 1}});
        // 台前调度: the template has three thumbnails; the state builds it with its own stage settings.
        add("stage", false, true, new float[]{4, 1}, new float[]{1, 1, 1},
                new int[][]{{0, 0, 0, 1, 3}, {1, 1, 0, 1, 1}, {2, 1, 1, 1, 1}, {3, 1, 2, 1, 1}});
        // Portrait stage: the main window on top takes 4 of 5 row weight, three thumbnails below.
        add("p_stage", true, true, new float[]{1, 1, 1}, new float[]{4, 1},
                new int[][]{{0, 0, 0, 3, 1}, {1, 0, 1, 1, 1}, {2, 1, 1, 1, 1}, {3, 2, 1, 1, 1}});
    }

    private static void add(String id, boolean portrait, boolean membersOnly, float[] cols, float[] rows, int[][] cells) {
        // The template keeps the passed arrays; entries are made once, in the static block.
        entries.put(id, new LayoutEntry(id, new LayoutGrid(cols, rows, cells), portrait, membersOnly));
    }

    /** "custom" and other ids not in the registry are not known. */
    public static boolean isKnown(String id) {
        return id != null && entries.containsKey(id);
    }

    /** The entry, or null for an unknown id. */
    public static LayoutEntry entry(String id) {
        return id == null ? null : entries.get(id);
    }

    /** The entry for id in that orientation; an unknown or wrong-orientation id gives the default one. */
    public static LayoutEntry load(String id, boolean portrait) {
        LayoutEntry e = entry(id);
        if (e != null && e.portrait == portrait) return e;
        // Falls back to three_bar for landscape and p_main_side for portrait; both must stay
        // registered.
        return entries.get(portrait ? "p_main_side" : "three_bar");
    }

    /** The portrait counterpart of a landscape id. */
    public static String portraitIdOf(String landId) {
        String p = "p_" + landId;
        // Only main_side and stage have portrait forms; three_bar, for example, gives p_main_side.
        return isKnown(p) ? p : "p_main_side";
    }

    /** A saved landscape id, or the default one when it is missing or unknown. */
    public static String resolveId(String id) {
        LayoutEntry e = entry(id);
        // A portrait id such as p_stage also falls back to three_bar.
        return e != null && !e.portrait ? id : "three_bar";
    }

    /** The old grid is being replaced by fresh: its build record goes. */
    public static void recycle(LayoutGrid old, LayoutGrid fresh) {
        // A reused grid keeps its record; a null old grid has nothing to drop.
        if (old != null && old != fresh) CanvasCache.forget(old);
    }
}
