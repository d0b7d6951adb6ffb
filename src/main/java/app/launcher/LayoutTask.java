/*
 * Kind 7 first recolours the three widget-bar chips to match editor.widgetBarMode, then rebuilds
 * presetList with one row per preset. Each row works out the window size the preset would give on
 * the full display. It fills a new empty canvas with an even grid of that many frames and passes
 * both to a PresetClickListener, together with whether the size fits. Rows whose windows are under
 * the minimum are greyed and struck through, but they still get a listener, with fits false.
 */
package app.launcher;

import android.content.Context;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

import app.layout.editor.GridEditor;
import app.layout.editor.PresetClickListener;
import grid.CanvasSpec;
import grid.LayoutGrid;
import ui.UiFactory;

// Rebuilds the 均分画布 dialog's preset list; chips rerun it after the widget-bar mode changes.
public final class LayoutTask implements Runnable {
    public final GridEditor editor;
    public final LinearLayout barRow;
    public final Context context;
    public final LinearLayout presetList;
    /** {columns, rows} per preset. */
    public final int[][] presets;
    public final int kind;

    public LayoutTask(GridEditor editor, LinearLayout barRow, Context context, LinearLayout presetList, int[][] presets, int kind) {
        this.editor = editor;
        this.barRow = barRow;
        this.context = context;
        this.presetList = presetList;
        this.presets = presets;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 7: {
                // The bar row is its label, then one chip per mode.
                for (int i = 0; i < 3; i++) {
                    TextView chip = (TextView) barRow.getChildAt(i + 1);
                    boolean on = editor.widgetBarMode == i;
                    chip.setBackground(UiFactory.chipBackground(context, 16.0F, on));
                    chip.setTextColor(on ? 0xFFFFFFFF : UiFactory.textPrimary);
                }
                presetList.removeAllViews();
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int sw = dm.widthPixels, sh = dm.heightPixels;
                // A widget bar keeps two canvas rows free, at the bottom (1) or the top (2).
                int bar = editor.widgetBarMode == 0 ? 0 : 2;
                // top is the first canvas row the grid starts at: 2 when the bar is at the top,
                // otherwise 0.
                int top = editor.widgetBarMode == 2 ? bar : 0;
                // Android's smallest resizable window is 220 dp each way.
                int min = UiFactory.dp(context, 220.0F);
                int pad = UiFactory.dp(context, 10.0F);
                for (int[] p : presets) {
                    CanvasSpec canvas = CanvasSpec.empty(editor.portrait);
                    // Width splits the screen evenly; height first removes the bar's share of the
                    // canvas rows. On a 1920 × 1080 screen with a bar, a 12-row canvas and a 2 × 2
                    // preset: 1080 − 1080·2/12 = 900, so each window is 960 × 450.
                    int[] size = {sw / p[0], (sh - sh * bar / canvas.rows) / p[1]};
                    boolean fits = size[0] >= min && size[1] >= min;
                    float[] cols = new float[p[0]], rows = new float[p[1]];
                    Arrays.fill(cols, 1.0F);
                    Arrays.fill(rows, 1.0F);
                    // Frames are numbered row by row; a frame's id is the slot it shows.
                    int[][] cells = new int[p[0] * p[1]][];
                    // With 3 columns, frame 4 gets column 4 % 3 = 1 and row 4 / 3 = 1.
                    for (int i = 0; i < cells.length; i++) cells[i] = new int[]{i, i % p[0], i / p[0], 1, 1};
                    // The grid spans every canvas column and the rows left over after the bar,
                    // starting at top.
                    CanvasSpec.fill(canvas, new LayoutGrid(cols, rows, cells), 0, top, canvas.columns, canvas.rows - bar);
                    TextView row = UiFactory.text(context, p[0] + " 列 × " + p[1] + " 行　每个窗口 " + size[0] + " × " + size[1],
                            16.0F, fits ? UiFactory.textPrimary : UiFactory.mutedColor);
                    if (!fits) row.setPaintFlags(row.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    row.setPadding(0, pad, 0, pad);
                    row.setOnClickListener(new PresetClickListener(editor, fits, sw, sh, size, canvas));
                    presetList.addView(row);
                }
                break;
            }
        }
    }
}
