package app.layout.editor;

import android.content.Context;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import app.launcher2.StateStore;
import app.media.AppEntry;

/**
 * The drawer editor: lists apps and folders, searches them and renames folders.
 */
public final class LayoutEditorView extends FrameLayout {
    public final StateStore stateStore;
    public final EditText searchField;
    /** The rename menu and the app detail panel. */
    public final PopupWindow menu;
    public final PopupWindow detailPanel;
    /** The app shown in the detail panel; null when none. */
    public AppEntry selectedApp;

    public LayoutEditorView(Context context, StateStore stateStore) {
        super(context);
        this.stateStore = stateStore;
        this.searchField = new EditText(context);
        this.menu = new PopupWindow(context);
        this.detailPanel = new PopupWindow(context);
    }

    /** closeMenu false keeps the menu open, so the user can correct the input. */
    public void showMessage(String text, boolean closeMenu) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        if (closeMenu) menu.dismiss();
    }

    public void filter(String query) {
        throw new UnsupportedOperationException("unfinished");
    }

    public void showDetail(AppEntry app) {
        throw new UnsupportedOperationException("unfinished");
    }
}
