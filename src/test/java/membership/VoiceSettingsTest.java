/*
 * Robolectric tests for the voice settings page, opened with the "voice" tag. They find rows by
 * the first text inside each child of the page content, then click chips, rows, sliders and dialog
 * items. Results are checked in the live LauncherState, in state read back through a new
 * StateStore, in toasts, and on the VoiceAssistant's speech engine and microphone. Speech engines,
 * installed apps, permissions and audio input are all faked with Robolectric shadows. Tests that
 * touch the speaking rows call ttsReady after opening the page.
 */
package membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import app.playback.VoiceAssistant;
import app.playback.VoiceMic;
import app.playback.VoiceTtsEngine;
import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class VoiceSettingsTest {
    /**
     * Builds and resumes a settings activity on the voice page and returns that page.
     */
    private static VoiceSettings open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("tag", "voice")).setup().get();
        return (VoiceSettings) activity.page;
    }

    // The TTS engine answers: it speaks Chinese, so the speaking rows show.
    private static void ttsReady() {
        // Marks Chinese as available, then fires the engine's init callback with success, as a
        // real engine would once bound.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        shadowOf(VoiceAssistant.current().tts.speech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /**
     * Registers a package plus a launcher activity with a fixed label, so launcher-activity
     * queries return it under that name.
     */
    private static void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(YecaiApp.instance.getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        ri.nonLocalizedLabel = label;
        shadowOf(YecaiApp.instance.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
    }

    private static LauncherState state() {
        return YecaiApp.instance.stateStore.state();
    }

    // What a restart would read back.
    private static LauncherState saved() {
        // Builds a separate store with null as its second argument, so the values come from what
        // was saved, not from the live object.
        return new StateStore(YecaiApp.instance, null).state();
    }

    // The page's block that starts with text (a row), or offset blocks after it (a choice's chips).
    private static View row(VoiceSettings page, String text, int offset) {
        for (int i = 0; i < page.content.getChildCount(); i++) {
            if (text.equals(firstText(page.content.getChildAt(i)))) return page.content.getChildAt(i + offset);
        }
        throw new AssertionError("no " + text);
    }

    private static ViewGroup row(VoiceSettings page, String title) {
        return (ViewGroup) row(page, title, 0);
    }

    private static String value(VoiceSettings page, String title) {
        // A row's second child holds its current value.
        return ((TextView) row(page, title).getChildAt(1)).getText().toString();
    }

    private static TextView chip(VoiceSettings page, String title, String label) {
        // A choice's chips sit in the first child of the block right after its title row.
        ViewGroup chips = (ViewGroup) ((ViewGroup) row(page, title, 1)).getChildAt(0);
        for (int i = 0; i < chips.getChildCount(); i++) {
            if (label.equals(((TextView) chips.getChildAt(i)).getText().toString())) return (TextView) chips.getChildAt(i);
        }
        throw new AssertionError("no " + label);
    }

    private static void clickRow(VoiceSettings page, String title) {
        ViewGroup row = row(page, title);
        // The row's last child is its clickable action.
        row.getChildAt(row.getChildCount() - 1).performClick();
    }

    /**
     * Follows first children down until it reaches a TextView; an empty group or a non-text leaf
     * gives null.
     */
    private static String firstText(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        if (v instanceof ViewGroup && ((ViewGroup) v).getChildCount() > 0) return firstText(((ViewGroup) v).getChildAt(0));
        return null;
    }

    private static boolean chosen(TextView chip) {
        // A chip counts as chosen when its text is opaque white.
        return chip.getCurrentTextColor() == 0xFFFFFFFF;
    }

    @Test
    public void wakeNeedsTheVoiceAppThenSwitchesOnAndIsSaved() {
        chip(open(), "语音唤醒", "开").performClick();
        // Without the voice app installed, the switch is refused with a toast and the state stays
        // off.
        assertEquals("语音唤醒要先装「野菜语音」：到「车机工具」里装", ShadowToast.getTextOfLatestToast());
        assertFalse(state().voiceWakeEnabled);

        install("cn.wayecai.voice", "野菜语音");
        // Robolectric makes binds to this action fail, so switching wake on does not need the
        // recognizer to run.
        shadowOf(YecaiApp.instance).declareActionUnbindable("cn.wayecai.voice.RECOGNIZE");
        VoiceSettings page = open();
        chip(page, "语音唤醒", "开").performClick();
        assertTrue(state().voiceWakeEnabled);
        assertTrue(saved().voiceWakeEnabled);
        assertTrue(chosen(chip(page, "语音唤醒", "开")));
        // Turning wake on leaves the other-apps option on its default of off.
        assertTrue(chosen(chip(page, "在其他应用上也能唤醒", "关")));
    }

    @Test
    public void microphoneRowAsksAndShowsTheGrant() {
        VoiceSettings page = open();
        clickRow(page, "麦克风");
        // Idling lets the row's permission request reach the activity.
        ShadowLooper.idleMainLooper();
        assertEquals("android.permission.RECORD_AUDIO",
                shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(page.activity).grantPermissions("android.permission.RECORD_AUDIO");
        // Robolectric does not deliver the permission result itself, so the grant is passed in by
        // hand with request code 5.
        page.activity.onRequestPermissionsResult(5, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("✓ 好了", value(page, "麦克风"));
    }

    @Test
    public void speedSliderSavesItsValue() {
        VoiceSettings page = open();
        ttsReady();
        SeekBar bar = (SeekBar) row(page, "播报语速", 1);
        // The slider starts at 50 %, so progress 150 means a speed of 200 %.
        bar.setProgress(200 - 50);
        // The value is saved when tracking stops, so the stop callback is fired by hand after
        // setProgress.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(200, state().ttsSpeed);
        assertEquals(200, saved().ttsSpeed);
        assertEquals("200%", value(page, "播报语速"));
        // 200 % matches no speaking style, so none is marked.
        for (Object[] style : LauncherState.styles) assertFalse(chosen(chip(page, "说话风格", (String) style[0])));
    }

    @Test
    public void speakingStyleSetsSpeedAndPitch() {
        VoiceSettings page = open();
        ttsReady();
        assertTrue(chosen(chip(page, "说话风格", "标准")));
        // The calm style sets speed 100 and pitch 90, and the marked chip moves to it from the
        // default.
        chip(page, "说话风格", "沉稳").performClick();
        assertEquals(100, saved().ttsSpeed);
        assertEquals(90, saved().ttsPitch);
        assertTrue(chosen(chip(page, "说话风格", "沉稳")));
        assertFalse(chosen(chip(page, "说话风格", "标准")));
        assertEquals("90%", value(page, "播报音调"));
        clickRow(page, "试听");
        // The preview row speaks a fixed sample sentence through the assistant's engine.
        assertEquals("现在晴，23 度。下一首：晴天。", shadowOf(VoiceAssistant.current().tts.speech).getLastSpokenText());
    }

    @Test
    public void navigationMapChoiceIsSavedAndShown() {
        install("com.autonavi.amapauto", "高德地图");
        YecaiApp.instance.repository.reloadApps();
        VoiceSettings page = open();
        clickRow(page, "导航用的地图");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Automatic is listed first and marked as current, followed by each installed map app.
        assertEquals(Arrays.asList("自动　← 现在用的", "高德地图"), Arrays.asList(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(1);
        assertEquals("com.autonavi.amapauto", saved().navMapChoice);
        assertEquals("高德地图", value(page, "导航用的地图"));
    }

    @Test
    public void wakeWordEditorRefusesAnInvalidWord() {
        VoiceSettings page = open();
        // Two characters, a mix of Latin letters and Chinese, and five characters each break the
        // four-character rule, so every one gets the same toast and the word is unchanged.
        for (String word : new String[]{"你好", "hello野菜", "你好小野菜"}) {
            editWakeWord(page, word);
            assertEquals("唤醒词要四个汉字", ShadowToast.getTextOfLatestToast());
            assertEquals("你好野菜", state().voiceWord);
        }
        // Surrounding spaces are trimmed before the check, so the word is accepted and stored
        // without them.
        editWakeWord(page, " 芝麻开门 ");
        assertEquals("芝麻开门", saved().voiceWord);
        assertEquals("芝麻开门", VoiceAssistant.current().wakeWord);
        assertEquals("「芝麻开门」", value(page, "唤醒词"));
    }

    private static void editWakeWord(VoiceSettings page, String word) {
        clickRow(page, "唤醒词");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0)).setText(word);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void engineListIsProbedOnceAndTheChosenEngineSpeaks() {
        // Two speech engines are registered as services answering the TTS service intent, each
        // with a label.
        for (String[] e : new String[][]{{"com.iflytek.tts", "讯飞语音"}, {"com.google.android.tts", "谷歌语音"}}) {
            ResolveInfo ri = new ResolveInfo();
            ri.serviceInfo = new ServiceInfo();
            ri.serviceInfo.packageName = e[0];
            ri.serviceInfo.nonLocalizedLabel = e[1];
            ri.serviceInfo.applicationInfo = new ApplicationInfo();
            shadowOf(YecaiApp.instance.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ri);
        }
        VoiceSettings page = open();
        VoiceTtsEngine tts = VoiceAssistant.current().tts;
        // Each engine is opened in turn; the page redraws once both have answered.
        for (int i = 0; i < 2; i++) {
            assertTrue(tts.loading);
            // Each engine is checked through the most recently created TextToSpeech, and its init
            // callback is fired by hand.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        assertFalse(tts.loading);
        assertEquals(2, tts.voiceMap.size());
        clickRow(page, "播报引擎");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("系统默认", "讯飞语音", "谷歌语音"), Arrays.asList(shadowOf(dialog).getItems()));
        // Index 0 is the system default, so index 2 is the second engine.
        shadowOf(dialog).clickOnItem(2);
        assertEquals("com.google.android.tts", saved().engineChoice);
        // The engine the speech object was asked to use is read from TextToSpeech's private field
        // by reflection.
        assertEquals("com.google.android.tts", ReflectionHelpers.getField(tts.speech, "mRequestedEngine"));
        assertEquals("谷歌语音", value(page, "播报引擎"));
    }

    @Test
    public void micTestKeepsTheClearestMicrophone() throws Exception {
        // Two input devices besides the system default, so the trial compares three microphones.
        AudioDeviceInfo sco = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_SCO).build();
        AudioDeviceInfo headset = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADSET).build();
        shadowOf(YecaiApp.instance.getSystemService(AudioManager.class)).setInputDevices(Arrays.asList(sco, headset));
        // The system default is fair, the Bluetooth mic faint, the headset loud.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buf, int off, int len, boolean blocking) {
                String key = VoiceAssistant.current().mic.selectedKey;
                // The amplitude depends on which microphone is currently selected: an empty key is
                // the system default at 1000, the headset gives 8000 and any other device 300.
                int amp = key.isEmpty() ? 1000 : key.equals(VoiceMic.deviceKey(headset)) ? 8000 : 300;
                // Each sample is written as 16-bit little-endian, low byte first; an odd trailing
                // byte is left untouched.
                for (int i = off; i + 1 < off + len; i += 2) {
                    buf[i] = (byte) amp;
                    buf[i + 1] = (byte) (amp >> 8);
                }
                try {
                    // A short sleep per read keeps the recording thread from spinning through the
                    // buffer.
                    Thread.sleep(2);
                } catch (InterruptedException ignored) {
                }
                return len;
            }
        });
        VoiceSettings page = open();
        ((ViewGroup) row(page, "试一下").getChildAt(0)).getChildAt(1).performClick();
        // Confirming the dialog starts the trial.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VoiceMic mic = VoiceAssistant.current().mic;
        // Each round's mic thread records for real; the page's 2-second timer is run by hand.
        for (int i = 0; i < 10 && !mic.trialDone; i++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        assertTrue(mic.trialDone);
        assertEquals(VoiceMic.deviceKey(headset), mic.selectedKey);
        assertEquals(VoiceMic.deviceKey(headset), mic.prefs.getString("dev", ""));
        assertEquals("以后用「有线耳麦（robolectric）」", ShadowToast.getTextOfLatestToast());
        // The readings match 20·log10(amplitude/32768) rounded: 1000 gives about -30.3, 300 about
        // -40.8 and 8000 about -12.2, so the headset is kept as the loudest.
        assertEquals("系统默认 -30 dB、蓝牙通话麦（robolectric） -41 dB、有线耳麦（robolectric） -12 dB", mic.lastTrial);
    }
}
