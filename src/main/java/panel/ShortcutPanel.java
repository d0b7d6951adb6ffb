package panel;

import android.content.Context;
import android.widget.LinearLayout;

import app.layout.editor.ActionClickListener;
import cn.wayecai.launcher.HomeActions;
import ui.UiFactory;

/**
 * A row of shortcut buttons; each passes its key to the home screen's action handler.
 */
public final class ShortcutPanel extends LinearLayout {
    public final HomeActions items;

    public ShortcutPanel(Context context, HomeActions items) {
        super(context);
        this.items = items;
        // The keys HomeActions runs.
        String[] keys = {"@settings", "设置", "@syshome", "系统桌面"};
        for (int i = 0; i < keys.length; i += 2) {
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.rightMargin = UiFactory.dp(context, 8.0F);
            // Each chip carries its own key to the listener.
            addView(UiFactory.chip(context, keys[i + 1], false, new ActionClickListener(3, this, keys[i])), lp);
        }
    }
}
