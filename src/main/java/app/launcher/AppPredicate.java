package app.launcher;

import java.util.Collection;
import java.util.function.Predicate;

// True for the packages it was given: the map apps, the music apps, or the app a slot must keep.
public final class AppPredicate implements Predicate<String> {
    public final Collection<String> packages;

    public AppPredicate(Collection<String> packages) {
        this.packages = packages;
    }

    @Override
    public final boolean test(String pkg) {
        // A null package is false without calling contains, which some collections reject for
        // null.
        return pkg != null && packages.contains(pkg);
    }
}
