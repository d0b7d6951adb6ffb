package app.playback;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.launcher2.LauncherState;
import membership.ConfigProvider;

/**
 * The system text-to-speech engines. builtinSpeak with a nativeVoice means the car's own engine
 * can't speak Chinese and «野菜播报» speaks instead.
 */
public final class VoiceTtsEngine implements TextToSpeech.OnInitListener {
    public final Context context;
    public volatile boolean loading;
    /** The voices of each engine probed so far, by engine key. */
    public final Map<String, Object> voiceMap = new HashMap<>();
    public volatile boolean builtinSpeak;
    public volatile Object nativeVoice;
    private volatile Runnable readyCallback;
    /** The engine chosen in the voice settings, or the system's default when none is. */
    public final TextToSpeech speech;
    private volatile boolean ready;

    public VoiceTtsEngine(Context context) {
        this.context = context;
        String engine = ConfigProvider.get().engineChoice;
        speech = new TextToSpeech(context, this, engine.isEmpty() ? null : engine);
    }

    // Ready means the engine is up and speaks Chinese; otherwise results are only shown.
    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS && speech.setLanguage(Locale.CHINA) >= TextToSpeech.LANG_AVAILABLE;
        Runnable callback = readyCallback;
        if (ready && callback != null) callback.run();
    }

    // Says text with the speed and pitch saved in the state; silent until ready.
    public void speak(String text) {
        if (!ready) return;
        LauncherState st = ConfigProvider.get();
        speech.setSpeechRate(st.ttsSpeed / 100f);
        speech.setPitch(st.ttsPitch / 100f);
        speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, "yecai");
    }

    // Run once the engine is ready; null clears it.
    public void setReadyCallback(Runnable callback) {
        readyCallback = callback;
    }

    public boolean isReady() {
        return ready;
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
