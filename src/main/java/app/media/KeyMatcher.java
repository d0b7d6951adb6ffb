package app.media;

import java.util.function.Predicate;

// Matches icon-cache keys; kind 0: the key itself (a package or, from AppCallback, a clone key)
// or any clone key of that package.
public final class KeyMatcher implements Predicate<Object> {
    public final String packageName;
    public final int kind;

    public KeyMatcher(String packageName, int kind) {
        this.packageName = packageName;
        this.kind = kind;
    }

    @Override
    public boolean test(Object key) {
        switch (kind) {
            case 0:
                // The exact match is tried first. The cast expects String keys; any other key type
                // throws ClassCastException.
                return packageName.equals(key) || packageName.equals(CloneUtil.basePackage((String) key));
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
