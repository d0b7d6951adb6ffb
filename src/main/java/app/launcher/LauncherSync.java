package app.launcher;

import android.content.Context;

import app.launcher2.StateStore;

// Saves the state, then tells listeners, then redraws, so every reaction already sees the saved value.
public final class LauncherSync {
    private LauncherSync() {
    }

    public static void commit(StateStore store, Context context) {
        // Reordering these would let listeners or the redraw act on state that is not yet saved.
        store.persist(context);
        store.notifyChanged();
        store.refresh();
    }
}
