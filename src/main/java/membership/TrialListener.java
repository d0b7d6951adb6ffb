package membership;

import android.view.View;

import app.playback.VoiceAssistant;

// 听一下 (kind 0) speaks a sample line as set now; 试一下 (kind 1) listens once, as a trial.
public final class TrialListener implements View.OnClickListener {
    public final VoiceAssistant voice;
    public final int kind;

    public TrialListener(VoiceAssistant voice, int kind) {
        this.voice = voice;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        // Any other kind does nothing.
        switch (kind) {
            case 0:
                // The assistant speaks with the speed, pitch and voice saved in the state.
                voice.speak("现在晴，23 度。下一首：晴天。");
                break;
            case 1:
                // The listen is started with the source "settings".
                voice.listen("settings");
                break;
        }
    }
}
