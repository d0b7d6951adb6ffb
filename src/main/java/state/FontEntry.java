package state;

/** A downloaded font, listed on the display page where it can be deleted. */
public final class FontEntry {
    /**
     * The id tells the display page which font to delete.
     */
    public final String id;

    public FontEntry(String id) {
        this.id = id;
    }
}
