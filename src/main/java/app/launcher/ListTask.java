package app.launcher;

import app.layout.editor.GridEditor;
import grid.GridCell;

import java.util.ArrayList;

// Menu actions over a list of canvas cells.
public final class ListTask implements Runnable {
    public final int kind;
    public final GridEditor editor;
    public final ArrayList<Integer> cellIds;

    public ListTask(int kind, GridEditor editor, ArrayList<Integer> cellIds) {
        this.kind = kind;
        this.editor = editor;
        this.cellIds = cellIds;
    }

    @Override
    public final void run() {
        // Only kind 19 acts; any other kind does nothing.
        switch (kind) {
            case 19: {
                // With every frame empty nothing would be left: refused as 完成 refuses an empty canvas.
                if (cellIds.size() == editor.layout.cells.size()) {
                    editor.host.toast("还一个框都没画。画几个，或者点「取消」退出");
                    break;
                }
                // 删掉空框: undo can bring the cells back, then editing finishes.
                editor.pushUndo();
                ArrayList<GridCell> cells = editor.layout.cells;
                // Walks from the end so removing cell i does not shift the cells still to be
                // checked.
                for (int i = cells.size() - 1; i >= 0; i--) {
                    if (cellIds.contains(cells.get(i).id)) cells.remove(i);
                }
                editor.finishEditing();
                break;
            }
        }
    }
}
