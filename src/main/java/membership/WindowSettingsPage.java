/*
 * Fills the window settings page from a single read of the launcher state. First comes a layout
 * section with one row and a use button for each listed layout. Then comes a section with one row
 * per app in the repository snapshot, showing that app's default window and a change button. Each
 * button hands either its layout entry or the app's package name to a ClickDispatcher.
 */
package membership;

import java.util.ArrayList;

import app.launcher.ClickDispatcher;
import app.launcher2.LauncherState;
import app.media.AppEntry;
import cn.wayecai.launcher.SettingsActivity;
import layout.LayoutEntry;
import layout.LayoutRegistry;

// 窗口: per-app default windows and the stage manager layouts.
public final class WindowSettingsPage extends BasePage {
    public WindowSettingsPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"window"};
    }

    @Override
    public final void populate(String query) {
        LauncherState s = store.state();
        section("版式", "桌面上的窗口怎么排。台前调度是一个大窗口加一排缩略图，是会员功能。");
        // The registry's layouts with their names, landscape first.
        String[][] layouts = {{"three_bar", "横屏 · 分割"}, {"main_side", "横屏 · 主侧"}, {"stage", "横屏 · 台前调度"},
                {"p_main_side", "竖屏 · 主侧"}, {"p_stage", "竖屏 · 台前调度"}};
        for (String[] layout : layouts) {
            LayoutEntry entry = LayoutRegistry.entry(layout[0]);
            // A layout counts as in use when its id matches the state's layout for its own
            // orientation, so one landscape row and one portrait row can both show 在用 at once.
            boolean current = entry.id.equals(s.layoutIdFor(entry.portrait));
            row(layout[1], current ? "在用" : "").addView(
                    builder.button("用这个", new ClickDispatcher(10, this, entry)), gapParams());
        }
        section("应用默认窗口", "点开一个应用时它进哪个窗口。");
        for (AppEntry app : (ArrayList<AppEntry>) appRepository.getAppsSnapshot()) {
            int w = s.defaultWindowFor(app.packageName);
            // -1 is labelled automatic and -2 full screen; any other value is a zero-based window
            // number, so 0 shows as 1 号窗口.
            String where = w == -1 ? "自动" : w == -2 ? "全屏" : (w + 1) + " 号窗口";
            row(String.valueOf(app.displayName), where).addView(
                    builder.button("更改", new ClickDispatcher(7, this, app.packageName)), gapParams());
        }
    }
}
