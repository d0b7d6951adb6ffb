package app.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.launcher.ActivityTaskHandle;
import app.launcher.LaunchContext;
import app.launcher.TaskRunnable;
import cn.wayecai.launcher.YecaiApp;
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
    public final WakeLog wakeLog = new WakeLog();
    // The saved wake word; the voice page's editor changes both.
    public String wakeWord = ConfigProvider.get().voiceWord;
    /** The song request in progress, if any. */
    public SongPlayer songPlayer;
    /** The listening session in progress, null when none. */
    public ActivityTaskHandle session;
    public volatile String error;

    private VoiceAssistant(Context context) {
        this.context = context;
        mic = new VoiceMic(context);
        engine = new VoiceEngine(context);
        tts = new VoiceTtsEngine(context);
        // The audio state is logged from start for ten minutes (TaskRunnable 12 re-posts itself).
        Runnable[] audioLog = new Runnable[1];
        audioLog[0] = new TaskRunnable(context, handler, audioLog, 12);
        handler.post(audioLog[0]);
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

    /**
     * Listens for one sentence; source says who asked (WakeLog.beginEntry). A session still open
     * is cut off: the mic's frames go to the new one.
     */
    public void listen(String source) {
        wakeLog.beginEntry(source, System.currentTimeMillis());
        if (engine.status < 0) engine.register(null);
        ActivityTaskHandle h = new ActivityTaskHandle(this);
        session = h;
        if (!mic.start(h)) {
            session = null;
            error = "开不了麦克风";
            speakProblem(error);
        }
    }

    // On the main thread once the session's listening ended (RefreshTask 0).
    public void endListening(ActivityTaskHandle h) {
        if (session != h) return;
        session = null;
        mic.stop();
        if (h.outcome != 1) {
            speakProblem(h.outcome == 2 ? "没听到" : "麦克风没声音了");
            return;
        }
        engine.worker.execute(new TaskRunnable(h, h, h, 5));
    }

    // The engine's text; a song request is played in the music app chosen for the desktop.
    public void onHeard(String text) {
        if (text.isEmpty()) {
            speakProblem("没听清");
            return;
        }
        wakeLog.appendNote("「" + text + "」");
        SearchRequest request = SearchRequest.parse(text);
        if (request == null) {
            wakeLog.finishPending("不是点歌");
            return;
        }
        String pkg = ConfigProvider.get().musicApp;
        if (pkg.isEmpty()) {
            speakProblem("先在桌面上选一个音乐软件");
            return;
        }
        String appName = YecaiApp.instance.repository.getLabel(pkg).toString();
        songPlayer = new SongPlayer(context, request, pkg, new LaunchContext(pkg, this, request, appName));
        songPlayer.tryNextStrategy();
    }

    // A result: said only while «念出结果» is on; it closes the session's log entry.
    public void speak(String text) {
        wakeLog.finishPending(text);
        if (ConfigProvider.get().speakResults) tts.speak(text);
    }

    // Says what went wrong, whatever «念出结果» says.
    public void speakProblem(String text) {
        wakeLog.finishPending(text);
        tts.speak(text);
    }
}
