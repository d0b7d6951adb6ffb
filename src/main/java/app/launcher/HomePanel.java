package app.launcher;

import cn.wayecai.launcher.HomeActivity;

// A panel of the home screen's drawer; its buttons reach the home activity through it.
public final class HomePanel {
    public final HomeActivity home;

    public HomePanel(HomeActivity home) {
        this.home = home;
    }
}
