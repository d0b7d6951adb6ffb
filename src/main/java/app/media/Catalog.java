package app.media;

/**
 * The component catalogue fetched from the server for the components page.
 */
public final class Catalog {
}
