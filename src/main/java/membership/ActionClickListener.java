/*
 * Routes a click on a wallpaper item to the owning EditorPage, with the action chosen by a kind
 * fixed at construction.
 */
package membership;

import android.view.View;

import ui.WallpaperItem;

public final class ActionClickListener implements View.OnClickListener {
    public final int kind;
    public final EditorPage owner;
    public final WallpaperItem item;

    public ActionClickListener(EditorPage owner, WallpaperItem item, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        // Kind 0 places the item using its own index; 1 records it as the wallpaper and logs the
        // choice; 2 confirms it; any other value, including negatives, opens it for editing.
        switch (this.kind) {
            case 0:
                this.owner.placeItem(this.item, this.item.index, 0.5F, 0.5F, 1.0F, true);
                break;
            case 1:
                this.owner.wallpaperId = this.item.id;
                this.owner.wallpaperKind = "wall";
                this.owner.logEvent("wall_adjust");
                break;
            case 2:
                this.owner.confirmItem(this.item);
                break;
            default:
                this.owner.editItem(this.item);
                break;
        }
    }
}
