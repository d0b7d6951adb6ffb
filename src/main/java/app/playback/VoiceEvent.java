package app.playback;

import app.launcher.ActivityTaskHandle;
import app.media.AudioStateDescriber;

/**
 * Reports from the microphone thread, run on the assistant's handler. Kind 1: the microphone
 * delivers only silence; reason says why.
 */
public final class VoiceEvent implements Runnable {
    public final int kind;
    public final ActivityTaskHandle handle;
    public final String reason;

    public VoiceEvent(int kind, ActivityTaskHandle handle, String reason) {
        this.kind = kind;
        this.handle = handle;
        this.reason = reason;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                // A warning for a listener that has been replaced meanwhile is stale.
                if (((VoiceAssistant) handle.owner).mic.listener == handle) {
                    AudioStateDescriber.log("麦克风" + reason);
                }
                break;
            default:
                // No other kind is handled; one fails loudly on the handler thread.
                throw new IllegalStateException("kind " + kind);
        }
    }
}
