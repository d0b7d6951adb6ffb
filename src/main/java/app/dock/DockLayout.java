package app.dock;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

// Holds the home content with bars docked on its edges; the floating map keeps clear of the bars.
public class DockLayout extends FrameLayout {
    /**
     * Adding a bar as a child does not put it in this list.
     */
    public final List<DockBar> bars = new ArrayList<>();

    public DockLayout(Context context) {
        super(context);
    }
}
