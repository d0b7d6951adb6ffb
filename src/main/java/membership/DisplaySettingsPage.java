package membership;

import app.launcher.ClickDispatcher;
import cn.wayecai.launcher.SettingsActivity;
import fonts.FontNames;
import state.FontEntry;

// 显示: display, immersive mode and the installed fonts.
public final class DisplaySettingsPage extends BasePage {
    public DisplaySettingsPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"display", "immerse"};
    }

    @Override
    public final void populate(String query) {
        section("装好的字体", "界面用的字体删掉后，界面回到默认黑体。");
        String[] ids = FontNames.downloaded(activity);
        if (ids.length == 0) hint("还没有装字体。");
        String inUse = store.state().uiFace;
        for (String id : ids) {
            row(FontNames.displayName(activity, id), id.equals(inUse) ? "界面在用" : "")
                    .addView(builder.button("删掉", new ClickDispatcher(11, this, new FontEntry(id))), gapParams());
        }
    }
}
