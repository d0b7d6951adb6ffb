package app.layout.editor;

import grid.CanvasSpec;

/**
 * Menu actions of the canvas editor; kind selects which.
 */
public final class EditorTask implements Runnable {
    public final GridEditor editor;
    public final int kind;

    public EditorTask(GridEditor editor, int kind) {
        this.editor = editor;
        this.kind = kind;
    }

    @Override
    public final void run() {
        GridEditor editor = this.editor;
        // Kinds other than 0 and 1 do nothing.
        switch (kind) {
            // 留着，显示成空框: finish and keep the empty cells.
            case 0:
                // Frames left empty also empty their desktop slots.
                editor.finishEditing();
                break;
            // 清空: a fresh empty canvas replaces the old one, so the undo snapshot keeps the old
            // cells intact.
            case 1:
                editor.pushUndo();
                editor.layout = CanvasSpec.empty(editor.portrait);
                editor.assignments.clear();
                editor.selection.clear();
                // The old cell ids are gone, so no selection may point at them.
                editor.selectedIndex = -1;
                editor.dirty = true;
                // Rebuilds the button row, so the buttons for a selection disappear.
                editor.refresh();
                break;
        }
    }
}
