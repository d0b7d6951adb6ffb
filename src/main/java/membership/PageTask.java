package membership;

import android.content.DialogInterface;

import app.launcher.LauncherSync;
import app.launcher2.StateStore;
import fonts.FontNames;
import companion.Drawing;
import core.Server;
import tasks.BatchAction;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Dialog buttons of the settings pages: 5 deletes an installed font, 11 starts the free redraw of
 * a companion drawing, 18 picks the map app used for navigation ("" = automatic).
 */
public final class PageTask implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * page and extra are cast by kind: a DisplaySettingsPage with a font name, a CompanionPage
     * with a Drawing, a VoiceSettings with the map choices.
     */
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
                // Deleted by the font name in extra, then redrawn so the list no longer shows it.
                FontNames.delete(displayPage.activity, displayPage.store, (String) extra);
                displayPage.refresh();
                break;
            }
            case 11: {
                // The server drops the three cars and keeps this drawing's free redraw as used.
                CompanionPage companion = (CompanionPage) page;
                // token and id are read now, before the call runs later in the background.
                String token = companion.account.getString("token");
                String id = ((Drawing) extra).id;
                BatchAction.run(() -> Server.call("/companion/redraw", token, new JSONObject().put("id", id)), r -> {
                    companion.toast("这三辆删掉了，传一张新照片就开始重画");
                    companion.refresh();
                }, (m, e) -> companion.toast("没重画成：" + m));
                break;
            }
            case 18: {
                VoiceSettings voicePage = (VoiceSettings) page;
                StateStore store = voicePage.store;
                // which indexes extra directly, so the list must follow the dialog's item order,
                // with "" for automatic.
                store.state().navMapChoice = ((ArrayList<String>) extra).get(which);
                LauncherSync.commit(store, store.appContext);
                voicePage.refresh();
                break;
            }
        }
    }
}
