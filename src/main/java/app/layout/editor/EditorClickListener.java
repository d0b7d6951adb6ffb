/*
 * Handles the grid editor's canvas toolbar buttons, each instance bound to one editor and one
 * action code. Branches that change the canvas write the editor's layout, selection, selectedIndex
 * and dirty flag, then call refresh so the view redraws. Undo pops a snapshot from the editor's
 * undo stack, and the copy-current-layout branch pushes one before replacing the canvas. Clear,
 * split and finish open dialogs whose items run tasks that do the actual change.
 */
package app.layout.editor;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.wayecai.launcher.fyt7870.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;

import app.launcher.AppHost;
import app.launcher.LayoutTask;
import app.launcher.ListTask;
import app.launcher2.LauncherState;
import grid.CanvasSpec;
import grid.GridCell;
import grid.LayoutGrid;
import kit.OptionClick;
import ui.UiFactory;

/**
 * 画布操作按钮：撤销 / 均分画布 / 按现在的布局摆框 / 清空 / 取消 / 完成。
 */
public final class EditorClickListener implements View.OnClickListener {
    /**
     * 0 undo, 1 even-split dialog, 2 copy the live layout, 3 clear confirmation, 4 cancel, and any
     * other value finish.
     */
    public final int action;
    public final GridEditor editor;

    public EditorClickListener(GridEditor editor, int action) {
        this.action = action;
        this.editor = editor;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                {
                    GridEditor editor = this.editor;
                    ArrayDeque undoStack = editor.undoStack;
                    if (undoStack.isEmpty()) {
                        editor.host.toast("没有可以撤销的了");
                    } else {
                        // The assignments are replaced wholesale with clear then putAll, so
                        // entries made after the snapshot do not survive. selectedIndex goes to -1
                        // because the old index may not exist in the restored layout.
                        LayoutSnapshot snapshot = (LayoutSnapshot) undoStack.pop();
                        editor.layout = snapshot.layout;
                        HashMap assignments = editor.assignments;
                        assignments.clear();
                        assignments.putAll(snapshot.snapshot);
                        editor.selectedIndex = -1;
                        editor.dirty = true;
                        editor.refresh();
                    }
                    return;
                }
            case 1:
                {
                    GridEditor editor = this.editor;
                    Context context = editor.getContext();
                    // The portrait presets are the landscape ones with columns and rows swapped;
                    // for example, portrait {1, 3} matches landscape {3, 1}.
                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    // 可选的均分方式，每项是 {列, 行}
                    int[][] presets = editor.portrait ? new int[][]{{1, 2}, {1, 3}, {2, 2}, {2, 3}, {2, 4}, {3, 3}, {3, 4}}
                            : new int[][]{{2, 1}, {3, 1}, {2, 2}, {3, 2}, {4, 2}, {3, 3}, {4, 3}};
                    LinearLayout barRow = new LinearLayout(context);
                    barRow.setOrientation(LinearLayout.HORIZONTAL);
                    barRow.addView(UiFactory.text(context, "留一条组件条：", 14.0F, UiFactory.labelColor),
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    String[] labels = {"不留", "底部", "顶部"};
                    // 选项点下后重建下面的均分列表
                    Runnable[] rebuild = new Runnable[1];
                    // Chip i shows as selected when widgetBarMode equals i, so modes 0, 1 and 2
                    // follow the label order. Each chip gets the one-slot holder, which is filled
                    // only after the task exists.
                    for (int i = 0; i < 3; i++) {
                        TextView chip = UiFactory.chip(context, labels[i], editor.widgetBarMode == i, new OptionClick(editor, i, rebuild, 3));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.leftMargin = UiFactory.dp(context, 8.0F);
                        barRow.addView(chip, params);
                    }
                    LinearLayout presetList = new LinearLayout(context);
                    presetList.setOrientation(LinearLayout.VERTICAL);
                    // The same task that chip clicks rerun is run once here to fill the preset
                    // list at first.
                    LayoutTask task = new LayoutTask(editor, barRow, context, presetList, presets, 7);
                    rebuild[0] = task;
                    task.run();
                    // The preset list is added before the bar row, so it sits above it.
                    layout.addView(presetList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = UiFactory.dp(context, 14.0F);
                    layout.addView(barRow, params);
                    editor.host.home.dialogs.showCustom("把画布均分成几个一样大的框",
                            "列 × 行。划掉的是这块屏上窗口会小于下限的；铺好之后还能合并、删除、改大小",
                            layout);
                    return;
                }
            case 2:
                {
                    GridEditor editor = this.editor;
                    AppHost host = editor.host;
                    LauncherState state = host.home.workspace.currentState();
                    // pushUndo runs before the canvas is replaced, so this can be undone.
                    editor.pushUndo();
                    boolean portrait = editor.portrait;
                    LayoutGrid grid = state.slotGroup(portrait);
                    CanvasSpec canvas = CanvasSpec.empty(portrait);
                    if (grid != null) {
                        // With no slot group for this orientation the canvas stays empty.
                        // Otherwise the group is copied over the full canvas from (0, 0), and
                        // spans are raised to at least 1, so a copied 0-span cell becomes 1 wide
                        // or tall.
                        CanvasSpec.fill(canvas, grid, 0, 0, canvas.columns, canvas.rows);
                        for (GridCell cell : canvas.cells) {
                            cell.spanX = Math.max(1, cell.spanX);
                            cell.spanY = Math.max(1, cell.spanY);
                        }
                    }
                    editor.layout = canvas;
                    editor.selection.clear();
                    editor.selectedIndex = -1;
                    editor.dirty = true;
                    editor.refresh();
                    host.toast("已经按现在的布局摆好框，改一改就是自己的");
                    return;
                }
            case 3:
                {
                    GridEditor editor = this.editor;
                    // An empty canvas makes this button do nothing. The confirmed clear itself
                    // runs as EditorTask code 1.
                    if (!editor.layout.cells.isEmpty()) {
                        ArrayList list = new ArrayList<>();
                        list.add(MenuItem.create(R.drawable.ic_trash,
                                "清空，从一片空白开始", new EditorTask(editor, 1)));
                        editor.host.home.dialogs.showChoices("把画布上的框全部删掉？",
                                "框里放的东西也一起清掉；点错了可以撤销",
                                list);
                    }
                    return;
                }
            case 4:
                this.editor.cancel();
                return;
            default:
                {
                    GridEditor editor = this.editor;
                    // Finishing is refused on an empty canvas.
                    boolean empty = editor.layout.cells.isEmpty();
                    AppHost host = editor.host;
                    if (empty) {
                        host.toast("还一个框都没画。画几个，或者点「取消」退出");
                    } else {
                        ArrayList list = new ArrayList<>();
                        for (GridCell cell : editor.layout.cells) {
                            // The ids of cells with no content are collected. With none, editing
                            // finishes at once; otherwise, with two empty cells for example, the
                            // title reads "还有 2 个空框".
                            if (editor.contentOf(cell.id).isEmpty()) {
                                list.add(Integer.valueOf(cell.id));
                            }
                        }
                        if (list.isEmpty()) {
                            editor.finishEditing();
                        } else {
                            // Both choices keep the dialog open after running (closeOnRun false).
                            ArrayList choices = new ArrayList<>();
                            choices.add(new MenuItem(R.drawable.ic_trash, new ListTask(19, editor, list),
                                    "删掉空框（推荐）", false));
                            choices.add(new MenuItem(R.drawable.ic_layout, new EditorTask(editor, 0),
                                    "留着，显示成空框", false));
                            host.home.dialogs.showChoices("还有 " + list.size() + " 个空框",
                                    "空框在桌面上是一个「放入应用或组件」的格子",
                                    choices);
                        }
                    }
                    return;
                }
        }
    }
}
