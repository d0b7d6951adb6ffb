package app.layout.editor;

import android.content.Context;

import app.launcher2.ItemInfo;
import floatmap.TapTarget;
import cn.wayecai.launcher.Workspace;

/**
 * Holds the item shown in one desktop cell; the holder is reused when the cell gets other content.
 * As a tap target it opens the cell's app.
 */
public final class ItemHolder implements TapTarget {
    public final Context context;
    /** Null while the cell shows nothing. */
    public ItemInfo item;

    /**
     * item may be null while the cell shows nothing; the same holder is kept and only item is
     * replaced.
     */
    public ItemHolder(Context context, ItemInfo item) {
        this.context = context;
        this.item = item;
    }

    @Override
    public void activate() {
        // Only valid while the cell holds an item, since item.packageName is read without a null
        // check.
        Workspace.launch(context, item.packageName);
    }
}
