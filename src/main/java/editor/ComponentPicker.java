package editor;

import android.app.Dialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.launcher.ClickDispatcher;
import ui.UiFactory;

import java.util.List;
import java.util.function.Consumer;

/**
 * Dialog for picking one component; its OK button passes {@link #selected} on.
 */
public final class ComponentPicker extends Dialog {
    /** Null until the user taps an item. */
    public ComponentItem selected;
    private final List<ComponentItem> items;
    private final LinearLayout list;

    public ComponentPicker(Context context, List<ComponentItem> items, Consumer<ComponentItem> onChosen) {
        super(context);
        this.items = items;
        setTitle("选一个组件");
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = UiFactory.dp(context, 16.0F);
        box.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll list take only the space left above the OK
        // button, so the button stays visible with a long list.
        box.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        // The OK handler gets this dialog and onChosen; selected can still be null if OK is tapped
        // before any row.
        box.addView(UiFactory.button(context, "好", true, new ClickDispatcher(26, this, onChosen)));
        setContentView(box);
        fill();
    }

    // A tap marks the row; the list is drawn again so the mark moves.
    private void fill() {
        list.removeAllViews();
        for (ComponentItem item : items) {
            // A row is marked by identity with selected; name and note are joined by a full-width
            // space.
            list.addView(UiFactory.optionRow(getContext(), item.name + "　" + item.note, item == selected, v -> {
                selected = item;
                fill();
            }));
        }
    }
}
