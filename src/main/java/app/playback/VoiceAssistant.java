package app.playback;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import app.launcher.ActivityTaskHandle;
import app.launcher.LaunchContext;
import app.launcher.TaskRunnable;
import app.launcher2.LauncherLayouts;
import app.launcher2.LauncherState;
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
    /** The last session that listened for the wake word rather than for a command. */
    public ActivityTaskHandle wakeSession;
    /** The home screen is in front (HomeActivity's onResume / onPause). */
    public boolean homeInFront;
    /** The last "followup" session. */
    public ActivityTaskHandle followSession;
    public volatile String error;

    private VoiceAssistant(Context context) {
        this.context = context;
        mic = new VoiceMic(context);
        engine = new VoiceEngine(context);
        tts = new VoiceTtsEngine(context);
        // The audio state is logged from start for ten minutes (TaskRunnable 12 re-posts itself).
        Runnable[] audioLog = new Runnable[1];
        // The task gets the array, so it can post its own instance again.
        audioLog[0] = new TaskRunnable(context, handler, audioLog, 12);
        handler.post(audioLog[0]);
    }

    // One per application object, so a new Application never talks through an old one's context.
    public static synchronized VoiceAssistant of(Context context) {
        Context app = context.getApplicationContext();
        // getApplicationContext may return null for a context not yet attached; the given one is
        // used then.
        if (app == null) app = context;
        // Compared by identity: a new application context replaces the assistant, with its own mic
        // and engines.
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
        hear(new ActivityTaskHandle(this));
    }

    // Opens the mic for session h; a wake session that can't open it stays silent (it would retry).
    public void hear(ActivityTaskHandle h) {
        // A negative engine status means registration is done again before each session.
        if (engine.status < 0) engine.register(null);
        // Set before the mic starts and cleared if it fails, so a failed start leaves no session
        // open.
        session = h;
        if (!mic.start(h)) {
            session = null;
            error = "开不了麦克风";
            if (h != wakeSession) speakProblem(error);
        }
    }

    public void homeShown(boolean front) {
        homeInFront = front;
        updateWake();
    }

    /**
     * 语音唤醒: while on, wake sessions follow one another as long as the home screen is in front, or
     * with «在其他应用上也能唤醒» also behind other apps (with the notification), but not with the
     * screen off or during a call. Otherwise a wake session still open is stopped.
     */
    public void updateWake() {
        LauncherState st = ConfigProvider.get();
        // Behind other apps, the screen must be on and the audio mode normal; ringing or a call is
        // any other mode.
        boolean behind = !homeInFront && st.anywhereEnabled
                && context.getSystemService(PowerManager.class).isInteractive()
                && mic.audioManager.getMode() == AudioManager.MODE_NORMAL;
        boolean on = st.voiceWakeEnabled && (homeInFront || behind);
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (on && behind) {
            Notification.Builder b = new Notification.Builder(context);
            // Channels exist from API 26. Creating the same channel again does nothing new, so it
            // is done on every update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel("wake", "语音唤醒", NotificationManager.IMPORTANCE_LOW));
                b = new Notification.Builder(context, "wake");
            }
            // One fixed id, so each update replaces the same notification and cancel removes it.
            nm.notify(1999, b.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                    .setContentTitle("野菜在听唤醒词").setOngoing(true).build());
        } else {
            nm.cancel(1999);
        }
        // Only when no session is open; a command or follow-up session in progress is not
        // replaced.
        if (on && session == null) {
            ActivityTaskHandle h = new ActivityTaskHandle(this);
            // 唤醒灵敏度: from 最严 to 最灵敏 a sentence must be 14 down to 6 dB over the noise floor.
            h.detector.margin = 14 - 2 * LauncherLayouts.sensitivityLevel(st.sensitivity, 1);
            wakeSession = h;
            hear(h);
        } else if (!on && session != null && session == wakeSession) {
            session = null;
            mic.stop();
        }
    }

    // On the main thread once the session's listening ended (RefreshTask 0).
    public void endListening(ActivityTaskHandle h) {
        // A late end from a session already replaced is ignored.
        if (session != h) return;
        session = null;
        mic.stop();
        // Recognition runs only for outcome 1, on the engine's worker thread; any other outcome
        // ends here.
        if (h.outcome != 1) {
            // Silence only starts the next wake session, or ends a follow-up quietly; a mic that
            // stopped delivering ends waking.
            if (h == followSession && h.outcome == 2) {
                wakeLog.finishPending("没开口，不听了");
                updateWake();
            } else if (h != wakeSession) speakProblem(h.outcome == 2 ? "没听到" : "麦克风没声音了");
            else if (h.outcome == 2) updateWake();
            return;
        }
        engine.worker.execute(new TaskRunnable(h, h, h, 5));
    }

    // The engine's text; a song request is played in the music app chosen for the desktop.
    public void onHeard(ActivityTaskHandle h, String text) {
        if (h == wakeSession) {
            // Another sentence is only counted, and waking listens on.
            if (!text.startsWith(wakeWord)) {
                // Empty text is not counted as another sentence.
                if (!text.isEmpty()) wakeLog.otherCount++;
                updateWake();
                return;
            }
            wakeLog.wakeCount++;
            wakeLog.beginEntry("wake", System.currentTimeMillis());
            // e.g. wake word 你好野菜 and 你好野菜，放晴天 leave 放晴天.
            text = text.substring(wakeWord.length()).replaceFirst("^[\\p{P}\\s]+", "");
            // The wake word alone: the next sentence is the command, after «我在» if the reply mode says so.
            if (text.isEmpty()) {
                // The new handle is not the wake session, so its sentence skips the wake-word
                // check.
                new SpeechTrigger(this, ConfigProvider.get().replyMode ? "我在" : "", new ActivityTaskHandle(this));
                return;
            }
        }
        if (text.isEmpty()) {
            speakProblem("没听清");
            return;
        }
        wakeLog.appendNote("「" + text + "」");
        // «没事了» or «退下» ends a follow-up quietly.
        if (h == followSession && text.matches("(没事了|退下)\\p{P}*")) {
            wakeLog.finishPending("不听了");
            updateWake();
            return;
        }
        SearchRequest request = SearchRequest.parse(text);
        if (request == null) {
            // A song request is done in one sentence; anything else is followed up with 连续对话 on.
            wakeLog.finishPending("不是点歌");
            listenOn("", ConfigProvider.get().continuousDialog);
            return;
        }
        String pkg = ConfigProvider.get().musicApp;
        // musicApp must not be null; empty means none was chosen.
        if (pkg.isEmpty()) {
            speakProblem("先在桌面上选一个音乐软件");
            return;
        }
        String appName = YecaiApp.instance.repository.getLabel(pkg).toString();
        // Replaces any earlier player and starts its first strategy at once.
        songPlayer = new SongPlayer(context, request, pkg, new LaunchContext(pkg, this, request, appName));
        songPlayer.tryNextStrategy();
    }

    // A result: said only while «念出结果» is on; it closes the session's log entry.
    public void speak(String text) {
        wakeLog.finishPending(text);
        // false: a result never opens a follow-up; the wake listener follows if on.
        listenOn(ConfigProvider.get().speakResults ? text : "", false);
    }

    // Says what went wrong, whatever «念出结果» says.
    public void speakProblem(String text) {
        wakeLog.finishPending(text);
        listenOn(text, false);
    }

    // Says text; once said, followUp opens a "followup" session, which waits up to 8 s (80 frames);
    // without it the wake listener (when on) follows.
    private void listenOn(String text, boolean followUp) {
        ActivityTaskHandle next = null;
        if (followUp) {
            wakeLog.beginEntry("followup", System.currentTimeMillis());
            // Kept in followSession, so endListening and onHeard can tell the follow-up apart.
            next = followSession = new ActivityTaskHandle(this);
            next.detector = new ThresholdDetector(80, true);
        }
        new SpeechTrigger(this, text, next);
    }
}
