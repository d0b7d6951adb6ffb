package membership;

import cn.wayecai.launcher.SettingsActivity;

// 组件: the home screen components, the hidden ones and the catalogue from the server.
public final class ComponentsPage extends BasePage {
    public ComponentsPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"components"};
    }

    @Override
    public final void populate(String query) {
        throw new UnsupportedOperationException("unfinished");
    }
}
