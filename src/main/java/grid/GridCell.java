package grid;

/**
 * One frame on the canvas, in canvas units. The id is the desktop slot the frame shows.
 */
public final class GridCell {
    public final int id;
    public final int x;
    public final int y;
    // Spans are mutable: the editor raises cells copied from a layout to at least 1.
    public int spanX;
    public int spanY;

    /**
     * No bounds are checked here; CanvasSpec.fromJson rejects frames outside the canvas.
     */
    public GridCell(int id, int x, int y, int spanX, int spanY) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.spanX = spanX;
        this.spanY = spanY;
    }
}
