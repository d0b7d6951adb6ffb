package app.playback;

import android.content.Context;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The system text-to-speech engines. builtinSpeak with a nativeVoice means the car's own engine
 * can't speak Chinese and «野菜播报» speaks instead.
 */
public final class VoiceTtsEngine {
    public final Context context;
    public volatile boolean loading;
    /** The voices of each engine probed so far, by engine key. */
    public final Map<String, Object> voiceMap = new HashMap<>();
    public volatile boolean builtinSpeak;
    public volatile Object nativeVoice;
    private Runnable readyCallback;

    public VoiceTtsEngine(Context context) {
        this.context = context;
    }

    // Run once the engine is ready; null clears it.
    public void setReadyCallback(Runnable callback) {
        readyCallback = callback;
    }

    public boolean isReady() {
        throw new UnsupportedOperationException("unfinished");
    }

    /** Rows {engineKey, label} of the installed engines. */
    public ArrayList<String[]> getEntries() {
        throw new UnsupportedOperationException("unfinished");
    }

    public void download(ArrayList<String> keys, int startIndex, Runnable onDone) {
        throw new UnsupportedOperationException("unfinished");
    }

    /** The key of the system's default engine. */
    public String defaultVoiceName() {
        throw new UnsupportedOperationException("unfinished");
    }

    public ArrayList<Voice> getVoices() {
        throw new UnsupportedOperationException("unfinished");
    }
}
