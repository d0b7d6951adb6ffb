package membership;

import cn.wayecai.launcher.SettingsActivity;

import ui.WallpaperItem;

// 壁纸: the wallpaper editor; ActionClickListener places, selects, confirms or edits an item.
public final class EditorPage extends BasePage {
    // The wallpaper being adjusted, and what kind it is ("wall").
    public String wallpaperId;
    public String wallpaperKind;

    public EditorPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"editor"};
    }

    @Override
    public final void populate(String query) {
        throw new UnsupportedOperationException("unfinished");
    }

    // Puts item on the canvas at (x, y) as fractions of the canvas, at scale.
    public final void placeItem(WallpaperItem item, int index, float x, float y, float scale, boolean select) {
        throw new UnsupportedOperationException("unfinished");
    }

    public final void logEvent(String event) {
        throw new UnsupportedOperationException("unfinished");
    }

    public final void confirmItem(WallpaperItem item) {
        throw new UnsupportedOperationException("unfinished");
    }

    public final void editItem(WallpaperItem item) {
        throw new UnsupportedOperationException("unfinished");
    }
}
