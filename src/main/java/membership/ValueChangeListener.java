package membership;

import app.launcher.LauncherSync;
import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import app.playback.VoiceAssistant;

import java.util.function.IntConsumer;

// Choices and sliders of the voice page: kind says which setting the value is for; saved at once.
public final class ValueChangeListener implements IntConsumer {
    public final VoiceSettings page;
    public final int kind;

    public ValueChangeListener(VoiceSettings page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public final void accept(int value) {
        StateStore store = page.store;
        LauncherState state = store.state();
        switch (kind) {
            case 0:
                // Stored as the slider gives it.
                state.sensitivity = value;
                break;
            case 1:
                state.anywhereEnabled = value == 1;
                break;
            case 2:
                state.speakResults = value == 1;
                break;
            case 3:
                // A style is a speed and pitch pair.
                state.ttsSpeed = (Integer) LauncherState.styles[value][1];
                state.ttsPitch = (Integer) LauncherState.styles[value][2];
                break;
            case 4:
                state.ttsSpeed = value;
                break;
            case 5:
                state.ttsPitch = value;
                break;
            case 6:
                state.ttsVolume = value;
                break;
            case 7:
                state.replyMode = value == 1;
                break;
            case 8:
                state.continuousDialog = value == 1;
                break;
            // Unknown kinds return before the commit, so nothing is saved or redrawn.
            default:
                return;
        }
        // Committed before updateWake so the wake listener sees the new values.
        LauncherSync.commit(store, store.appContext);
        // «在其他应用上也能唤醒» starts or stops the wake listener behind this page.
        VoiceAssistant.of(page.activity).updateWake();
        page.refresh();
    }
}
