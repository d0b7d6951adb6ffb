package app.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The voice assistant, one per app. Creating it opens nothing: the microphone starts only when
 * listening starts.
 */
public final class VoiceAssistant {
    private static VoiceAssistant instance;

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final VoiceMic mic;
    public final VoiceEngine engine;
    public final VoiceTtsEngine tts;
    public String wakeWord = "你好野菜";
    /** The song request in progress, if any. */
    public SongPlayer songPlayer;

    private VoiceAssistant(Context context) {
        this.context = context;
        mic = new VoiceMic(context);
        engine = new VoiceEngine(context);
        tts = new VoiceTtsEngine(context);
    }

    public static synchronized VoiceAssistant of(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new VoiceAssistant(app != null ? app : context);
        }
        return instance;
    }

    /** Null before the first of(). */
    public static synchronized VoiceAssistant current() {
        return instance;
    }

    /** The last failure of the assistant, null when none. */
    public String lastError() {
        throw new UnsupportedOperationException("unfinished");
    }

    public int micCount() {
        return mic.inputDevices().size();
    }

    public void speak(String text) {
        throw new UnsupportedOperationException("unfinished");
    }

    // Says what went wrong.
    public void speakProblem(String text) {
        throw new UnsupportedOperationException("unfinished");
    }
}
