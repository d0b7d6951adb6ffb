package common;

import java.text.Collator;
import java.util.Comparator;

import app.media.AppEntry;

// Orders list rows by the collator; kind selects which rows and which text.
public final class CollatorComparator implements Comparator {
    public final Collator collator;
    public final int kind;

    public CollatorComparator(Collator collator, int kind) {
        this.collator = collator;
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        // Only kind 3 is handled; any other kind throws on the first comparison, so an empty or
        // one-row list still sorts without error.
        switch (kind) {
            case 3:
                // App rows sort by the label the user sees, suffix included.
                return collator.compare(((AppEntry) a).displayName.toString(), ((AppEntry) b).displayName.toString());
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
