package app.layout.editor;

import java.util.HashMap;

import grid.CanvasSpec;

/**
 * A saved point in the undo history.
 *
 * The assignment map is copied; the canvas is kept as given.
 */
public final class LayoutSnapshot {
    /**
     * Kept as given, so later changes to this object also change the snapshot.
     */
    public final CanvasSpec layout;
    public final HashMap snapshot;

    public LayoutSnapshot(CanvasSpec canvas, HashMap map) {
        this.layout = canvas;
        // Copied so later edits to the editor's map do not alter this snapshot.
        this.snapshot = new HashMap<>(map);
    }
}
