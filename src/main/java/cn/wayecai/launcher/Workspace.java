package cn.wayecai.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import app.dock.DockBar;
import app.dock.DockLayout;
import app.launcher.HomeMenu;
import app.launcher.HomePanel;
import app.launcher.TaskRunnable;
import app.launcher2.ItemInfo;
import app.launcher2.LauncherState;
import app.layout.editor.ActionClickListener;
import app.layout.editor.GridEditor;
import app.layout.editor.ItemHolder;
import app.layout.editor.LayoutEditorView;
import app.media.AppRepository;
import app.media.AppsListener;
import app.media.CloneUtil;
import floatmap.FloatHintView;
import floatmap.FloatMapCell;
import floatmap.FloatMapManager;
import grid.LayoutGrid;
import membership.EditorPage;
import panel.ActionUtils;
import ui.UiFactory;

import java.util.ArrayList;
import java.util.Collections;

// The home screen's desktop: the slots of the current layout, the dock bar on its edge and the
// drawer over them. As a Runnable it is one of the store's views, redrawn after each saved change.
public final class Workspace extends DockLayout implements Runnable, AppsListener {
    // Places each slot's view on its window of the layout; the weights share out the space.
    public static final class SlotGrid extends ViewGroup {
        public LayoutGrid grid;

        public SlotGrid(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Takes the whole offered size whatever the spec mode, and sets it first because
            // cell() reads the measured size.
            setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec));
            for (int i = 0; i < getChildCount(); i++) {
                Rect r = cell(i);
                // Each child is told its exact cell size so it fills the cell.
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(r.width(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(r.height(), MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                Rect c = cell(i);
                getChildAt(i).layout(c.left, c.top, c.right, c.bottom);
            }
        }

        // Child i shows grid.cells[i] = {slot, col, row, colSpan, rowSpan}, with a gap around it.
        private Rect cell(int i) {
            int[] c = grid.cells[i];
            int w = getMeasuredWidth(), h = getMeasuredHeight();
            Rect r = new Rect(edge(grid.colWeights, c[1], w), edge(grid.rowWeights, c[2], h),
                    edge(grid.colWeights, c[1] + c[3], w), edge(grid.rowWeights, c[2] + c[4], h));
            // Each cell shrinks 4 dp on every side: 8 dp between neighbours, 4 dp at the edges.
            int gap = UiFactory.dp(getContext(), 4.0F);
            r.inset(gap, gap);
            return r;
        }

        /**
         * Where the line before column or row upTo falls, as a share of size. Weights {1, 2, 1}
         * and size 400: upTo 1 gives 100, upTo 3 gives 400. All-zero weights make every edge 0.
         */
        private static int edge(float[] weights, int upTo, int size) {
            float sum = 0, part = 0;
            for (int k = 0; k < weights.length; k++) {
                sum += weights[k];
                if (k < upTo) part += weights[k];
            }
            return Math.round(size * part / sum);
        }
    }

    public final HomeActivity home;
    public final HomeMenu menu;
    public final SlotGrid grid;
    public final LayoutEditorView editor;
    /** The drawer: its panel above the app list with the folders. */
    public final LinearLayout drawerView;

    public Workspace(HomeActivity home) {
        super(home);
        this.home = home;
        menu = new HomeMenu(home);
        setBackgroundColor(UiFactory.backgroundColor);
        grid = new SlotGrid(home);
        // The grid is the first child, so everything added later draws above it.
        addView(grid);
        drawerView = new LinearLayout(home);
        drawerView.setOrientation(LinearLayout.VERTICAL);
        drawerView.setBackgroundColor(UiFactory.surfaceColor);
        int pad = UiFactory.dp(home, 16.0F);
        drawerView.setPadding(pad, pad, pad, pad);
        drawerView.addView(UiFactory.button(home, "收起", false, v -> home.drawer.close()),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        drawerView.addView(new HomePanel(home));
        editor = new LayoutEditorView(home, home.stateStore);
        drawerView.addView(editor, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        // Hidden to match the panel's closed start.
        drawerView.setVisibility(GONE);
        // Added last so the drawer covers the grid and the bars, which go in below it.
        addView(drawerView);
        // The panel toggles this view as it opens and closes.
        home.drawer.view = drawerView;
    }

    public final LauncherState currentState() {
        return home.stateStore.state();
    }

    @Override
    public final void onAppsChanged() {
        // A reloaded app list redraws the desktop: its labels and icons may have changed.
        post(this);
    }

    @Override
    public final void run() {
        show();
    }

    // Rebuilt from the state each time, so it always shows what is saved.
    public final void show() {
        LauncherState st = currentState();
        boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Labels and keys follow the base and interface font levels.
        UiFactory.textScale = st.fontBase * st.fontUi / 10000F;
        setBackground(wallpaper(st));
        grid.grid = st.slotGroup(portrait);
        // Collected before the old views go, so they can be compared with the new cells
        // afterwards.
        ArrayList<FloatMapCell> dropped = mapCells();
        grid.removeAllViews();
        // Children are added in cells order, which cell(i) relies on.
        for (int[] c : grid.grid.cells) grid.addView(slotView(st.slots[c[0]]));
        releaseDropped(dropped);
        // Old bars go each time, or every redraw would add another.
        for (DockBar bar : bars) removeView(bar);
        bars.clear();
        String pos = portrait ? st.portraitDockPosition : st.dockPosition;
        LayoutParams gridLp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        if (!"none".equals(pos)) {
            int size = UiFactory.dp(home, st.dockSize);
            boolean vertical = !"bottom".equals(pos);
            DockBar bar = new DockBar(home, vertical, !"left".equals(pos));
            bar.setBackgroundColor(UiFactory.surfaceColor);
            for (String pkg : st.dockSlots()) {
                // An empty dock entry becomes a blank spacer, keeping the other keys in place.
                // Icons are dockIcon percent of the bar: dockSize 80 and dockIcon 60 give 48 dp.
                bar.addView(pkg.isEmpty() ? new View(home) : appView(pkg, st.dockNames, st.dockIcon * st.dockSize / 100),
                        new LinearLayout.LayoutParams(vertical ? ViewGroup.LayoutParams.MATCH_PARENT : 0, vertical ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
            }
            TextView apps = UiFactory.text(home, "应用", 15.0F, UiFactory.textPrimary);
            apps.setGravity(Gravity.CENTER);
            apps.setPadding(0, pad(), 0, pad());
            apps.setOnClickListener(v -> {
                // The search box's text is applied again so the list matches it on opening.
                editor.filter(editor.searchField.getText().toString());
                home.drawer.open();
            });
            bar.addView(apps);
            // The dock's voice key listens for one sentence (WakeLog's "dock" source).
            TextView voice = UiFactory.text(home, "语音", 15.0F, UiFactory.textPrimary);
            voice.setGravity(Gravity.CENTER);
            voice.setPadding(0, pad(), 0, pad());
            voice.setOnClickListener(v -> YecaiApp.instance.voiceAssistant.listen("dock"));
            bar.addView(voice);
            int gravity = "left".equals(pos) ? Gravity.LEFT : "right".equals(pos) ? Gravity.RIGHT : Gravity.BOTTOM;
            // Inserted just below the drawer, so the open drawer covers the bar.
            addView(bar, indexOfChild(drawerView), new LayoutParams(vertical ? size : ViewGroup.LayoutParams.MATCH_PARENT, vertical ? ViewGroup.LayoutParams.MATCH_PARENT : size, gravity));
            bars.add(bar);
            // The slots step aside by the bar's size on its side.
            if (gravity == Gravity.LEFT) gridLp.leftMargin = size;
            else if (gravity == Gravity.RIGHT) gridLp.rightMargin = size;
            else gridLp.bottomMargin = size;
        }
        // After the dock, so the quick bar can take the margins the dock set.
        addQuickBar(st, portrait, gridLp);
        grid.setLayoutParams(gridLp);
    }

    // The floating-map cells on the desktop, by their cards.
    private ArrayList<FloatMapCell> mapCells() {
        ArrayList<FloatMapCell> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof FloatHintView) cells.add(((FloatHintView) grid.getChildAt(i)).item);
        }
        return cells;
    }

    // A rebuild releases the map cells it drops; the map's package, once no slot holds it, is hidden
    // and its app killed.
    private void releaseDropped(ArrayList<FloatMapCell> dropped) {
        ArrayList<FloatMapCell> now = mapCells();
        for (FloatMapCell cell : dropped) {
            // Every dropped cell is released, whether or not its map stays.
            cell.release();
            // Only the current map that no new cell shows is hidden, so a map kept across the
            // rebuild stays up.
            if (cell.key.equals(cell.manager.currentPackage) && now.stream().noneMatch(c -> c.key.equals(cell.key))) {
                cell.hide();
            }
        }
    }

    // An app, a tool, a group, or for a map app the floating-map card.
    public final View slotView(ItemInfo item) {
        AppRepository repo = YecaiApp.instance.repository;
        // Allowed map apps get the floating-map card instead of a plain card.
        if (item != null && item.isApp() && FloatMapManager.isAllowedPackage(item.packageName)) {
            return new FloatMapCell(home, repo, item.packageName).createView(home);
        }
        LinearLayout card = new LinearLayout(home);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER);
        card.setBackground(UiFactory.roundedBackground(home, UiFactory.cardColor, 16.0F));
        LinearLayout.LayoutParams wrap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (item == null || item.isEmpty()) {
            card.addView(UiFactory.text(home, "空", 15.0F, UiFactory.mutedColor), wrap);
            // The card is the grid's child i, which shows cells[i].
            card.setOnClickListener(v -> GridEditor.fillSlot(home, grid.grid.cells[grid.indexOfChild(card)][0]));
            // Its long press is the desktop's: it opens the canvas editor.
            card.setOnLongClickListener(v -> performLongClick());
        } else if (item.isApp()) {
            View app = appView(item.packageName, true, 56);
            // A tap goes through the tap gate, so a double tap starts the app once.
            ItemHolder holder = new ItemHolder(home, item);
            // The gate learns whether the base package has a launch intent.
            home.tapGate.offer(item.key, holder, ActionUtils.launchIntent(home, CloneUtil.basePackage(item.packageName)) != null);
            app.setOnClickListener(new ActionClickListener(1, holder, home.tapGate));
            card.addView(app, wrap);
        } else if (item.isTool()) {
            card.addView(toolView(item.toolName, item.size, true), wrap);
        } else {
            card.addView(UiFactory.text(home, "组合：" + String.join("、", item.toolNames), 16.0F, UiFactory.textPrimary), wrap);
            for (String tool : item.toolNames) {
                // A tool without its own size gets 0, which follows the widget level; unnamed
                // tiles that build to null are left out.
                View tile = toolView(tool, item.groupSizes.getOrDefault(tool, 0), false);
                if (tile != null) card.addView(tile, wrap);
            }
            // Only a group with apps opens the popup on tap.
            if (!item.members().isEmpty()) {
                card.addView(UiFactory.text(home, item.members().size() + " 个应用", 14.0F, UiFactory.textSecondary), wrap);
                card.setOnClickListener(v -> openGroup(v, item));
            }
        }
        return card;
    }

    // The wallpaper of the hour (at night the night one, unless it follows the day's), dimmed as saved.
    private Drawable wallpaper(LauncherState st) {
        boolean night = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        String wall = night && !"follow".equals(st.wallpaperNight) ? st.wallpaperNight : st.wallpaperDay;
        // The night dim is picked from WALLPAPER_NIGHT_DIMS by index; the day dim is the percent
        // itself.
        int dim = night ? LauncherState.WALLPAPER_NIGHT_DIMS[st.wallpaperNightDim] : st.wallpaperDim;
        // "lib:" is followed by a file path and "builtin:i" picks colour i; anything else, or an
        // unreadable file, gives the background colour.
        Drawable pic = wall.startsWith("lib:") ? Drawable.createFromPath(wall.substring(4)) : null;
        for (int i = 0; i < EditorPage.COLORS.length; i++) if (wall.equals("builtin:" + i)) pic = new ColorDrawable(EditorPage.COLORS[i]);
        // Percent becomes alpha over black: dim 40 gives 102, so 0x66000000.
        return new LayerDrawable(new Drawable[]{pic != null ? pic : new ColorDrawable(UiFactory.backgroundColor),
                new ColorDrawable(dim * 255 / 100 << 24)});
    }

    // The current layout's quick bar along the desktop's foot, once it holds an app; the slots make room.
    private void addQuickBar(LauncherState st, boolean portrait, LayoutParams gridLp) {
        ArrayList<String> quick = new ArrayList<>(st.quickBarCells(portrait));
        // removeAll drops every empty cell, not just the first.
        quick.removeAll(Collections.singleton(""));
        if (quick.isEmpty()) return;
        int icon = LauncherState.QUICK_ICON_SIZES[st.quickIconMode], h = UiFactory.dp(home, icon + 16);
        DockBar bar = new DockBar(home, false, true);
        for (String pkg : quick) bar.addView(appView(pkg, false, icon), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F));
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h, Gravity.BOTTOM);
        // Same side margins as the grid, so it sits between vertical docks and above a bottom one.
        lp.setMargins(gridLp.leftMargin, 0, gridLp.rightMargin, gridLp.bottomMargin);
        addView(bar, indexOfChild(drawerView), lp);
        bars.add(bar);
        // The slots end above the quick bar.
        gridLp.bottomMargin += h;
    }

    // A tool's tile (named: its name if it has none) follows the widget level (lyrics: the lyric
    // level) and its own size in percent, 0 = follow.
    private View toolView(String tool, int size, boolean named) {
        LauncherState st = currentState();
        float ui = UiFactory.textScale;
        // The percent levels multiply: base 100, widget 100 and size 0 (taken as 100) give 1.0,
        // and size 150 gives 1.5.
        UiFactory.textScale = st.fontBase * ("lyrics".equals(tool) ? st.fontLyric : st.fontWidget) * (size > 0 ? size : 100) / 1e6F;
        View tile = ActionUtils.toolView(home, tool);
        if (tile == null && named) tile = UiFactory.text(home, tool, 16.0F, UiFactory.textPrimary);
        // Restored so views built after this keep the desktop's scale.
        UiFactory.textScale = ui;
        return tile;
    }

    // Icon and (if named) label; a tap starts the app, a long press opens its menu.
    public final View appView(String pkg, boolean named, int iconDp) {
        LinearLayout box = new LinearLayout(home);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(home);
        icon.setImageDrawable(YecaiApp.instance.repository.getIcon(pkg));
        int size = UiFactory.dp(home, iconDp);
        box.addView(icon, new LinearLayout.LayoutParams(size, size));
        String label = YecaiApp.instance.repository.getLabel(pkg).toString();
        box.setContentDescription(label);
        if (named) box.addView(UiFactory.text(home, label, 14.0F, UiFactory.textPrimary), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.setOnClickListener(v -> {
            // Any open group popup closes first, so it does not stay over the started app.
            home.popupMenu.close();
            launch(home, pkg);
        });
        box.setOnLongClickListener(v -> {
            new TaskRunnable(menu, pkg, null, 3).run();
            return true;
        });
        return box;
    }

    // A group's apps open in the home screen's one popup.
    public final void openGroup(View anchor, ItemInfo item) {
        LinearLayout row = new LinearLayout(home);
        row.setPadding(pad(), pad(), pad(), pad());
        for (String pkg : item.members()) row.addView(appView(pkg, true, 48), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The popup it replaces closes first, because the home screen keeps only one.
        home.popupMenu.close();
        // Focusable, so a touch outside dismisses it.
        PopupWindow window = new PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(UiFactory.roundedBackground(home, UiFactory.cardColor, 16.0F));
        home.popupMenu.window = window;
        // The map cards re-check as the popup comes and goes: the floating map stays away under it.
        FloatMapManager map = FloatMapManager.getInstance(home);
        window.setOnDismissListener(map::notifyListeners);
        window.showAsDropDown(anchor);
        // Told after showing, so the cards see isShowing() true.
        map.notifyListeners();
    }

    // Starts an app by its key; a clone starts in its own profile.
    public static void launch(Context context, String pkg) {
        // A clone's key is turned into its base package to find the launch intent.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(CloneUtil.basePackage(pkg));
        if (intent == null) {
            Toast.makeText(context, "打不开这个应用", Toast.LENGTH_SHORT).show();
        } else if (CloneUtil.isClone(pkg)) {
            context.getSystemService(LauncherApps.class).startMainActivity(intent.getComponent(),
                    CloneUtil.userHandleOf(pkg), null, null);
        } else {
            CloneUtil.startIntent(context, intent);
        }
    }

    private int pad() {
        return UiFactory.dp(home, 12.0F);
    }
}
