package app.playback;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;

import app.launcher.ActivityTaskHandle;
import app.launcher.TaskRunnable;

// Runs one spoken exchange: says a line (the «我在» to a bare wake word, a result), then listens on
// once the engine tells it was said (TaskRunnable 13 marks the exchange done) or at the timeout, so
// the mic does not hear the assistant. next is the session to open, null for the wake listener. Its
// pending timeout lives on this handler.
public final class SpeechTrigger extends UtteranceProgressListener implements Runnable {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final VoiceAssistant voice;
    public final ActivityTaskHandle next;
    public final boolean[] done = new boolean[1];
    public final Runnable[] timeout = {this};

    public SpeechTrigger(VoiceAssistant voice, String text, ActivityTaskHandle next) {
        this.voice = voice;
        this.next = next;
        // With empty text or no engine ready, the timeout is posted at 0 and listening starts at
        // once.
        boolean says = !text.isEmpty() && voice.tts.isReady();
        if (says) {
            voice.tts.speech.setOnUtteranceProgressListener(this);
            voice.tts.speak(text);
        }
        // About 0.3 s a character, for an engine that never tells.
        handler.postDelayed(this, says ? 1000L + 300L * text.length() : 0L);
    }

    @Override
    public void onStart(String utteranceId) {
    }

    // On the engine's thread.
    @Override
    public void onDone(String utteranceId) {
        // Moved to the main thread, where done is read and the timeout was posted.
        handler.post(this);
    }

    /**
     * An error is left to the timeout.
     */
    @Override
    public void onError(String utteranceId) {
    }

    @Override
    public void run() {
        // The first of onDone and the timeout wins; the other finds done set.
        if (done[0]) return;
        new TaskRunnable(this, done, timeout, 13).run();
        if (next == null) voice.updateWake();
        else voice.hear(next);
    }
}
