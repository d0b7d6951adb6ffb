package app.launcher2;

import java.util.ArrayList;
import java.util.List;

/** One quick bar: how many cells it shows and the package in each ("" = free). */
public final class QuickBarConfig {
    /**
     * Nothing here keeps cells.size() equal to count.
     */
    public int count = 5;
    public final List<String> cells = new ArrayList<>();
}
