package app.media;

import editor.ComponentItem;

import java.util.ArrayList;

/**
 * The component catalogue fetched from the server for the components page; empty until loaded.
 */
public final class Catalog {
    public final ArrayList<ComponentItem> items = new ArrayList<>();
    /**
     * Tells a catalogue not yet fetched from one that came back with no items.
     */
    public boolean loaded;
}
