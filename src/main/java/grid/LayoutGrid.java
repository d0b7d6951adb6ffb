package grid;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A desktop layout ("版式"): weighted columns and rows, and the windows placed on them.
 * A registry entry keeps one as a template and hands out copies through build().
 */
public final class LayoutGrid {
    /**
     * Weights are relative: {6, 1} gives the first column six sevenths of the width.
     */
    public final float[] colWeights;
    public final float[] rowWeights;
    /** One row per window: {slot, col, row, colSpan, rowSpan}. */
    public final int[][] cells;

    /**
     * Arrays are kept, not copied; build() makes the copies.
     */
    public LayoutGrid(float[] colWeights, float[] rowWeights, int[][] cells) {
        this.colWeights = colWeights;
        this.rowWeights = rowWeights;
        this.cells = cells;
    }

    /** A fresh copy, so changing its weights never touches the template. */
    public LayoutGrid build() {
        int[][] c = new int[cells.length][];
        // Each row is cloned too; cloning only the outer array would share the rows.
        for (int i = 0; i < c.length; i++) c[i] = cells[i].clone();
        return new LayoutGrid(colWeights.clone(), rowWeights.clone(), c);
    }

    /** The slot indices of the windows, in layout order. */
    public ArrayList<Integer> slotIndices() {
        ArrayList<Integer> out = new ArrayList<>();
        for (int[] c : cells) out.add(c[0]);
        return out;
    }

    public static LayoutGrid fromJson(JSONObject o) throws JSONException {
        float[] cols = weights(o.getJSONArray("cols"));
        float[] rows = weights(o.getJSONArray("rows"));
        JSONArray ca = o.getJSONArray("cells");
        int[][] cells = new int[ca.length()][];
        for (int i = 0; i < cells.length; i++) {
            JSONArray a = ca.getJSONArray(i);
            int[] c = new int[5];
            for (int k = 0; k < 5; k++) c[k] = a.getInt(k);
            // A window must lie inside the grid and name a slot below 64; anything else is a bad save.
            if (c[0] < 0 || c[0] >= 64 || c[1] < 0 || c[2] < 0 || c[3] < 1 || c[4] < 1
                    || c[1] + c[3] > cols.length || c[2] + c[4] > rows.length) {
                throw new JSONException("版式里的窗口越界");
            }
            cells[i] = c;
        }
        return new LayoutGrid(cols, rows, cells);
    }

    public JSONObject toJson() throws JSONException {
        JSONArray ca = new JSONArray();
        for (int[] c : cells) {
            JSONArray a = new JSONArray();
            for (int v : c) a.put(v);
            ca.put(a);
        }
        return new JSONObject().put("cols", floats(colWeights)).put("rows", floats(rowWeights)).put("cells", ca);
    }

    private static float[] weights(JSONArray a) throws JSONException {
        // An empty list leaves no room for a window and a total weight of zero.
        if (a.length() == 0) throw new JSONException("版式没有行列");
        float[] w = new float[a.length()];
        for (int i = 0; i < w.length; i++) {
            w[i] = (float) a.getDouble(i);
            // !(w > 0) also rejects NaN, which a w <= 0 test would let through.
            if (!(w[i] > 0)) throw new JSONException("版式权重不合法");
        }
        return w;
    }

    private static JSONArray floats(float[] v) throws JSONException {
        JSONArray a = new JSONArray();
        // Widening to double keeps the value, so reading it back as float gives the same weight.
        for (float f : v) a.put((double) f);
        return a;
    }
}
