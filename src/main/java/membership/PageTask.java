package membership;

import android.content.DialogInterface;

import app.launcher.LauncherSync;
import app.launcher2.StateStore;
import fonts.FontNames;

import java.util.ArrayList;

/**
 * Dialog buttons of the settings pages: 5 deletes an installed font, 11 starts the free redraw of
 * a companion drawing, 18 picks the map app used for navigation ("" = automatic).
 */
public final class PageTask implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object page;
    public final Object extra;

    public PageTask(int kind, Object page, Object extra) {
        this.kind = kind;
        this.page = page;
        this.extra = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 5: {
                DisplaySettingsPage displayPage = (DisplaySettingsPage) page;
                FontNames.delete(displayPage.activity, displayPage.store, (String) extra);
                displayPage.refresh();
                break;
            }
            case 11:
                throw new UnsupportedOperationException("unfinished");
            case 18: {
                VoiceSettings voicePage = (VoiceSettings) page;
                StateStore store = voicePage.store;
                store.state().navMapChoice = ((ArrayList<String>) extra).get(which);
                LauncherSync.commit(store, store.appContext);
                voicePage.refresh();
                break;
            }
        }
    }
}
