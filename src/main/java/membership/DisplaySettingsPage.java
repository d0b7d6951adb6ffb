package membership;

import cn.wayecai.launcher.SettingsActivity;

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
        throw new UnsupportedOperationException("unfinished");
    }
}
