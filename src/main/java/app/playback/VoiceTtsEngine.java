package app.playback;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
    public volatile TextToSpeech speech;
    private volatile boolean ready;

    public VoiceTtsEngine(Context context) {
        this.context = context;
        reopen();
    }

    // (Re)opens the engine the voice settings name; ready again once it has answered.
    public void reopen() {
        TextToSpeech old = speech;
        // Cleared first, so speak() stays silent until the new engine's onInit.
        ready = false;
        builtinSpeak = false;
        nativeVoice = null;
        String engine = ConfigProvider.get().engineChoice;
        // An empty choice passes null, which opens the system's default engine.
        speech = new TextToSpeech(context, this, engine.isEmpty() ? null : engine);
        // The old engine shuts down only once the new one holds the field.
        if (old != null) old.shutdown();
    }

    // Ready means the engine is up and speaks Chinese; otherwise results are only shown.
    @Override
    public void onInit(int status) {
        // setLanguage gives 0 or more when the language is available, and a negative value when
        // its data is missing or unsupported.
        ready = status == TextToSpeech.SUCCESS && speech.setLanguage(Locale.CHINA) >= TextToSpeech.LANG_AVAILABLE;
        // The car's default engine can't speak Chinese: «野菜播报» speaks instead, once, if installed.
        if (!ready && !builtinSpeak && ConfigProvider.get().engineChoice.isEmpty()
                && VoiceEngine.hasPackage(context, "cn.wayecai.tts")) {
            builtinSpeak = true;
            TextToSpeech old = speech;
            speech = new TextToSpeech(context, this, "cn.wayecai.tts");
            old.shutdown();
            return;
        }
        if (ready && builtinSpeak) nativeVoice = speech.getVoice();
        Runnable callback = readyCallback;
        // A failed engine never runs the callback.
        if (ready && callback != null) callback.run();
    }

    // Says text with the speed, pitch and voice saved in the state; silent until ready.
    public void speak(String text) {
        if (!ready) return;
        LauncherState st = ConfigProvider.get();
        TextToSpeech tts = speech;
        // Saved in percent: 100 gives the normal rate, 150 one and a half times.
        tts.setSpeechRate(st.ttsSpeed / 100f);
        tts.setPitch(st.ttsPitch / 100f);
        // With no name match the engine keeps its current voice.
        for (Voice v : getVoices()) {
            if (v.getName().equals(st.voiceChoice)) tts.setVoice(v);
        }
        // QUEUE_FLUSH cuts off whatever is still being said.
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "yecai");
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
        ArrayList<String[]> rows = new ArrayList<>();
        for (TextToSpeech.EngineInfo info : speech.getEngines()) {
            rows.add(new String[]{info.name, info.label});
        }
        return rows;
    }

    // Opens each engine from keys[startIndex] on, one at a time, and keeps its Chinese voices.
    public void download(ArrayList<String> keys, int startIndex, Runnable onDone) {
        // With no keys left, or none given at all, onDone runs at once and loading ends.
        if (startIndex >= keys.size()) {
            loading = false;
            onDone.run();
            return;
        }
        String key = keys.get(startIndex);
        // A one-slot array lets the init lambda reach the engine being built.
        TextToSpeech[] probe = new TextToSpeech[1];
        probe[0] = new TextToSpeech(context, status -> {
            voiceMap.put(key, status == TextToSpeech.SUCCESS ? chineseVoices(probe[0]) : new ArrayList<Voice>());
            probe[0].shutdown();
            // The next engine opens only from this callback, so one probe is open at a time.
            download(keys, startIndex + 1, onDone);
        }, key);
    }

    /** The key of the system's default engine. */
    public String defaultEngine() {
        return speech.getDefaultEngine();
    }

    // The Chinese voices of the engine in use, in a fixed order so "音色 N" stays the same voice.
    public ArrayList<Voice> getVoices() {
        return chineseVoices(speech);
    }

    private static ArrayList<Voice> chineseVoices(TextToSpeech tts) {
        ArrayList<Voice> list = new ArrayList<>();
        // getVoices can give null, for example before the engine is ready.
        Set<Voice> voices = tts.getVoices();
        if (voices != null) {
            for (Voice v : voices) {
                if ("zh".equals(v.getLocale().getLanguage())) list.add(v);
            }
        }
        // The engine's set has no order; sorting by name fixes one.
        list.sort(Comparator.comparing(Voice::getName));
        return list;
    }
}
