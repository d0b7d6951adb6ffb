package app.dock;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

// A bar docked on one edge of a DockLayout.
public class DockBar extends View {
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
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        frame.set(left, top, right, bottom);
    }
}
