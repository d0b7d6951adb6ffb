package membership;

import cn.wayecai.launcher.SettingsActivity;

// 字体: fonts to download and the downloaded ones.
public final class FontStorePage extends BasePage {
    public FontStorePage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"fonts"};
    }

    @Override
    public final void populate(String query) {
        throw new UnsupportedOperationException("unfinished");
    }
}
