package state;

/** A key-mapping plan opened on the key diagnostics page: the key (its KEYCODE_ name) to map. */
public final class Plan {
    /**
     * Holds the KEYCODE_ name, for example KEYCODE_MEDIA_NEXT, not the numeric code.
     */
    public final String key;

    public Plan(String key) {
        this.key = key;
    }
}
