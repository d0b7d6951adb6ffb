package editor;

/**
 * One component offered by the component picker; the picker hands it to its caller as is.
 * id is the tool name a desktop slot shows.
 */
public final class ComponentItem {
    /**
     * The tool name a desktop slot shows; name and note are handed over unchanged.
     */
    public final String id;
    public final String name;
    public final String note;

    public ComponentItem(String id, String name, String note) {
        this.id = id;
        this.name = name;
        this.note = note;
    }
}
