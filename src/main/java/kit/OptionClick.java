package kit;

import android.view.View;

import app.layout.editor.GridEditor;

// Option chips of the canvas editor's dialogs.
public final class OptionClick implements View.OnClickListener {
    public final GridEditor editor;
    public final int value;
    /** rebuild[0] redraws the dialog for the new value. */
    public final Runnable[] rebuild;
    public final int kind;

    public OptionClick(GridEditor editor, int value, Runnable[] rebuild, int kind) {
        this.editor = editor;
        this.value = value;
        this.rebuild = rebuild;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Only kind 3 acts here; other kinds do nothing.
        switch (kind) {
            case 3:
                // 0 no widget bar, 1 at the bottom, 2 at the top; the presets are recomputed for it.
                editor.widgetBarMode = value;
                // A one-element array lets the redraw be set after this listener exists.
                rebuild[0].run();
                break;
        }
    }
}
