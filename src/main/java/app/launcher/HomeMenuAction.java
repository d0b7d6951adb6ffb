package app.launcher;

import android.view.View;

import app.launcher2.StateStore;

// Rows of the home menu's option list; kind 1 selects the row's option.
public final class HomeMenuAction implements View.OnClickListener {
    public final HomeMenu menu;
    public final String key;
    /** holder[0] rebuilds the option list. */
    public final Runnable[] holder;
    public final int kind;

    public HomeMenuAction(HomeMenu menu, String key, Runnable[] holder, int kind) {
        this.menu = menu;
        this.key = key;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 1: {
                StateStore store = menu.activity.stateStore;
                // The selection is saved through commit before the rebuild, so the rebuilt list
                // reads the new key.
                store.state().selectedOption = key;
                LauncherSync.commit(store, store.appContext);
                // The list is rebuilt so the mark moves to this row.
                holder[0].run();
                break;
            }
        }
    }
}
