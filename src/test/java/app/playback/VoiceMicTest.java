/*
 * Runs VoiceMic's capture loop against Robolectric's audio-record shadow. The source provider
 * decides per recording source whether the fake PCM is silent. The tests check which mode the mic
 * settles on, what it saves under the cfg preference, its switch notice and its level history, and
 * the warning it posts when every source stays silent.
 */
package app.playback;

import static app.playback.VoiceAssistantTest.pcm;
import static app.playback.VoiceAssistantTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;

import app.launcher.ActivityTaskHandle;
import app.media.AudioStateDescriber;
import cn.wayecai.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class VoiceMicTest {
    @Test
    public void captureLoopMeasuresLevelsAndSavesTheSourceItSwitchedTo() throws Exception {
        // The voice-recognition source (6) is silent on this car; the plain microphone (1) hears.
        ShadowAudioRecord.setSourceProvider(record -> pcm(1000, record.getAudioSource() == MediaRecorder.AudioSource.VOICE_RECOGNITION ? 0 : Long.MAX_VALUE));
        VoiceMic mic = YecaiApp.instance.voiceAssistant.mic;
        assertTrue(mic.start(null));
        // -31.0 sits just under the tone's -30.3 dBFS, so this waits until a switched source is
        // actually heard.
        waitFor(() -> mic.lastLevel > -31.0);
        mic.stop();
        // The mic ends on mode 2 and saves that same value, so the next start uses it.
        assertEquals(2, mic.mode);
        assertEquals(2, mic.prefs.getInt("cfg", 0));
        assertEquals("原来的「语音识别通道 + 系统音效」录到的全是静音，已自动换成「普通麦克风通道」", mic.switchNotice);
        // 1000 of 32768 is -30.3 dBFS; the silent frames fall in the same 10-second slot.
        assertEquals(-30.3, mic.levelWindow.maxes[5], 0.05);
        // The silent frames before the switch leave -120.0 as that slot's minimum.
        assertEquals(-120.0, mic.levelWindow.mins[5], 0.0);
    }

    @Test
    public void allSilentSourcesWarnAndGoBackToTheSavedOne() throws Exception {
        // No source ever hears anything.
        ShadowAudioRecord.setSource(pcm(0, 0));
        AudioStateDescriber.debugLog.clear();
        VoiceAssistant voice = YecaiApp.instance.voiceAssistant;
        VoiceMic mic = voice.mic;
        // A listener is passed this time; the warning is posted through the handler rather than
        // with a null listener.
        ActivityTaskHandle listener = new ActivityTaskHandle(voice);
        assertTrue(mic.start(listener));
        // Three switches (0 → 1 → 2 → 3) at most, then 300 silent frames warn on the handler.
        waitFor(() -> AudioStateDescriber.debugLog.toString().contains("麦克风收到的全是 0"));
        assertEquals(3, mic.mode);
        assertEquals(3, mic.state);
        // Stopping after every source failed goes back to mode 0, saves 0 and clears the notice.
        mic.stop();
        assertEquals(0, mic.mode);
        assertEquals(0, mic.prefs.getInt("cfg", 0));
        assertEquals("", mic.switchNotice);
    }
}
