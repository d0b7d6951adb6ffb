/*
 * Shows a single-choice dialog for the speech engine (kind 0) or the voice (kind 1) and saves the
 * pick. 系统默认 is added at index 0, so dialog index which maps to entries[which - 1]. The same
 * object listens to the button and to the dialog items. A pick is written to LauncherState and
 * committed, then the page redraws.
 */
package membership;

import android.content.DialogInterface;
import android.view.View;

import app.launcher.LauncherSync;
import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import app.playback.VoiceAssistant;

import java.util.ArrayList;

/**
 * 更换 of 播报引擎 (kind 0, entries {package, label}) and 播报音色 (kind 1, entries {voice name,
 * "1" when it needs the network}). The first item is the default, saved as "".
 */
public final class VoicePickListener implements View.OnClickListener, DialogInterface.OnClickListener {
    public final VoiceSettings page;
    public final VoiceAssistant voice;
    public final ArrayList<String[]> entries;
    public final String saved;
    public final int kind;

    public VoicePickListener(VoiceSettings page, VoiceAssistant voice, ArrayList<String[]> entries, String saved,
            int kind) {
        this.page = page;
        this.voice = voice;
        this.entries = entries;
        this.saved = saved;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // One more label than there are entries, for the default row.
        String[] labels = new String[entries.size() + 1];
        labels[0] = "系统默认";
        int checked = 0;
        for (int i = 0; i < entries.size(); i++) {
            String[] entry = entries.get(i);
            // Voices are numbered, not named: a third entry whose second field is "1" reads 音色
            // 3（要联网）.
            labels[i + 1] = kind == 0 ? entry[1] : "音色 " + (i + 1) + ("1".equals(entry[1]) ? "（要联网）" : "");
            // If no entry matches saved, checked stays 0, the default row.
            if (entry[0].equals(saved)) {
                checked = i + 1;
            }
        }
        page.dialogs.newBuilder().setTitle(kind == 0 ? "播报引擎" : "播报音色")
                .setSingleChoiceItems(labels, checked, this)
                .setNegativeButton("取消", null).show();
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Dismissed at once: tapping an item is the answer, and there is no OK button.
        dialog.dismiss();
        // Index 0 is saved as ""; which = 2 saves entries[1][0].
        String choice = which == 0 ? "" : entries.get(which - 1)[0];
        StateStore store = page.store;
        LauncherState state = store.state();
        switch (kind) {
            case 0:
                state.engineChoice = choice;
                // The new engine speaks from now on; the page shows it once it has answered.
                voice.tts.reopen();
                break;
            case 1:
                state.voiceChoice = choice;
                break;
        }
        LauncherSync.commit(store, store.appContext);
        page.refresh();
    }
}
