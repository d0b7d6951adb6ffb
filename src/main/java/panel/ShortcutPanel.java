package panel;

import android.content.Context;
import android.widget.FrameLayout;

import cn.wayecai.launcher.HomeActions;

/**
 * A row of shortcut buttons; each passes its key to the home screen's action handler.
 */
public final class ShortcutPanel extends FrameLayout {
    public final HomeActions items;

    public ShortcutPanel(Context context, HomeActions items) {
        super(context);
        this.items = items;
    }
}
