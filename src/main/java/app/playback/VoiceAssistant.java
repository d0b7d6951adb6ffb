package app.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.launcher.ActivityTaskHandle;
import membership.ConfigProvider;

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
    // The saved wake word; the voice page's editor changes both.
    public String wakeWord = ConfigProvider.get().voiceWord;
    /** The song request in progress, if any. */
    public SongPlayer songPlayer;
    public volatile String error;

    private VoiceAssistant(Context context) {
        this.context = context;
        mic = new VoiceMic(context);
        engine = new VoiceEngine(context);
        tts = new VoiceTtsEngine(context);
    }

    // One per application object, so a new Application never talks through an old one's context.
    public static synchronized VoiceAssistant of(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        if (instance == null || instance.context != app) instance = new VoiceAssistant(app);
        return instance;
    }

    /** Null before the first of(). */
    public static synchronized VoiceAssistant current() {
        return instance;
    }

    /** The last failure of the assistant, null when none. */
    public String lastError() {
        return error;
    }

    public int micCount() {
        return mic.inputDevices().size();
    }

    // Listens for one sentence; source says who asked. The mic hands its frames to the session.
    public void listen(String source) {
        if (!mic.start(new ActivityTaskHandle(this))) {
            error = "开不了麦克风";
            speakProblem(error);
        }
    }

    public void speak(String text) {
        tts.speak(text);
    }

    // Says what went wrong.
    public void speakProblem(String text) {
        tts.speak(text);
    }
}
