package grid;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The free-form canvas ("画布") the editor draws frames on. Units are canvas cells; a frame's
 * id is the desktop slot it shows.
 */
public final class CanvasSpec {
    public final int columns;
    public final int rows;
    public final ArrayList<GridCell> cells = new ArrayList<>();

    public CanvasSpec(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** 24 units along the long side and 12 along the short one divide every split the editor offers. */
    public static CanvasSpec empty(boolean portrait) {
        return portrait ? new CanvasSpec(12, 24) : new CanvasSpec(24, 12);
    }

    /** Places the windows of g into the area (x, y, w, h), splitting it by g's weights. */
    public static void fill(CanvasSpec c, LayoutGrid g, int x, int y, int w, int h) {
        // xs has one entry more than there are columns: xs[i] is the left edge of column i and the
        // last is x + w.
        int[] xs = edges(g.colWeights, x, w);
        int[] ys = edges(g.rowWeights, y, h);
        for (int[] k : g.cells) {
            // Rounding may give a thin window zero span; callers raise spans they need visible.
            c.cells.add(new GridCell(k[0], xs[k[1]], ys[k[2]],
                    xs[k[1] + k[3]] - xs[k[1]], ys[k[2] + k[4]] - ys[k[2]]));
        }
    }

    /** The ids of the frames. */
    public ArrayList<Integer> cellList() {
        ArrayList<Integer> out = new ArrayList<>();
        for (GridCell cell : cells) out.add(cell.id);
        return out;
    }

    public static CanvasSpec fromJson(JSONObject o) throws JSONException {
        CanvasSpec c = new CanvasSpec(o.getInt("cols"), o.getInt("rows"));
        // Size is checked before the frames so their bounds are tested against 1 to 96 per side.
        if (c.columns < 1 || c.rows < 1 || c.columns > 96 || c.rows > 96) throw new JSONException("画布大小不对");
        JSONArray ca = o.getJSONArray("cells");
        for (int i = 0; i < ca.length(); i++) {
            JSONArray a = ca.getJSONArray(i);
            GridCell g = new GridCell(a.getInt(0), a.getInt(1), a.getInt(2), a.getInt(3), a.getInt(4));
            // Each frame must lie wholly inside the canvas with spans of at least 1; frames may
            // overlap.
            if (g.id < 0 || g.x < 0 || g.y < 0 || g.spanX < 1 || g.spanY < 1
                    || g.x + g.spanX > c.columns || g.y + g.spanY > c.rows) {
                throw new JSONException("画布上的框越界");
            }
            c.cells.add(g);
        }
        return c;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray ca = new JSONArray();
        // Written as [id, x, y, spanX, spanY], the order fromJson reads.
        for (GridCell g : cells) ca.put(new JSONArray().put(g.id).put(g.x).put(g.y).put(g.spanX).put(g.spanY));
        return new JSONObject().put("cols", columns).put("rows", rows).put("cells", ca);
    }

    private static int[] edges(float[] weights, int start, int size) {
        float total = 0;
        for (float v : weights) total += v;
        int[] e = new int[weights.length + 1];
        float acc = 0;
        for (int i = 0; i < weights.length; i++) {
            // Weights {6, 1} over 24 units: total 7, edges 0, round(24 * 6 / 7) = 21 and 24, so
            // spans 21 and 3.
            e[i] = start + Math.round(size * acc / total);
            acc += weights[i];
        }
        // The last edge is set exactly so rounding never leaves a gap at the end.
        e[weights.length] = start + size;
        return e;
    }
}
