/*
 * Handles a click on one even-split preset whose fit, sizes and layout were worked out when it was
 * built. A preset that does not fit only toasts the screen size and the per-window pixel size. A
 * fitting one closes the dialog and installs the prepared canvas.
 */
package app.layout.editor;

import android.view.View;

import app.launcher.AppHost;
import grid.CanvasSpec;

/**
 * 摆法选项被按下：点 →
 *   不够用 → 说哪一块屏、这样摆的框有多大、放不下
 *   能摆 → 收起面板，整张画布就按这摆一遍
 */
public final class PresetClickListener implements View.OnClickListener {
    public final GridEditor editor;
    public final boolean fits;
    public final int screenWidth;
    public final int screenHeight;
    public final int[] cellSize;
    public final CanvasSpec layout;

    public PresetClickListener(GridEditor editor, boolean fits, int screenWidth, int screenHeight,
            int[] cellSize, CanvasSpec layout) {
        this.editor = editor;
        this.fits = fits;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.cellSize = cellSize;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        if (!this.fits) {
            AppHost host = this.editor.host;
            StringBuilder message = new StringBuilder().append("这块屏上 ").append(this.screenWidth).append(" × ").append(this.screenHeight).append(" 的每个窗口只有 ");
            host.toast(message.append(this.cellSize[0]).append(" × ").append(this.cellSize[1]).append(" 像素，放不下应用").toString());
            return;
        }
        this.editor.host.home.dialogs.close();
        // Undo is pushed before the layout is swapped. Assignments are cleared too, so every new
        // cell starts empty.
        this.editor.pushUndo();
        this.editor.layout = this.layout;
        this.editor.selection.clear();
        this.editor.assignments.clear();
        this.editor.selectedIndex = -1;
        this.editor.dirty = true;
        this.editor.refresh();
    }
}
