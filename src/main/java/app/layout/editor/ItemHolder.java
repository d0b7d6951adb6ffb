package app.layout.editor;

import app.launcher2.ItemInfo;

/**
 * Holds the item shown in one desktop cell; the holder is reused when the cell gets other content.
 */
public final class ItemHolder {
    /** Null while the cell shows nothing. */
    public ItemInfo item;
}
