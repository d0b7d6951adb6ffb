package app.launcher2;

import app.launcher.AppPredicate;
import membership.BasePage;

/** The app filters of "全填入" (fill all), and the page that offers it. */
public final class PickFilters {
    /**
     * The page that offers 全填入; it is held as given and may be null.
     */
    public final BasePage page;
    /** Map apps to keep in the main slot when none may float. */
    public final AppPredicate fallbackFilter;
    public final AppPredicate musicFilter;
    /** The app a slot keeps when tools fill the others. */
    public final AppPredicate appFilter;

    /**
     * The four values are stored as given; nothing here checks them for null.
     */
    public PickFilters(BasePage page, AppPredicate fallbackFilter, AppPredicate musicFilter, AppPredicate appFilter) {
        this.page = page;
        this.fallbackFilter = fallbackFilter;
        this.musicFilter = musicFilter;
        this.appFilter = appFilter;
    }
}
