package app.dock;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.LinearLayout;

// A bar docked on one edge of a DockLayout; the home screen's dock lays its apps out in it.
public class DockBar extends LinearLayout {
    /** Bounds relative to the DockLayout, as of the last layout. */
    public final Rect frame = new Rect();
    /** A vertical bar sits on the left or right edge, a horizontal one on the top or bottom. */
    public final boolean vertical;
    /** True for the right or bottom edge. */
    public final boolean trailing;

    public DockBar(Context context, boolean vertical, boolean trailing) {
        super(context);
        this.vertical = vertical;
        this.trailing = trailing;
        setOrientation(vertical ? VERTICAL : HORIZONTAL);
        // Children are centred along the bar in both orientations.
        setGravity(Gravity.CENTER);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Stored after the children are placed. The values are the ones the DockLayout passed, so
        // they stay current only as of the last layout pass.
        frame.set(left, top, right, bottom);
    }
}
