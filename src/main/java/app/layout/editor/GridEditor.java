package app.layout.editor;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

import app.launcher.AppHost;
import grid.CanvasSpec;

/**
 * The canvas editor: the user draws cells on a canvas and puts apps or tools into them.
 */
public final class GridEditor extends FrameLayout implements Refreshable {
    public final AppHost host;
    public final boolean portrait;
    /** Replaced, never changed in place, so snapshots that keep it stay valid. */
    public CanvasSpec layout;
    /** Cell id → what the cell holds. */
    public final HashMap<Integer, String> assignments = new HashMap<>();
    public final ArrayDeque<LayoutSnapshot> undoStack = new ArrayDeque<>();
    /** Ids of the selected cells. */
    public final HashSet<Integer> selection = new HashSet<>();
    /** -1 = no cell selected. */
    public int selectedIndex = -1;
    /** Set by every change, so leaving asks before dropping work. */
    public boolean dirty;
    /** Widget bar kept on the canvas: 0 不留, 1 底部, 2 顶部. */
    public int widgetBarMode;

    public GridEditor(Context context, AppHost host, CanvasSpec layout, boolean portrait) {
        super(context);
        this.host = host;
        this.layout = layout;
        this.portrait = portrait;
    }

    @Override
    public void refresh() {
        throw new UnsupportedOperationException("unfinished");
    }

    /** Saves the state before a change, for the undo button. */
    public void pushUndo() {
        undoStack.push(new LayoutSnapshot(layout, assignments));
    }

    /** "" when the cell holds nothing. */
    public String contentOf(int cellId) {
        String content = assignments.get(cellId);
        return content == null ? "" : content;
    }

    public void cancel() {
        throw new UnsupportedOperationException("unfinished");
    }

    public void finishEditing() {
        throw new UnsupportedOperationException("unfinished");
    }
}
