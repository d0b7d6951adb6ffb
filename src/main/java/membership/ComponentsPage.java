/*
 * Lists the hidden home-screen components, the server's component catalogue with buttons to load
 * it and to place an item, and the 全填入 tool, which fills the layout from map and app choices.
 * Every change edits the store's LauncherState and is published with LauncherSync.commit. While
 * the page is resumed, its redraw runnable sits in the store's views list, so those commits redraw
 * it.
 */
package membership;

import android.content.res.Configuration;
import android.widget.LinearLayout;

import app.launcher.AppPredicate;
import app.launcher.ClickDispatcher;
import app.launcher.LauncherSync;
import app.launcher2.ItemInfo;
import app.launcher2.LauncherLayouts;
import app.launcher2.LauncherState;
import app.launcher2.PickFilters;
import app.media.Catalog;
import cn.wayecai.launcher.SettingsActivity;
import editor.ComponentItem;
import editor.ComponentPicker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.function.Function;

// 组件: the home screen components, the hidden ones and the catalogue from the server.
public final class ComponentsPage extends BasePage {
    // Filled by ClickDispatcher 13 through ResultHandler 0.
    public final Catalog catalog = new Catalog();
    // 全填入's filters; the apps picked here (ClickDispatcher 5, PickAction 2) count as maps.
    public final PickFilters picks;
    // Un-hiding commits the store, whose redraw list brings this page up to date while it shows.
    private final Runnable redraw = this::refresh;

    public ComponentsPage(SettingsActivity activity) {
        super(activity);
        AppPredicate maps = new AppPredicate(new LinkedHashSet<>());
        // The same maps predicate fills two PickFilters arguments, so one map added through the
        // picker counts in both places. The other predicate holds only the musicApp that was set
        // when the page was built.
        picks = new PickFilters(this, maps, new AppPredicate(Collections.singleton(store.state().musicApp)), maps);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"components"};
    }

    @Override
    public final void populate(String query) {
        LauncherState st = store.state();
        section("隐藏的组件", st.hiddenItems.isEmpty() ? "没有隐藏的组件" : null);
        for (String id : st.hiddenItems) {
            // Each hidden id gets its own row, whose 显示 button passes that id to ClickDispatcher
            // 12.
            row(nameOf(id), "").addView(builder.button("显示", new ClickDispatcher(12, this, id)), gapParams());
        }
        // The description appears only until the catalogue has loaded.
        section("组件库", catalog.loaded ? null : "组件列表在服务器上，读下来才看得到");
        for (ComponentItem c : catalog.items) {
            hint(c.name + "：" + c.note);
        }
        LinearLayout buttons = builder.row();
        buttons.addView(builder.button(catalog.loaded ? "重新读" : "读组件列表", new ClickDispatcher(13, this, catalog)));
        // 加到桌面 appears only once the catalogue holds at least one item.
        if (!catalog.items.isEmpty()) {
            buttons.addView(builder.button("加到桌面",
                    v -> new ComponentPicker(activity, catalog.items, this::addToDesktop).show()), gapParams());
        }
        content.addView(buttons, builder.topMargin(10));

        section("全填入", "地图放进主格并锁定，其余应用格换成组件，应用挪进快捷栏");
        ArrayList<String> names = new ArrayList<>();
        // String.valueOf shows "null" for a package whose label lookup returns null, instead of
        // failing.
        for (String pkg : picks.fallbackFilter.packages) names.add(String.valueOf(appRepository.getLabel(pkg)));
        hint("当地图用的应用：" + (names.isEmpty() ? "没加（认得的地图会自己找）" : String.join("、", names)));
        LinearLayout fill = builder.row();
        Function<String, CharSequence> labeler = appRepository::getLabel;
        fill.addView(builder.button("加一个地图", new ClickDispatcher(5, picks, labeler)));
        fill.addView(builder.button("全填入", v -> {
            // applyDefaultSlots edits st in place; the commit after it publishes the new layout.
            LauncherLayouts.applyDefaultSlots(st, picks);
            LauncherSync.commit(store, store.appContext);
            toast("填好了");
        }), gapParams());
        content.addView(fill, builder.topMargin(10));
    }

    @Override
    public void onResume() {
        // The redraw is registered only while the page is resumed, and onPause removes it again.
        store.views.add(redraw);
    }

    @Override
    public void onPause() {
        store.views.remove(redraw);
    }

    // The catalogue's name once it is loaded; the bare id before.
    private String nameOf(String id) {
        for (ComponentItem c : catalog.items) {
            if (c.id.equals(id)) return c.name;
        }
        return id;
    }

    // The component goes into the first empty slot of the layout the screen shows now.
    private void addToDesktop(ComponentItem c) {
        LauncherState st = store.state();
        // Orientation decides which slot group is searched; any orientation that is not portrait,
        // including undefined, uses the landscape group.
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        for (int i : st.slotGroup(portrait).slotIndices()) {
            // A slot counts as free when it is null or empty.
            if (st.slots[i] == null || st.slots[i].isEmpty()) {
                // Only the first free slot is filled; the method returns right after the commit.
                st.slots[i] = ItemInfo.tool(c.id);
                LauncherSync.commit(store, store.appContext);
                toast("「" + c.name + "」加到桌面了");
                return;
            }
        }
        // Reached only when every slot in the group is taken, and nothing is changed.
        toast("桌面没有空格了，先清出一格");
    }
}
