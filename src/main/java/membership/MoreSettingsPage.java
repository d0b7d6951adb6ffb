/*
 * Builds the 悬浮地图 section of 更多设置 from SettingsActivity's parallel KEYS and NAMES arrays. Each key
 * but the last gets a row with its stored number in pixels and buttons for −10, +10 and 归零. The
 * last key gets a row with the label of the chosen map app and buttons to pick it or clear it.
 */
package membership;

import android.widget.LinearLayout;

import app.launcher.ClickDispatcher;
import app.launcher.SettingsClickListener;
import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.YecaiApp;
import floatmap.FloatMapManager;

// 更多设置: settings found by name and run from here.
public final class MoreSettingsPage extends BasePage {
    public MoreSettingsPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"more"};
    }

    @Override
    public final void populate(String query) {
        String[] keys = SettingsActivity.KEYS, names = SettingsActivity.NAMES;
        section("悬浮地图", "悬浮地图没对准地图位时，按像素挪一挪，竖屏和横屏各记各的；桌面没认出来的地图应用可以自己指定。");
        // The last key is the custom package; the ones before it are pixel offsets.
        int last = keys.length - 1;
        // KEYS and NAMES are read by the same index, so NAMES must be at least as long as KEYS.
        // With a single key this loop draws nothing and only the package row shows.
        for (int i = 0; i < last; i++) {
            LinearLayout row = row(names[i], YecaiApp.instance.settingsStore.number(keys[i]) + " 像素");
            row.addView(builder.button("－10", new SettingsClickListener(activity, keys[i], 0)), gapParams());
            row.addView(builder.button("＋10", new SettingsClickListener(activity, keys[i], 1)), gapParams());
            // 归零 and 清除 pass the row's name and its new value to dispatcher kind 9: "0" for an
            // offset, "" for the package.
            row.addView(builder.button("归零", new ClickDispatcher(9, this, new String[]{names[i], "0"})), gapParams());
        }
        String custom = FloatMapManager.getConfiguredPackage();
        // An empty configured package means none is chosen; any other value is shown by its app
        // label.
        LinearLayout row = row(names[last], custom.isEmpty() ? "没有指定" : String.valueOf(appRepository.getLabel(custom)));
        row.addView(builder.button("指定", new SettingsClickListener(activity, keys[last], 2)), gapParams());
        row.addView(builder.button("清除", new ClickDispatcher(9, this, new String[]{names[last], ""})), gapParams());
    }
}
