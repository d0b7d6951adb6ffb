package ui;

// One wallpaper in the editor's list: its id and its position in that list.
public final class WallpaperItem {
    public final String id;
    /**
     * The position is fixed when the item is made and does not follow later changes to the list.
     */
    public final int index;

    public WallpaperItem(String id, int index) {
        this.id = id;
        this.index = index;
    }
}
