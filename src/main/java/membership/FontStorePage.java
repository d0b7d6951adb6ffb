package membership;

import app.launcher.ClickDispatcher;
import app.media.FontPackage;
import cn.wayecai.launcher.SettingsActivity;
import fonts.FontNames;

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
        section("下载好的字体", "删掉的字体以后还能再下载。");
        String[] files = FontNames.downloaded(activity);
        if (files.length == 0) hint("还没有下载字体。");
        for (String file : files) {
            // A font is saved under its name plus the type's extension.
            int dot = file.lastIndexOf('.');
            FontPackage f = new FontPackage(dot > 0 ? file.substring(0, dot) : file, file);
            row(f.name, "").addView(builder.button("删除", new ClickDispatcher(8, this, f)), gapParams());
        }
    }
}
