package app.launcher;

import cn.wayecai.launcher.HomeActivity;

// The home screen's long-press menu for one app.
public final class HomeMenu {
    public final HomeActivity activity;

    public HomeMenu(HomeActivity activity) {
        this.activity = activity;
    }

    // Opens the menu for pkg; onDone runs once the menu has done its job.
    public final void openFor(String pkg, Runnable onDone) {
        throw new UnsupportedOperationException("unfinished");
    }
}
