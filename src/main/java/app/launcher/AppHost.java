package app.launcher;

import android.view.View;

import cn.wayecai.launcher.HomeActivity;
import panel.PanelHost;

// The home window as the panels, the editor and the floating map see it.
public final class AppHost implements PanelHost {
    public final HomeActivity home;
    public final View rootView;

    public AppHost(HomeActivity home, View rootView) {
        this.home = home;
        this.rootView = rootView;
    }

    // The floating map may show only while the home screen is resumed and nothing covers it.
    public final boolean isForeground() {
        return home.resumed && !home.coveredByOtherScreen;
    }

    public final void toast(String text) {
        home.showToast(text);
    }
}
