package state;

/** A key-mapping plan opened on the key diagnostics page; its content belongs to that page's issue. */
public final class Plan {
}
