package companion;

/**
 * One generated companion drawing set (the three car pictures). It may be redrawn once for free;
 * the server knows it by id.
 */
public final class Drawing {
    /**
     * The id the server knows this drawing set by.
     */
    public final String id;

    public Drawing(String id) {
        this.id = id;
    }
}
