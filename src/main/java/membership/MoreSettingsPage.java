package membership;

import cn.wayecai.launcher.SettingsActivity;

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
        throw new UnsupportedOperationException("unfinished");
    }
}
