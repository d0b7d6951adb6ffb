package app.layout.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.fyt7870.R;

import app.launcher.AppHost;
import app.launcher.LauncherSync;
import app.launcher2.ItemInfo;
import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import app.media.Catalog;
import app.media.ResultHandler;
import editor.ComponentPicker;
import floatmap.FloatMapManager;
import grid.CanvasSpec;
import grid.GridCell;
import membership.BackgroundTask;
import tasks.BatchAction;
import ui.UiFactory;

/**
 * The canvas editor: the user draws cells on a canvas and puts apps or tools into them.
 */
public final class GridEditor extends FrameLayout implements Refreshable {
    public final AppHost host;
    /**
     * Fixed at opening; it decides which canvas is read and written.
     */
    public final boolean portrait;
    /** Replaced, never changed in place, so snapshots that keep it stay valid. */
    public CanvasSpec layout;
    /** Cell id → what the cell holds. */
    public final HashMap<Integer, String> assignments = new HashMap<>();
    /**
     * The newest snapshot is on top. There is no limit, and every change adds one.
     */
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
        // Must pair with updateHold(false) on detach, or the floating map stays away.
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
        // Any orientation other than portrait, square included, counts as landscape.
        boolean portrait = home.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        LauncherState st = home.workspace.currentState();
        CanvasSpec saved = portrait ? st.portraitCanvas : st.canvas;
        GridEditor editor = new GridEditor(home, new AppHost(home, home.workspace),
                saved != null ? saved : CanvasSpec.empty(portrait), portrait);
        for (int i = 0; i < st.slots.length; i++) {
            // Slot index i is taken as frame id i. Empty slots get no entry, so contentOf gives
            // "".
            if (st.slots[i] != null) editor.assignments.put(i, st.slots[i].key);
        }
        editor.setBackgroundColor(UiFactory.backgroundColor);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(editor);
        editor.refresh();
    }

    /** An empty desktop frame takes an app from the home's app picker or a component from the server's catalogue. */
    public static void fillSlot(HomeActivity home, int slot) {
        StateStore store = home.stateStore;
        Consumer<ItemInfo> put = item -> {
            store.state().slots[slot] = item;
            LauncherSync.commit(store, store.appContext);
        };
        Catalog catalog = new Catalog();
        ArrayList<MenuItem> items = new ArrayList<>();
        items.add(MenuItem.create(R.drawable.ic_layout, "放入应用",
                () -> home.appPicker.show("选一个应用", pkg -> put.accept(ItemInfo.app(pkg)), true)));
        items.add(MenuItem.create(R.drawable.ic_layout, "放入组件", () -> BatchAction.run(new BackgroundTask(11),
                new ResultHandler(0, catalog, r -> new ComponentPicker(home, catalog.items, c -> put.accept(ItemInfo.tool(c.id))).show()),
                (message, e) -> home.showToast("读不到组件列表：" + message))));
        home.dialogs.showChoices("放入应用或组件", null, items);
    }

    // The button row over the canvas; the buttons' numbers are EditorClickListener's actions.
    @Override
    public void refresh() {
        removeAllViews();
        Context ctx = getContext();
        LinearLayout buttons = new LinearLayout(ctx);
        String[] names = {"撤销", "均分画布", "按现在的布局摆框", "清空", "取消", "完成"};
        // The index is the action number, so the order of names must match EditorClickListener.
        // Only 完成 gets true.
        for (int i = 0; i < names.length; i++) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.rightMargin = UiFactory.dp(ctx, 8.0F);
            buttons.addView(UiFactory.button(ctx, names[i], i == 5, new EditorClickListener(this, i)), lp);
        }
        // A selection adds its two buttons to the row.
        if (!chosen().isEmpty()) {
            buttons.addView(UiFactory.button(ctx, "合并", false, v -> merge()));
            // With no added frame, the deleted frames lose their content.
            buttons.addView(UiFactory.button(ctx, "删除", false, v -> change(chosen(), null)));
        }
        HorizontalScrollView top = new HorizontalScrollView(ctx);
        top.addView(buttons);
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        int pad = UiFactory.dp(ctx, 16.0F);
        column.setPadding(pad, pad, pad, pad);
        column.addView(top);
        // Height 0 with weight 1 gives the board all the space under the buttons.
        column.addView(new Board(ctx), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        addView(column);
    }

    /** Saves the state before a change, for the undo button. */
    public void pushUndo() {
        // Keeps the current canvas object, which stays unchanged because edits replace layout.
        undoStack.push(new LayoutSnapshot(layout, assignments));
    }

    /** The frames whose ids are selected. */
    private ArrayList<GridCell> chosen() {
        // The order follows layout.cells, and merge relies on that order.
        ArrayList<GridCell> out = new ArrayList<>();
        for (GridCell g : layout.cells) {
            if (selection.contains(g.id)) out.add(g);
        }
        return out;
    }

    /**
     * A finger went down on square (x0, y0) and up on (x1, y1): over free squares it draws a frame,
     * from the bottom-right square of the one selected frame it resizes that frame, on a frame it
     * selects the frame or lets it go.
     */
    private void release(int x0, int y0, int x1, int y1) {
        GridCell g = frameAt(x0, y0);
        List<GridCell> sel = chosen();
        if (g == null) {
            // A new frame shows the first slot no frame shows.
            int id = 0;
            while (layout.cellList().contains(id)) id++;
            // Any two corners work. Down on (4,2) and up on (1,3) gives x 1, y 2, span 4×2.
            place(List.of(), new GridCell(id, Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0) + 1, Math.abs(y1 - y0) + 1));
        } else if ((x0 != x1 || y0 != y1) && sel.size() == 1 && sel.get(0) == g
                && x0 == g.x + g.spanX - 1 && y0 == g.y + g.spanY - 1) {
            // A frame at (1,1) spanning 2×2, dragged from (2,2) to (4,3), becomes 4×3. Dragging up
            // or left past its origin gives a span of 0 or less, which place refuses.
            place(sel, new GridCell(g.id, g.x, g.y, x1 - g.x + 1, y1 - g.y + 1));
        } else {
            // Any other touch that starts on a frame toggles that frame's selection.
            if (!selection.remove(g.id)) selection.add(g.id);
            refresh();
        }
    }

    private GridCell frameAt(int x, int y) {
        for (GridCell g : layout.cells) {
            // Ranges are half-open: x 1 with span 2 covers squares 1 and 2.
            if (x >= g.x && x < g.x + g.spanX && y >= g.y && y < g.y + g.spanY) return g;
        }
        return null;
    }

    // Frames never overlap; the ones being replaced do not count.
    private void place(List<GridCell> replaced, GridCell n) {
        // Frames with zero or negative size are refused.
        boolean fits = n.spanX > 0 && n.spanY > 0;
        for (GridCell g : layout.cells) {
            // Two frames are apart when one lies wholly to the left of, right of, above or below
            // the other. Frames may share an edge.
            fits &= replaced.contains(g) || n.x >= g.x + g.spanX || g.x >= n.x + n.spanX || n.y >= g.y + g.spanY || g.y >= n.y + n.spanY;
        }
        if (fits) change(replaced, n);
        else host.toast("这里放不下这个框");
    }

    /** The selected frames become one when together they fill a rectangle; it keeps the first content found. */
    private void merge() {
        ArrayList<GridCell> cells = chosen();
        // 合并 is shown only when chosen() is non-empty, so there is a first frame.
        GridCell keep = cells.get(0);
        int x0 = layout.columns, y0 = layout.rows, x1 = 0, y1 = 0, area = 0;
        for (GridCell g : cells) {
            x0 = Math.min(x0, g.x);
            y0 = Math.min(y0, g.y);
            x1 = Math.max(x1, g.x + g.spanX);
            y1 = Math.max(y1, g.y + g.spanY);
            area += g.spanX * g.spanY;
            // keep ends as the first frame that has content, or the last frame when all are empty.
            if (contentOf(keep.id).isEmpty()) keep = g;
        }
        // As frames never overlap, their areas add up to the box around them only when they fill it.
        if (area != (x1 - x0) * (y1 - y0)) {
            host.toast("选中的框拼不成一个长方形");
        } else {
            change(cells, new GridCell(keep.id, x0, y0, x1 - x0, y1 - y0));
        }
    }

    /**
     * Every change builds a new canvas, so the undo snapshot keeps the old one; removed frames drop
     * their content unless the added frame keeps their id.
     */
    private void change(List<GridCell> removed, GridCell added) {
        // The snapshot is taken before layout is replaced, so undo gets the old canvas and
        // contents.
        pushUndo();
        CanvasSpec next = new CanvasSpec(layout.columns, layout.rows);
        for (GridCell g : layout.cells) {
            if (!removed.contains(g)) next.cells.add(g);
            else if (added == null || added.id != g.id) assignments.remove(g.id);
        }
        if (added != null) next.cells.add(added);
        layout = next;
        selection.clear();
        selectedIndex = -1;
        dirty = true;
        refresh();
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
            // Frames whose id has no slot are skipped, and slots without a frame keep what they
            // hold.
            if (contentOf(cell.id).isEmpty() && cell.id < st.slots.length) st.slots[cell.id] = new ItemInfo();
        }
        if (portrait) {
            st.portraitCanvas = layout;
            // A portrait layout of its own no longer follows the landscape one, or loading would replace it.
            st.portraitFollow = false;
        } else {
            st.canvas = layout;
        }
        // The canvas is stored before it is activated, so the commit saves both.
        st.activateCanvas(layout, portrait);
        LauncherSync.commit(store, store.appContext);
        close();
    }

    private void close() {
        // The dialogs close before the editor leaves the view tree.
        host.home.dialogs.close();
        ((ViewGroup) getParent()).removeView(this);
    }

    // Draws the frames at their place on the canvas, each with its slot number and content.
    private final class Board extends View {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        int downX, downY;

        Board(Context ctx) {
            super(ctx);
            ink.setTextAlign(Paint.Align.CENTER);
            ink.setTextSize(UiFactory.dp(ctx, 14.0F));
        }

        @Override
        protected void onDraw(Canvas c) {
            // On a board 1000 px wide with 4 columns, each square is 250 px; a frame at x 1 with
            // span 2 runs from 250 + gap to 750 − gap.
            float w = getWidth() / (float) layout.columns, h = getHeight() / (float) layout.rows;
            float gap = UiFactory.dp(getContext(), 3.0F);
            for (GridCell g : layout.cells) {
                RectF r = new RectF(g.x * w + gap, g.y * h + gap, (g.x + g.spanX) * w - gap, (g.y + g.spanY) * h - gap);
                // Selected frames are drawn in the accent colour.
                fill.setColor(selection.contains(g.id) ? UiFactory.accentColor : UiFactory.cardColor);
                c.drawRoundRect(r, gap * 3, gap * 3, fill);
                String content = contentOf(g.id);
                ink.setColor(content.isEmpty() ? UiFactory.mutedColor : UiFactory.textPrimary);
                // Shown one-based, so slot 0 reads 1 号格.
                c.drawText((g.id + 1) + " 号格 · " + (content.isEmpty() ? "空框" : content), r.centerX(), r.centerY(), ink);
            }
        }

        // Touches are read in canvas squares.
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // With a width of 1000 and 4 columns, x = 999 gives square 3. The clamp maps touches
            // outside the board to the edge squares.
            int x = Math.max(0, Math.min(layout.columns - 1, (int) (e.getX() * layout.columns / getWidth())));
            int y = Math.max(0, Math.min(layout.rows - 1, (int) (e.getY() * layout.rows / getHeight())));
            // Moves are ignored, so a frame appears only on release. Returning true keeps events
            // coming after the down.
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = x;
                downY = y;
            } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                release(downX, downY, x, y);
            }
            return true;
        }
    }
}
