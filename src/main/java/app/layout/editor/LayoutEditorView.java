/*
 * Builds the drawer editor: an optional sort banner, a search field and a scrolling list that
 * filter rebuilds from the state store's folders and the repository's app snapshot. Each edit of
 * the search text refilters the list. Folder rows carry a rename button that opens the shared menu
 * popup. App rows launch the app on tap and open the detail panel on long press. The menu popup is
 * reused for every rename, so its content is swapped while it is closed. The detail panel keeps
 * one text view whose text is replaced each time.
 */
package app.layout.editor;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.launcher.ClickDispatcher;
import app.launcher.TaskRunnable;
import app.launcher2.LauncherFolder;
import app.launcher2.StateStore;
import app.media.AppEntry;
import cn.wayecai.launcher.Workspace;
import cn.wayecai.launcher.YecaiApp;
import ui.UiFactory;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The drawer editor: lists apps and folders, searches them and renames folders.
 */
public final class LayoutEditorView extends FrameLayout {
    public final StateStore stateStore;
    /**
     * Its text is the query; every change reaches filter through the watcher set up in the
     * constructor.
     */
    public final EditText searchField;
    /** The rename menu and the app detail panel. */
    public final PopupWindow menu;
    public final PopupWindow detailPanel;
    /** The app shown in the detail panel; null when none. */
    public AppEntry selectedApp;
    public final LinearLayout list;
    /**
     * The detail panel's only content view; showDetail rewrites its text instead of building a new
     * view.
     */
    public final TextView detailText;

    public LayoutEditorView(Context context, StateStore stateStore) {
        super(context);
        this.stateStore = stateStore;
        this.searchField = new EditText(context);
        this.menu = new PopupWindow(context);
        this.detailPanel = new PopupWindow(context);
        // Focusable, so the rename field takes typing; both wrap their content.
        menu.setFocusable(true);
        menu.setWidth(UiFactory.dp(context, 360.0F));
        menu.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        detailPanel.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        detailPanel.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        // The text starts empty and is filled on the first long press.
        detailText = UiFactory.text(context, "", 15.0F, UiFactory.textPrimary);
        int pad = UiFactory.dp(context, 16.0F);
        detailText.setPadding(pad, pad, pad, pad);
        detailPanel.setContentView(detailText);
        detailPanel.setBackgroundDrawable(UiFactory.roundedBackground(context, UiFactory.cardColor, 16.0F));
        detailPanel.setOutsideTouchable(true);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        searchField.setHint("搜应用或文件夹");
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each keystroke rebuilds the whole list, so typing "ma" runs filter twice, once
                // with "m" and once with "ma".
                filter(s.toString());
            }
        });
        // The apps come sorted by name on their own; the banner says so until closed for good.
        if (!context.getSharedPreferences("shell", Context.MODE_PRIVATE).getBoolean("autoSortBannerOff", false)) {
            LinearLayout banner = new LinearLayout(context);
            banner.setGravity(Gravity.CENTER_VERTICAL);
            banner.addView(UiFactory.text(context, "应用按名字自动排好了", 14.0F, UiFactory.textSecondary),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            banner.addView(UiFactory.button(context, "不再提示", false, new ClickDispatcher(24, context, banner)));
            column.addView(banner);
        }
        column.addView(searchField);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // Height 0 with weight 1 makes the scroll view take whatever height is left below the
        // banner and the search field.
        column.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F));
        addView(column);
        // This must come after list is assigned, because filter clears and fills list; with an
        // empty query every folder and app matches.
        filter("");
    }

    /** closeMenu false keeps the menu open, so the user can correct the input. */
    public void showMessage(String text, boolean closeMenu) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
        if (closeMenu) menu.dismiss();
    }

    // The folders, then the apps, whose names contain query; a tap starts an app, a long press
    // shows its detail.
    public void filter(String query) {
        Context ctx = getContext();
        // Trimming and lowering the case with Locale.ROOT make matching case-blind regardless of
        // the device locale: " Map" becomes "map" and matches "Maps". An empty query matches
        // everything, since contains("") is true.
        String q = query.trim().toLowerCase(Locale.ROOT);
        // Clearing first keeps repeated calls from stacking duplicate rows.
        list.removeAllViews();
        for (LauncherFolder f : stateStore.state().folders) {
            if (!f.name.toLowerCase(Locale.ROOT).contains(q)) continue;
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // The label shows the folder's name and the number of apps it holds.
            row.addView(UiFactory.text(ctx, "文件夹：" + f.name + "（" + f.apps.size() + "）", 16.0F, UiFactory.textPrimary),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            row.addView(UiFactory.button(ctx, "改名", false, v -> rename(f)));
            list.addView(row);
        }
        for (AppEntry app : (ArrayList<AppEntry>) YecaiApp.instance.repository.getAppsSnapshot()) {
            // displayName carries the suffix that tells same-named apps apart, so a query can
            // match that suffix as well.
            if (!app.displayName.toString().toLowerCase(Locale.ROOT).contains(q)) continue;
            TextView row = UiFactory.text(ctx, app.displayName, 16.0F, UiFactory.textPrimary);
            int pad = UiFactory.dp(ctx, 10.0F);
            row.setPadding(0, pad, 0, pad);
            // packageName may be a clone key; it is handed to Workspace.launch unchanged.
            row.setOnClickListener(v -> Workspace.launch(ctx, app.packageName));
            row.setOnLongClickListener(v -> {
                showDetail(app);
                return true;
            });
            list.addView(row);
        }
    }

    // The rename menu: the folder's name to edit; 好 renames it through TaskRunnable kind 11.
    public void rename(LauncherFolder folder) {
        Context ctx = getContext();
        EditText field = new EditText(ctx);
        // The field starts with the current name, and the 还原 button gets the field and that same
        // name.
        field.setText(folder.name);
        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = UiFactory.dp(ctx, 16.0F);
        box.setPadding(pad, pad, pad, pad);
        box.setBackground(UiFactory.roundedBackground(ctx, UiFactory.cardColor, 16.0F));
        box.addView(UiFactory.text(ctx, "文件夹改名", 17.0F, UiFactory.textPrimary));
        box.addView(field);
        box.addView(UiFactory.button(ctx, "还原", false, new ClickDispatcher(25, field, folder.name)));
        box.addView(UiFactory.button(ctx, "好", true, v -> new TaskRunnable(this, field, folder.id, 11).run()));
        // A PopupWindow ignores setContentView while it is showing, so the menu is closed first;
        // without this, an open menu would keep its old content.
        menu.dismiss();
        menu.setContentView(box);
        menu.showAtLocation(this, Gravity.CENTER, 0, 0);
    }

    // The app's name, package and folder; shown again after a folder it is in is renamed.
    public void showDetail(AppEntry app) {
        selectedApp = app;
        // A null result means the app is in no folder, which picks the second text below.
        LauncherFolder f = stateStore.state().folderOf(app.packageName);
        detailText.setText(app.displayName + "\n" + app.packageName + "\n"
                + (f != null ? "在文件夹「" + f.name + "」里" : "不在文件夹里"));
        // An open panel already shows the new text, so it is only shown when closed, and it stays
        // where it is.
        if (!detailPanel.isShowing()) detailPanel.showAtLocation(this, Gravity.CENTER, 0, 0);
    }
}
