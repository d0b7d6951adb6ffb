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

    // The floating map may show only while the home screen is resumed and nothing covers it, nor
    // the side panel or a popup.
    public final boolean isForeground() {
        // Evaluated on every call, so callers get the current state and never a snapshot.
        return home.resumed && !home.coveredByOtherScreen && !home.sidePanel.isOpen() && !home.popupMenu.isShowing();
    }

    public final void toast(String text) {
        home.showToast(text);
    }
}
