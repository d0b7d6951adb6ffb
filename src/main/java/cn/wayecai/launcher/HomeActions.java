package cn.wayecai.launcher;

// Runs the quick-action keys ("@…") that neither the control panel nor its tiles handle themselves.
public final class HomeActions {
    public final HomeActivity home;

    public HomeActions(HomeActivity home) {
        this.home = home;
    }

    public final void handle(String key) {
        throw new UnsupportedOperationException("unfinished");
    }
}
