/*
 * Answers dialog taps for two settings pages; kind picks the type page is cast to and what a and b
 * hold. For kind 1, a is the list of window values in the dialog's item order and b is the app's
 * profile. For kind 2, b is the font name given to FontNames.delete.
 */
package app.launcher;

import android.content.DialogInterface;

import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import fonts.FontNames;
import membership.FontStorePage;
import membership.WindowSettingsPage;

import java.util.ArrayList;

// Dialog buttons of the settings pages: 1 picks an app's default window, 2 deletes a downloaded font.
public final class ChoiceListener implements DialogInterface.OnClickListener {
    public final Object page;
    public final Object a;
    public final Object b;
    public final int kind;

    public ChoiceListener(Object page, Object a, Object b, int kind) {
        this.page = page;
        this.a = a;
        this.b = b;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 1: {
                WindowSettingsPage p = (WindowSettingsPage) page;
                String profile = (String) b;
                // which indexes the same list the dialog items were built from, so the tapped row
                // maps to its window value.
                int window = ((ArrayList<Integer>) a).get(which);
                StateStore store = p.store;
                LauncherState s = store.state();
                // -2 opens full screen, -1 leaves the choice to the launcher, else the app has its slot.
                s.homeIndex.remove(profile);
                s.fullApps.remove(profile);
                if (window == -2) s.fullApps.add(profile);
                else if (window >= 0) s.homeIndex.put(profile, window);
                LauncherSync.commit(store, store.appContext);
                dialog.dismiss();
                p.refresh();
                break;
            }
            case 2: {
                FontStorePage p = (FontStorePage) page;
                FontNames.delete(p.activity, p.store, (String) b);
                p.refresh();
                break;
            }
        }
    }
}
