/*
 * Drives SongPlayer directly with one parsed request against a fake music app and checks how its
 * strategy chain ends. A plain package is searched, then opened by its launcher activity with a
 * spoken notice. The vendor package instead gets a broadcast that is sent twice before the
 * not-found line is spoken. The @Before step readies speech and media-session access, and play
 * wires the player into the shared VoiceAssistant before starting the first strategy.
 */
package app.playback;

import static app.playback.VoiceAssistantTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.speech.tts.TextToSpeech;

import apps.MusicApp;
import app.launcher.LaunchContext;
import cn.wayecai.launcher.YecaiApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SongPlayerTest {
    final Application app = RuntimeEnvironment.getApplication();
    VoiceAssistant voice;

    @Before
    public void speechAndSessionAccess() {
        voice = YecaiApp.instance.voiceAssistant;
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        // Reports a successful init through the captured listener, so speaking works and
        // getLastSpokenText has something to return.
        shadowOf(voice.tts.speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        YecaiApp.instance.mediaLibrary.sessionAccess = true;
    }

    SongPlayer play(String pkg, String appName) {
        // Both tests use this one request; the expected search string shows it split into artist
        // then title.
        SearchRequest request = SearchRequest.parse("放周杰伦的晴天");
        SongPlayer player = new SongPlayer(app, request, pkg, new LaunchContext(pkg, voice, request, appName));
        // Set before tryNextStrategy so the shared assistant points at this player while its
        // strategies run.
        voice.songPlayer = player;
        player.tryNextStrategy();
        return player;
    }

    @Test
    public void songNotFoundOpensTheAppAndSaysSo() throws Exception {
        MusicApp music = VoiceAssistantTest.musicApp(app, "com.example.music");
        ComponentName main = new ComponentName("com.example.music", "com.example.music.Main");
        // The package gets a MAIN/LAUNCHER activity, which is the component the test expects to be
        // started once the search finds nothing.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        SongPlayer player = play("com.example.music", "小橙音乐");
        // The chain ends on later looper turns, so finished is polled through waitFor rather than
        // read at once.
        waitFor(() -> player.finished);
        assertEquals("[周杰伦 晴天]", music.searches.toString());
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals("小橙音乐不能直接点歌，已打开，搜一下周杰伦的晴天", shadowOf(voice.tts.speech).getLastSpokenText());
    }

    @Test
    public void vendorIntentIsSentAgainAndEndsTheChain() throws Exception {
        MusicApp kugou = VoiceAssistantTest.musicApp(app, "com.kugou.android.auto");
        SongPlayer player = play("com.kugou.android.auto", "酷狗音乐");
        // Read right after tryNextStrategy returns and before any looper turn, so the first
        // broadcast goes out synchronously.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.byd.action.AUTOVOICE_SEARCH_PLUS", sent.getAction());
        assertEquals("com.kugou.android.auto.channel.byd.BYDBroadcastReceiver", sent.getComponent().getClassName());
        assertEquals("晴天", sent.getStringExtra("EXTRA_KEYWORDS_SEARCH"));
        assertEquals("周杰伦", sent.getStringExtra("EXTRA_ARTIST_SEARCH"));
        waitFor(() -> player.finished);
        // A second broadcast and no search inside the app: the resend ends the chain instead of
        // falling back to searching.
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        assertTrue(kugou.searches.isEmpty());
        assertEquals("酷狗音乐里没找到周杰伦的晴天", shadowOf(voice.tts.speech).getLastSpokenText());
    }
}
