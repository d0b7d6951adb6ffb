package app.playback;

import app.launcher.ActivityTaskHandle;
import floatmap.FloatHintView;

/**
 * Posted refreshes. Kind 7: a floating-map card re-places itself. Kind 0: a voice session's
 * listening ended, or the microphone stopped delivering (target is the ActivityTaskHandle); runs on
 * the assistant's handler.
 */
public final class RefreshTask implements Runnable {
    public final Object target;
    public final int kind;

    public RefreshTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ActivityTaskHandle h = (ActivityTaskHandle) target;
                ((VoiceAssistant) h.owner).endListening(h);
                break;
            }
            case 7:
                ((FloatHintView) target).refresh();
                break;
            default:
                throw new IllegalStateException("kind " + kind);
        }
    }
}
