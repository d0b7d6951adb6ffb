package membership;

import cn.wayecai.launcher.SettingsActivity;

import state.Plan;

// 录键诊断: what the car keys send, and sending that log to the author.
public final class KeyDiagnosticsPage extends BasePage {
    public KeyDiagnosticsPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"keys"};
    }

    @Override
    public final void populate(String query) {
        throw new UnsupportedOperationException("unfinished");
    }

    // Opens the key mapping plan for editing; done runs when it is closed.
    public final void open(Plan plan, PageRefresher done) {
        throw new UnsupportedOperationException("unfinished");
    }
}
