package membership;

import cn.wayecai.launcher.SettingsActivity;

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
        throw new UnsupportedOperationException("unfinished");
    }
}
