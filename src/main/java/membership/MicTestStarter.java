package membership;

import android.content.DialogInterface;

import app.playback.VoiceAssistant;

/**
 * "开始" of 挑麦克风: listens 2 s on the system default and on each microphone (rounds in all)
 * and keeps the clearest one.
 */
public final class MicTestStarter implements DialogInterface.OnClickListener {
    public final VoiceSettings page;
    public final int rounds;
    public final VoiceAssistant voice;

    public MicTestStarter(VoiceSettings page, int rounds, VoiceAssistant voice) {
        this.page = page;
        this.rounds = rounds;
        this.voice = voice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        throw new UnsupportedOperationException("unfinished");
    }
}
