package app.layout.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;

import cn.wayecai.launcher.HomeActivity;

import app.launcher.AppHost;
import app.launcher.LauncherSync;
import app.launcher2.ItemInfo;
import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import floatmap.FloatMapManager;
import grid.CanvasSpec;
import grid.GridCell;
import ui.UiFactory;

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
    /** Set by every change. */
    public boolean dirty;
    /** Widget bar kept on the canvas: 0 不留, 1 底部, 2 顶部. */
    public int widgetBarMode;

    public GridEditor(Context context, AppHost host, CanvasSpec layout, boolean portrait) {
        super(context);
        this.host = host;
        this.layout = layout;
        this.portrait = portrait;
    }

    // The floating map is another app's window above ours: it stays away while the editor is open.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        FloatMapManager.getInstance(getContext()).updateHold(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        FloatMapManager.getInstance(getContext()).updateHold(false);
        super.onDetachedFromWindow();
    }

    /**
     * Opens over the home screen on the saved canvas of the screen's orientation. A frame's id is
     * its desktop slot, so each frame starts out holding what that slot holds.
     */
    public static void open(HomeActivity home) {
        boolean portrait = home.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        LauncherState st = home.workspace.currentState();
        CanvasSpec saved = portrait ? st.portraitCanvas : st.canvas;
        GridEditor editor = new GridEditor(home, new AppHost(home, home.workspace),
                saved != null ? saved : CanvasSpec.empty(portrait), portrait);
        for (int i = 0; i < st.slots.length; i++) {
            if (st.slots[i] != null) editor.assignments.put(i, st.slots[i].key);
        }
        editor.setBackgroundColor(UiFactory.backgroundColor);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(editor);
        editor.refresh();
    }

    // The button row over the canvas; the buttons' numbers are EditorClickListener's actions.
    @Override
    public void refresh() {
        removeAllViews();
        Context ctx = getContext();
        LinearLayout buttons = new LinearLayout(ctx);
        String[] names = {"撤销", "均分画布", "按现在的布局摆框", "清空", "取消", "完成"};
        for (int i = 0; i < names.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = UiFactory.dp(ctx, 8.0F);
            buttons.addView(UiFactory.button(ctx, names[i], i == 5, new EditorClickListener(this, i)), lp);
        }
        HorizontalScrollView top = new HorizontalScrollView(ctx);
        top.addView(buttons);
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = UiFactory.dp(ctx, 16.0F);
        column.setPadding(pad, pad, pad, pad);
        column.addView(top);
        column.addView(new Board(ctx), new LinearLayout.LayoutParams(-1, 0, 1.0F));
        addView(column);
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

    /** Leaves without writing anything, so the desktop stays as it was. */
    public void cancel() {
        close();
    }

    /**
     * The canvas becomes this orientation's desktop layout and is saved; slots of empty frames are
     * emptied, as the frames show nothing.
     */
    public void finishEditing() {
        StateStore store = host.home.stateStore;
        LauncherState st = store.state();
        for (GridCell cell : layout.cells) {
            if (contentOf(cell.id).isEmpty() && cell.id < st.slots.length) st.slots[cell.id] = new ItemInfo();
        }
        if (portrait) {
            st.portraitCanvas = layout;
            // A portrait layout of its own no longer follows the landscape one, or loading would replace it.
            st.portraitFollow = false;
        } else {
            st.canvas = layout;
        }
        st.activateCanvas(layout, portrait);
        LauncherSync.commit(store, store.appContext);
        close();
    }

    private void close() {
        host.home.dialogs.close();
        ((ViewGroup) getParent()).removeView(this);
    }

    // Draws the frames at their place on the canvas, each with its slot number and content.
    private final class Board extends View {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);

        Board(Context ctx) {
            super(ctx);
            fill.setColor(UiFactory.cardColor);
            ink.setTextAlign(Paint.Align.CENTER);
            ink.setTextSize(UiFactory.dp(ctx, 14.0F));
        }

        @Override
        protected void onDraw(Canvas c) {
            float w = getWidth() / (float) layout.columns, h = getHeight() / (float) layout.rows;
            float gap = UiFactory.dp(getContext(), 3.0F);
            for (GridCell g : layout.cells) {
                RectF r = new RectF(g.x * w + gap, g.y * h + gap, (g.x + g.spanX) * w - gap, (g.y + g.spanY) * h - gap);
                c.drawRoundRect(r, gap * 3, gap * 3, fill);
                String content = contentOf(g.id);
                ink.setColor(content.isEmpty() ? UiFactory.mutedColor : UiFactory.textPrimary);
                c.drawText((g.id + 1) + " 号格 · " + (content.isEmpty() ? "空框" : content), r.centerX(), r.centerY(), ink);
            }
        }
    }
}
