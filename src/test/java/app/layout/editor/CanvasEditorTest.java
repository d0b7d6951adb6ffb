/*
 * Drives the grid editor through the real home activity under Robolectric. Each test opens it with
 * a long press on the workspace, finds buttons by the start of their text, clicks them and idles
 * the main looper so dialogs and posted work settle before asserting. Assertions read the editor's
 * layout, assignments, selection and undo stack directly. Finishing is checked against both the
 * live launcher state and a freshly loaded StateStore, so what was saved matches what is shown.
 * Drags are synthesized as raw touch events on the board view, addressed in canvas squares.
 */
package app.layout.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.wayecai.launcher.HomeActivity;
import app.launcher2.ItemInfo;
import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import grid.GridCell;

// The canvas editor as the user reaches it: a long press on the home screen, then its buttons.
@RunWith(RobolectricTestRunner.class)
public class CanvasEditorTest {
    /**
     * The activity built by the latest open(); dialog() and the finish checks read it, so open()
     * must run first in each test.
     */
    HomeActivity home;

    /**
     * Builds and fully sets up a fresh activity, then long-presses the workspace. It takes the
     * last child of the content frame as the editor, which relies on the editor being added on
     * top; the cast fails otherwise.
     */
    GridEditor open() {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.workspace.performLongClick();
        ViewGroup content = home.findViewById(android.R.id.content);
        return (GridEditor) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Depth-first, in child order, returning the first TextView whose text starts with prefix, so
     * a button need only be named by the start of its label; null when nothing matches.
     */
    static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Fails with the prefix as message when no view matches. It idles the main looper after the
     * click so work the click posts, such as opening or dismissing a dialog, has run before the
     * caller asserts.
     */
    void click(View root, String prefix) {
        TextView t = find(root, prefix);
        assertNotNull(prefix, t);
        t.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Asserts a dialog is open, so it must follow a click that opens one; the decor view lets
     * find() search the dialog's whole window.
     */
    View dialog() {
        assertNotNull(home.dialogs.current);
        return home.dialogs.current.getWindow().getDecorView();
    }

    /**
     * Frame ids in cellList order, compared with the slot indices of the launcher state.
     */
    static ArrayList<Integer> ids(GridEditor e) {
        return e.layout.cellList();
    }

    @Test
    public void presetAppliedThenUndone() {
        GridEditor e = open();
        // Kept by reference: undo must restore this very object, as assertSame checks, not an
        // equal copy.
        Object before = e.layout;
        // Copied because the preset clears the editor's own map.
        HashMap<Integer, String> assigned = new HashMap<>(e.assignments);
        // Without starting assignments the later equality after undo would prove nothing.
        assertFalse(assigned.isEmpty());
        click(e, "均分画布");
        click(dialog(), "1 列 × 2 行");
        assertNull("the preset closes the panel", home.dialogs.current);
        assertEquals(2, e.layout.cells.size());
        assertTrue(e.assignments.isEmpty());
        assertTrue(e.selection.isEmpty());
        // Applying the preset pushes exactly one undo entry, so one undo returns to the opened
        // state and a second finds the stack empty.
        assertEquals(1, e.undoStack.size());
        click(e, "撤销");
        assertSame(before, e.layout);
        assertEquals(assigned, e.assignments);
        click(e, "撤销");
        assertEquals("没有可以撤销的了", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void presetTooSmallExplainsAndLeavesNoUndo() {
        GridEditor e = open();
        DisplayMetrics dm = home.getResources().getDisplayMetrics();
        click(e, "均分画布");
        click(dialog(), "1 列 × 3 行");
        // Expected text is built from the display metrics: one column of three rows gives each
        // window the full width and heightPixels / 3 with integer division, which the editor
        // rejects as too small.
        assertEquals("这块屏上 " + dm.widthPixels + " × " + dm.heightPixels + " 的每个窗口只有 " + dm.widthPixels
                + " × " + dm.heightPixels / 3 + " 像素，放不下应用", ShadowToast.getTextOfLatestToast());
        // A refused preset changes neither the undo stack nor the layout.
        assertTrue(e.undoStack.isEmpty());
        assertTrue(e.layout.cells.isEmpty());
        // A bottom widget bar takes two of the 24 rows, so 1 × 2 no longer fits either.
        click(dialog(), "底部");
        // The panel stays open after choosing the bar, since the next click still goes through
        // dialog().
        assertEquals(1, e.widgetBarMode);
        click(dialog(), "1 列 × 2 行");
        // Worked: with height 1920 the bar takes 1920 * 2 / 24 = 160, leaving 1760, so each of two
        // rows gets 880 pixels; integer division matches the editor's message.
        int h = (dm.heightPixels - dm.heightPixels * 2 / 24) / 2;
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" × " + h + " 像素，放不下应用"));
        assertTrue(e.undoStack.isEmpty());
    }

    @Test
    public void layFromCurrentLayoutThenCancel() {
        GridEditor e = open();
        LauncherState st = home.stateStore.state();
        // Read before editing so cancel can be shown to leave the chosen layout unchanged.
        String layoutId = st.portraitLayoutId;
        click(e, "按现在的布局摆框");
        // One frame per slot index of the portrait slot group, in the same order, so each frame
        // keeps the slot it came from.
        assertEquals(st.slotGroup(true).slotIndices(), ids(e));
        for (GridCell c : e.layout.cells) assertTrue(c.spanX >= 1 && c.spanY >= 1);
        assertTrue(e.selection.isEmpty());
        assertEquals("已经按现在的布局摆好框，改一改就是自己的", ShadowToast.getTextOfLatestToast());
        click(e, "取消");
        // Cancel detaches the editor and writes no canvas to the state.
        assertNull(e.getParent());
        assertEquals(layoutId, st.portraitLayoutId);
        assertNull(st.portraitCanvas);
    }

    @Test
    public void clearAfterConfirming() {
        GridEditor e = open();
        click(e, "按现在的布局摆框");
        click(e, "清空");
        // Clearing a non-empty canvas waits for this confirmation.
        click(dialog(), "清空，从一片空白开始");
        assertTrue(e.layout.cells.isEmpty());
        assertTrue(e.assignments.isEmpty());
        // Two entries: one from laying frames, one from clearing.
        assertEquals(2, e.undoStack.size());
        // On an empty canvas clear asks nothing, and finish refuses.
        click(e, "清空");
        assertNull(home.dialogs.current);
        click(e, "完成");
        assertEquals("还一个框都没画。画几个，或者点「取消」退出", ShadowToast.getTextOfLatestToast());
        // After the refused finish the editor is still the content frame's second child, i.e.
        // still open.
        assertSame(e, ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(1));
    }

    // Finish has closed the editor and its dialog, and the desktop (as shown) is the canvas, also once loaded again.
    void assertFinished(GridEditor e) {
        assertNull(e.getParent());
        assertNull(home.dialogs.current);
        LauncherState st = home.stateStore.state();
        // The state holds the editor's layout object itself as its portrait canvas.
        assertSame(e.layout, st.portraitCanvas);
        assertEquals(ids(e), st.slotGroup(true).slotIndices());
        // One grid child view per frame.
        assertEquals(ids(e).size(), home.workspace.grid.getChildCount());
        // A new StateStore reads the saved state afresh, so these checks cover what was persisted,
        // not just memory.
        LauncherState saved = new StateStore(home, null).state();
        assertTrue(saved.isCustom(true));
        assertEquals(ids(e), saved.slotGroup(true).slotIndices());
        assertEquals(ids(e), saved.portraitCanvas.cellList());
    }

    @Test
    public void finishDeletingEmptyFrames() {
        GridEditor e = open();
        // Slot 3 is emptied first, so laying frames from the layout leaves one empty frame.
        home.stateStore.state().slots[3] = new ItemInfo();
        // The editor's map was filled on opening, so the slot's entry is dropped there too to
        // match the emptied slot.
        e.assignments.remove(3);
        click(e, "按现在的布局摆框");
        click(e, "完成");
        click(dialog(), "删掉空框（推荐）");
        assertFinished(e);
        // Only the empty frame 3 goes, leaving three of the four.
        assertEquals(3, ids(e).size());
        assertFalse(ids(e).contains(3));
    }

    // A finger from square (x0, y0) to (x1, y1) of the 12 × 24 canvas.
    static void drag(GridEditor e, int x0, int y0, int x1, int y1) {
        // Idled first so the board has been laid out and has a nonzero size.
        ShadowLooper.idleMainLooper();
        // The board is the second child of the editor's first child; a change in that structure
        // breaks every drag.
        View board = ((ViewGroup) e.getChildAt(0)).getChildAt(1);
        // Square size in pixels as floats, so no width is lost to integer division.
        float w = board.getWidth() / 12f, h = board.getHeight() / 24f;
        // Touches land at the centre of a square, e.g. square 5 with w = 90 is x = 495, so
        // rounding cannot move them into a neighbour.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (x0 + .5f) * w, (y0 + .5f) * h, 0));
        // Only DOWN and UP are sent; a drag within one square acts as a tap, which the tests use
        // to select frames.
        board.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, (x1 + .5f) * w, (y1 + .5f) * h, 0));
    }

    static String cells(GridEditor e) throws Exception {
        // Each inner array reads as id, x, y, width, height: squares 0 to 5 across give x 0 and
        // width 6.
        return e.layout.toJson().get("cells").toString();
    }

    @Test
    public void drawMergeDeleteResizeUndoFinish() throws Exception {
        GridEditor e = open();
        drag(e, 0, 0, 5, 11);
        // Dragged right to left, yet stored as x 6 width 6: the editor orders the two corners.
        drag(e, 11, 0, 6, 11);
        assertEquals("[[0,0,0,6,12],[1,6,0,6,12]]", cells(e));
        drag(e, 1, 1, 1, 1);
        drag(e, 7, 7, 7, 7);
        // Taps inside both frames select them; merging yields one 12 × 12 frame keeping id 0.
        click(e, "合并");
        assertEquals("[[0,0,0,12,12]]", cells(e));
        drag(e, 0, 12, 11, 23);
        drag(e, 5, 20, 5, 20);
        // The tap at (5, 20) selects the new lower frame, and deleting leaves only the merged one.
        click(e, "删除");
        assertEquals("[[0,0,0,12,12]]", cells(e));
        // The one selected frame's bottom-right square, dragged down.
        drag(e, 1, 1, 1, 1);
        // Dragging the corner square from row 11 to row 17 grows the height from 12 to 18 and
        // keeps the width.
        drag(e, 11, 11, 11, 17);
        assertEquals("[[0,0,0,12,18]]", cells(e));
        // Undo reverts just the resize, back to height 12.
        click(e, "撤销");
        assertEquals("[[0,0,0,12,12]]", cells(e));
        click(e, "完成");
        assertFinished(e);
        // The reloaded canvas serializes to the same cells.
        assertEquals(cells(e), new StateStore(home, null).state().portraitCanvas.toJson().get("cells").toString());
    }

    @Test
    public void finishKeepingEmptyFrames() {
        GridEditor e = open();
        click(e, "均分画布");
        // Two frames with nothing assigned, since a preset clears assignments.
        click(dialog(), "1 列 × 2 行");
        click(e, "完成");
        // Deleting every frame is refused as finishing an empty canvas is.
        click(dialog(), "删掉空框（推荐）");
        assertEquals("还一个框都没画。画几个，或者点「取消」退出", ShadowToast.getTextOfLatestToast());
        // The choice is still offered after the refusal, so the dialog stayed open.
        click(dialog(), "留着，显示成空框");
        assertFinished(e);
        assertEquals(2, ids(e).size());
        // The preset's frames hold nothing, so their slots are emptied.
        for (int id : ids(e)) assertTrue(home.stateStore.state().slots[id].isEmpty());
    }
}
