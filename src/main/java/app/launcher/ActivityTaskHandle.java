package app.launcher;

import app.playback.RefreshTask;
import app.playback.ThresholdDetector;
import app.playback.VoiceAssistant;

import java.io.ByteArrayOutputStream;

import tasks.BackgroundCall;
import tasks.ErrorCallback;
import tasks.ResultCallback;

/**
 * The listener of one voice session: the mic thread hands it every frame until ThresholdDetector
 * ends the utterance; then it is the call that hands the audio to the engine and gets the text.
 */
public final class ActivityTaskHandle implements BackgroundCall, ResultCallback, ErrorCallback {
    /** The VoiceAssistant that started the session; its handler gets the mic's warnings. */
    public final Object owner;
    // 100 ms frames: 5 s without speech is nothing heard (a follow-up waits 8 s).
    public ThresholdDetector detector = new ThresholdDetector(50, true);
    public final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    /** 0 while listening, then the detector's verdict: 1 speech ended, 2 nothing heard. */
    public volatile int outcome;

    public ActivityTaskHandle(Object owner) {
        this.owner = owner;
    }

    // Called on the mic thread with each 3200-byte frame and its level in dB.
    public final void onFrame(byte[] frame, double db) {
        // After the verdict, further frames are dropped. The audio then ends where the detector
        // ended the utterance, and the post happens only once.
        if (outcome != 0) return;
        // 3200-byte frames at 100 ms each: 5 s of silence is 50 frames, or 160,000 bytes.
        audio.write(frame, 0, frame.length);
        outcome = detector.onSample(db);
        // This moves the verdict from the mic thread onto the assistant's handler.
        if (outcome != 0) ((VoiceAssistant) owner).handler.post(new RefreshTask(this, 0));
    }

    @Override
    public final Object run() throws Exception {
        return ((VoiceAssistant) owner).engine.recognize(audio.toByteArray());
    }

    @Override
    public final void accept(Object text) {
        ((VoiceAssistant) owner).onHeard(this, (String) text);
    }

    @Override
    public final void onError(String message, Exception error) {
        VoiceAssistant voice = (VoiceAssistant) owner;
        // The message is stored on the assistant before it is spoken.
        voice.error = message;
        voice.speakProblem(message);
    }
}
