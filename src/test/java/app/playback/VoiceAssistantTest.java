/*
 * End-to-end checks of the voice assistant under Robolectric. A fake engine service is bound under
 * the engine's component and returns preset text, a fake music app exposes a media session, and a
 * synthetic PCM source feeds the microphone. Each test starts listening by the trial button, the
 * wake word on the home screen or the dock key, then pumps the main looper through waitFor until
 * the spoken text or the wake log shows the outcome. The static helpers are also used by
 * SongPlayerTest and VoiceMicTest.
 */
package app.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import apps.MusicApp;
import apps.VoiceEngineApp;
import app.launcher.ActivityTaskHandle;
import app.media.AudioStateDescriber;
import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.YecaiApp;
import membership.TrialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VoiceAssistantTest {
    // Loops the main looper (100 ms of its clock a turn) until done holds, for at most 5 s.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The 5 s deadline is wall-clock time, while each turn advances the looper's own clock by
        // 100 ms so delayed work runs; the 5 ms sleep gives worker threads real time to progress.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    // The engine app and a music app with its session, as the system would show them.
    static VoiceEngineApp engineApp(Application app) {
        VoiceEngineApp engine = new VoiceEngineApp();
        // Binding to this component name now connects to the fake engine, so the assistant talks
        // to it without a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("cn.wayecai.voice", "cn.wayecai.voice.EngineService"), engine);
        return engine;
    }

    static MusicApp musicApp(Application app, String pkg) throws Exception {
        // A real MediaSession's token backs the controller; adding it to the session manager's
        // shadow lists it as an active session of pkg.
        MediaController session = new MediaController(app, new MediaSession(app, pkg).getSessionToken());
        shadowOf(session).setPackageName(pkg);
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(session);
        return new MusicApp(session, shadowOf(session)::setMetadata);
    }

    // 16-bit PCM: bytes at a constant amplitude, then 2 s of silence, over and over.
    static ShadowAudioRecord.AudioRecordSource pcm(int amplitude, long bytes) {
        long[] at = {0};
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int n, boolean blocking) {
                // The level is chosen once per read from the running byte position: with bytes =
                // 64000, positions 0 to 63999 get the amplitude and 64000 to 127999 silence, then
                // the cycle repeats; with bytes = 0 every read is silent.
                int a = at[0] % (bytes + 64000) < bytes ? amplitude : 0;
                at[0] += n;
                for (int i = 0; i < n; i += 2) {
                    // Little-endian samples: amplitude 8000 (0x1F40) is written as 0x40 then 0x1F.
                    b[off + i] = (byte) a;
                    b[off + i + 1] = (byte) (a >> 8);
                }
                // Always fills the whole request, so reads never come back short.
                return n;
            }
        };
    }

    // The engine hears text said over two seconds of speech; the desktop's music app has 晴天.
    static MusicApp songRequest(VoiceEngineApp engine, String text) throws Exception {
        engine.nextText = text;
        MusicApp music = musicApp(RuntimeEnvironment.getApplication(), "com.example.music");
        music.songs.put("晴天", "周杰伦");
        // Session access on and this package chosen as the music app, so the request is sent to
        // it.
        YecaiApp.instance.mediaLibrary.sessionAccess = true;
        YecaiApp.instance.stateStore.state().musicApp = "com.example.music";
        // 20 × 3200 = 64000 bytes, which the pcm helper puts at 2 s, of speech followed by 2 s of
        // silence.
        ShadowAudioRecord.setSource(pcm(8000, 20 * 3200));
        return music;
    }

    @Test
    public void trialListensAndPlaysTheRequestedSongInTheMusicApp() throws Exception {
        VoiceEngineApp engine = engineApp(RuntimeEnvironment.getApplication());
        MusicApp music = songRequest(engine, "放周杰伦的晴天");
        VoiceAssistant voice = YecaiApp.instance.voiceAssistant;
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // The language must be added before init is reported, as in SongPlayerTest.
        shadowOf(voice.tts.speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // «试一下» of the voice page.
        new TrialListener(voice, 1).onClick(null);
        waitFor(() -> "正在放：晴天 · 周杰伦".equals(shadowOf(voice.tts.speech).getLastSpokenText()));

        // 28 × 3200 = 89600 bytes reach the engine: the 64000 bytes of speech plus 25600 bytes of
        // the silence after it.
        assertEquals(28 * 3200, engine.heardBytes);
        assertEquals("[周杰伦 晴天]", music.searches.toString());
        // The log text is also the failure message, so a mismatch shows the whole history.
        assertTrue(voice.wakeLog.describe(), voice.wakeLog.describe()
                .endsWith("设置页「试一下」 → 「放周杰伦的晴天」 → 正在放：晴天 · 周杰伦"));
        // The audio-state debug log must have recorded the media volume during the run.
        assertTrue(AudioStateDescriber.debugLog.toString().contains("媒体音量"));
    }

    @Test
    public void wakeWordOnTheHomeScreenOpensTheCommandOtherSentencesAreOnlyCounted() throws Exception {
        VoiceEngineApp engine = engineApp(RuntimeEnvironment.getApplication());
        MusicApp music = songRequest(engine, "你好野菜放周杰伦的晴天");
        // Wake listening is switched on before HomeActivity starts, so listening begins once the
        // home screen is shown.
        YecaiApp.instance.stateStore.state().voiceWakeEnabled = true;
        // 连续对话: a song, done in one sentence, is not followed up.
        YecaiApp.instance.stateStore.state().continuousDialog = true;
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        VoiceAssistant voice = YecaiApp.instance.voiceAssistant;
        WakeLog log = voice.wakeLog;
        // The first sentence carries the wake word, so it is logged as a wake and its command
        // plays the song.
        waitFor(() -> log.describe().endsWith("唤醒 → 「放周杰伦的晴天」 → 正在放：晴天 · 周杰伦"));
        // From here the engine hears the command without the wake word; such a sentence is only
        // counted, not acted on.
        engine.nextText = "放周杰伦的晴天";
        waitFor(() -> log.otherCount == 1);
        assertEquals(1, log.wakeCount);
        // Still one search: the counted sentence started no second playback.
        assertEquals("[周杰伦 晴天]", music.searches.toString());
        // Covered by another app: nothing listens.
        home.pause();
        // Pausing the home screen stops the microphone.
        assertFalse(voice.mic.running);
        // A wake sentence still being recognised is done with first.
        voice.engine.worker.submit(() -> null).get();
        ShadowLooper.idleMainLooper();
        // Another sentence is followed up; «没事了» ends that quietly, and waking listens on.
        voice.onHeard(new ActivityTaskHandle(voice), "几点了");
        engine.nextText = "没事了";
        home.resume();
        waitFor(() -> log.describe().endsWith("连续对话 → 「没事了」 → 不听了"));
        // After the quiet ending, the wake session becomes the current one again.
        waitFor(() -> voice.session != null && voice.session == voice.wakeSession);
        // A follow-up that hears nothing for 8 s ends as quietly.
        home.pause();
        // From now on the mic hears only silence, so the follow-up gets no speech at all.
        ShadowAudioRecord.setSource(pcm(0, 0));
        voice.onHeard(new ActivityTaskHandle(voice), "几点了");
        waitFor(() -> log.describe().endsWith("连续对话 → 没开口，不听了"));
        // 80 × 3200 = 256000 bytes, at the 32000 bytes a second implied by the pcm helper, is the
        // 8 s of silence the follow-up recorded.
        assertEquals(80 * 3200, voice.followSession.audio.size());
    }

    @Test
    public void wakeLogKeepsTheLastSixAndMarksAnInterruptedSession() throws Exception {
        // Silence throughout, so no session here ever hears speech.
        ShadowAudioRecord.setSource(pcm(0, 0));
        engineApp(RuntimeEnvironment.getApplication());
        VoiceAssistant voice = YecaiApp.instance.voiceAssistant;
        // The dock's voice key on the home screen.
        ArrayList<View> key = new ArrayList<>();
        // The first bar is the dock; its key is found by the text 语音.
        Robolectric.buildActivity(HomeActivity.class).setup().get().workspace.bars.get(0)
                .findViewsWithText(key, "语音", View.FIND_VIEWS_WITH_TEXT);
        key.get(0).performClick();
        // A second listen right after the key press: the log marks the dock session as interrupted
        // and this one as still running.
        voice.listen("task");
        WakeLog log = voice.wakeLog;
        assertTrue(log.describe(), log.describe().matches(".*点 Dock 语音键 → 被下一句打断；\\S+ 自动化 → （还在进行）"));
        // Nothing is said: the session ends by itself.
        waitFor(() -> voice.session == null);
        assertTrue(log.describe(), log.describe().endsWith("自动化 → 没听到"));
        // Six more events fill the six-entry history, pushing the earlier sessions out, while the
        // summary still reports 0 wake-word hits.
        for (int i = 0; i < 6; i++) log.logEvent(0L, "wake", "打开导航");
        assertEquals(6, log.history.size());
        assertTrue(log.describe(), log.describe().startsWith("这次开机唤醒词认出 0 次；最近：") && !log.describe().contains("自动化"));
    }
}
