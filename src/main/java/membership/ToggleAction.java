/*
 * Handles the 语音唤醒 choice: index 1 turns waking on and any other index turns it off. When
 * hasVoiceApp is false, 开 only shows a toast and leaves the state as it was. Otherwise the flag is
 * written to the shared LauncherState and committed, the assistant's wake setting is updated, and
 * the page redraws.
 */
package membership;

import app.launcher.LauncherSync;
import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import app.playback.VoiceAssistant;

import java.util.function.IntConsumer;

// 语音唤醒 {关, 开} (kind 3); waking needs 野菜语音, so 开 without it only says so.
public final class ToggleAction implements IntConsumer {
    public final VoiceSettings page;
    public final boolean hasVoiceApp;
    public final int kind;

    public ToggleAction(VoiceSettings page, boolean hasVoiceApp, int kind) {
        this.page = page;
        this.hasVoiceApp = hasVoiceApp;
        this.kind = kind;
    }

    @Override
    public final void accept(int index) {
        switch (kind) {
            case 3: {
                // 关 is always allowed, even without the app, so a saved 开 can still be cleared.
                if (index == 1 && !hasVoiceApp) {
                    page.toast("语音唤醒要先装「野菜语音」：到「车机工具」里装");
                    return;
                }
                StateStore store = page.store;
                LauncherState state = store.state();
                state.voiceWakeEnabled = index == 1;
                LauncherSync.commit(store, store.appContext);
                VoiceAssistant.of(page.activity).updateWake();
                page.refresh();
                break;
            }
        }
    }
}
