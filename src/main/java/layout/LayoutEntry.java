package layout;

import grid.LayoutGrid;

/** A layout preset of the registry; grid is its template, build() gives a copy to use. */
public final class LayoutEntry {
    public final String id;
    public final LayoutGrid grid;
    /**
     * load accepts this entry only for the orientation given here.
     */
    public final boolean portrait;
    /** The stage-manager layouts (台前调度), which are for members and are built from the stage settings. */
    public final boolean membersOnly;

    public LayoutEntry(String id, LayoutGrid grid, boolean portrait, boolean membersOnly) {
        this.id = id;
        this.grid = grid;
        this.portrait = portrait;
        this.membersOnly = membersOnly;
    }
}
