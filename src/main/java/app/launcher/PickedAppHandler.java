package app.launcher;

import app.launcher2.StateStore;

import java.util.function.Consumer;

// Takes the music app picked for a home panel, saves it, then runs the panel's follow-up.
public final class PickedAppHandler implements Consumer<String> {
    public final HomePanel panel;
    public final Runnable after;

    public PickedAppHandler(HomePanel panel, Runnable after) {
        this.panel = panel;
        this.after = after;
    }

    @Override
    public final void accept(String pkg) {
        StateStore store = panel.home.stateStore;
        store.state().musicApp = pkg;
        // Saved before the follow-up runs, so the follow-up sees the new music app. after may be
        // null.
        LauncherSync.commit(store, store.appContext);
        if (after != null) after.run();
    }
}
