package app.launcher;

import android.view.View;

import app.playback.VoiceAssistant;
import membership.VoiceSettings;

// The 修改 / 更换 buttons of the voice page: 9 edits the wake word, 10 picks the cloud voice.
public final class EditAction implements View.OnClickListener {
    public final VoiceSettings page;
    public final VoiceAssistant voice;
    public final Object arg;
    public final int kind;

    public EditAction(VoiceSettings page, VoiceAssistant voice, Object arg, int kind) {
        this.page = page;
        this.voice = voice;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 9:
                throw new UnsupportedOperationException("unfinished");
            case 10:
                throw new UnsupportedOperationException("unfinished");
        }
    }
}
