package app.media;

/**
 * One row of the launcher's app list; packageName holds the package or a clone key.
 */
public final class AppEntry {
    public final String packageName;
    /** The label with the suffix that tells same-named apps apart. */
    public final CharSequence displayName;
    /** The plain label. */
    public final CharSequence label;

    /**
     * packageName may be a clone key like pkg#userId; CloneUtil.basePackage gives the plain
     * package.
     */
    public AppEntry(String packageName, CharSequence displayName, CharSequence label) {
        this.packageName = packageName;
        this.displayName = displayName;
        this.label = label;
    }
}
