package membership;

import app.launcher2.PickFilters;

import java.util.function.Consumer;
import java.util.function.Function;

// What happens with an app picked in AppPickerDialog; kind 2 adds it to the page's filter list.
public final class PickAction implements Consumer<String> {
    public final PickFilters filters;
    /**
     * labeler turns the package name into the label shown in the toast.
     */
    public final Function labeler;
    public final int kind;

    public PickAction(PickFilters filters, Function labeler, int kind) {
        this.filters = filters;
        this.labeler = labeler;
        this.kind = kind;
    }

    @Override
    public final void accept(String packageName) {
        // Only kind 2 does anything; other kinds ignore the pick.
        switch (kind) {
            case 2:
                // The picked app counts as a map from now on, for every filter that shares the list.
                filters.fallbackFilter.packages.add(packageName);
                filters.page.toast("加上了：" + labeler.apply(packageName));
                // Redrawn after the add so the new entry shows in the list.
                filters.page.refresh();
                break;
        }
    }
}
