package app.launcher;

import android.content.Context;
import android.widget.LinearLayout;

import app.layout.editor.GridEditor;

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
            case 7:
                throw new UnsupportedOperationException("unfinished");
        }
    }
}
