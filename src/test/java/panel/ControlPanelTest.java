/*
 * Drives the home screen's tiles under Robolectric and checks their effects on the shadowed system
 * services. The tiles covered are the quick switches, brightness and volume steps, media keys and
 * host keys, along with the tap gate on app cells, the media and shortcut tiles, the float-map
 * hint link and memory cleaning. Each test fills the first state slots through home(), builds
 * HomeActivity, then clicks views found by tag ("@" plus a key) or by text. Idling the looper with
 * a duration advances its clock so delayed work runs, while waitFor polls for results that take
 * longer. Two nested shadows make Bluetooth switching and process killing fail.
 */
package panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.launcher2.ItemInfo;
import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.YecaiApp;
import floatmap.FloatHintView;
import floatmap.FloatMapCell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private HomeActivity home(ItemInfo... slots) {
        // Slots are written before the activity is built so its first layout includes them; slots
        // past the given ones keep whatever the state already held.
        for (int i = 0; i < slots.length; i++) YecaiApp.instance.stateStore.state().slots[i] = slots[i];
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static View find(View v, String text) {
        // Matching is by prefix and depth-first, so the first TextView whose text starts with the
        // given words wins.
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    // A slot's app view, found by its label.
    private static View cell(HomeActivity home, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // Cells are found by content description, not visible text, and get(0) throws if no cell
        // matches.
        home.workspace.grid.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    private static void click(HomeActivity home, String key) {
        // A key with no view tagged for it gives null here and a NullPointerException.
        home.workspace.findViewWithTag(key).performClick();
    }

    private static void installApp(String pkg, String category) {
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The MAIN filter's category decides how the package shows up: as a launchable app with
        // CATEGORY_LAUNCHER, or as a home app with CATEGORY_HOME.
        shadowOf(pm).addActivityIfNotPresent(cn);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(cn, filter);
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // This polls up to 100 times, 50 ms apart (about 5 seconds), running main-looper tasks
        // each round; the final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void quickKeysChangeTheSystem() {
        // One "quick:" tool lists its keys separated by commas, and each key gives a view tagged
        // "@" plus the key, which click() looks up.
        HomeActivity home = home(ItemInfo.tool("quick:bt,wifi,rotate,dark,bright,vol,prev,play,next,garden,syshome,settings"));
        assertTrue(find(home.workspace, "蓝牙") != null && find(home.workspace, "菜园") != null);
        // Switches: the state flips at once, the tile follows 800 ms later.
        click(home, "@bt");
        // The shadow adapter starts disabled, so one click turns Bluetooth on, while Wi-Fi starts
        // enabled and the click below turns it off.
        assertTrue(app.getSystemService(BluetoothManager.class).getAdapter().isEnabled());
        assertFalse(home.workspace.findViewWithTag("@bt").isSelected());
        // Advancing 800 ms of looper time runs the delayed tile refresh; the line above shows the
        // tile was not yet selected.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertTrue(home.workspace.findViewWithTag("@bt").isSelected());
        click(home, "@wifi");
        assertFalse(app.getSystemService(WifiManager.class).isWifiEnabled());
        click(home, "@rotate");
        // Reading with a default of 0 means the value 1 can only come from the click, which turned
        // auto-rotation on.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0));
        click(home, "@dark");
        assertEquals(UiModeManager.MODE_NIGHT_YES, app.getSystemService(UiModeManager.class).getNightMode());
        // One 800 ms advance refreshes the Wi-Fi, rotation and dark-mode tiles together.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertFalse(home.workspace.findViewWithTag("@wifi").isSelected());
        assertTrue(home.workspace.findViewWithTag("@rotate").isSelected() && home.workspace.findViewWithTag("@dark").isSelected());
        // Brightness and volume step.
        click(home, "@bright+");
        // This is checked as an exact level, so a different step size or starting brightness
        // changes the expected number.
        assertEquals(153, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Volume is set to 5 first and then read back, so the expected value is one above what the
        // shadow actually holds.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        click(home, "@vol+");
        assertEquals(vol + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Media keys go out as presses.
        click(home, "@prev");
        click(home, "@play");
        click(home, "@next");
        ArrayList<Integer> codes = new ArrayList<>();
        for (KeyEvent e : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            // Only ACTION_DOWN events are kept, so each press counts once; the order must be
            // previous, play/pause, next.
            if (e.getAction() == KeyEvent.ACTION_DOWN) codes.add(e.getKeyCode());
        }
        assertEquals(java.util.Arrays.asList(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT), codes);
        // Host keys: the garden toggles, the system home opens, the rest goes to HomeActions.
        click(home, "@garden");
        assertTrue(home.gardenOpen);
        // The "回到桌面" view inside the open garden closes it again.
        find(home.getWindow().getDecorView(), "回到桌面").performClick();
        assertFalse(home.gardenOpen);
        // A home app is installed only at this point, so @syshome has a package to start.
        installApp("com.car.home", Intent.CATEGORY_HOME);
        click(home, "@syshome");
        // getNextStartedActivity removes the intent it returns, so each assert sees only the
        // starts made since the last one.
        assertEquals("com.car.home", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        click(home, "@settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    // Android 13 refuses apps that switch Bluetooth.
    @Implements(BluetoothAdapter.class)
    public static class RefusingBluetooth extends ShadowBluetoothAdapter {
        /**
         * Returning false without enabling anything makes the switch fail, which sends the tile
         * down its fallback path.
         */
        @Implementation
        protected boolean enable() {
            return false;
        }
    }

    @Test
    @Config(shadows = RefusingBluetooth.class)
    public void failedSwitchIsToldOnlyWhenTheFallbackFailsToo() {
        HomeActivity home = home(ItemInfo.tool("quick:bt"));
        // The switch is refused, so its settings screen opens instead, without a toast.
        click(home, "@bt");
        // The fallback is the system Bluetooth settings action, and no toast shows while that
        // fallback is available.
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(home).getNextStartedActivity().getAction());
        assertNull(ShadowToast.getTextOfLatestToast());
        // A TV offers no settings fallback.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        click(home, "@bt");
        assertEquals("蓝牙切换失败，请到系统设置里调", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapGateOpensAnArmedCellOnce() {
        installApp("com.example.nav", Intent.CATEGORY_LAUNCHER);
        HomeActivity home = home(ItemInfo.app("com.example.nav"), ItemInfo.app("com.example.gone"));
        // Not launchable: the tap is consumed without firing.
        cell(home, "com.example.gone").performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        // The refused tap leaves nothing pending in tapGate for that package.
        assertFalse(home.tapGate.pending.contains("com.example.gone"));
        View nav = cell(home, "com.example.nav");
        nav.performClick();
        assertEquals("com.example.nav", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        assertEquals("com.example.nav", home.tapGate.lastKey);
        // A second tap before the gate resets starts nothing, because lastKey still holds the
        // package just launched.
        nav.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        // After 1000 ms of looper time the gate has cleared lastKey, so later taps can launch
        // again.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertNull(home.tapGate.lastKey);
    }

    @Test
    public void tilesOpenMediaAndShortcuts() {
        installApp("com.example.music", Intent.CATEGORY_LAUNCHER);
        HomeActivity home = home(ItemInfo.tool("media"), ItemInfo.tool("shortcuts"));
        // The media tile's click is taken from the parent of its "音乐" text.
        View tile = (View) find(home.workspace, "音乐").getParent();
        tile.performClick();
        // An installed launcher app is not enough; until musicApp names it, the tile shows this
        // toast.
        assertEquals("没找到音乐软件，先装一个或在设置里选一个", ShadowToast.getTextOfLatestToast());
        YecaiApp.instance.stateStore.state().musicApp = "com.example.music";
        tile.performClick();
        assertEquals("com.example.music", shadowOf(home).getNextStartedActivity().getComponent().getPackageName());
        // The shortcuts tile's "设置" entry starts SettingsActivity.
        find(home.workspace, "设置").performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadLabelOpensOnItsSecondTap() {
        HomeActivity home = home();
        // The hint card is built directly, without the home screen, for a package that is not
        // installed, which gives the "没有悬浮地图" link.
        FloatHintView card = new FloatHintView(new FloatMapCell(home, YecaiApp.instance.repository, "com.autonavi.amapauto"), home);
        TextView link = (TextView) find(card, "没有悬浮地图");
        // The first tap only changes the link's text and starts nothing; the second tap opens the
        // link through the application context.
        link.performClick();
        assertEquals("下载悬浮地图", link.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        link.performClick();
        assertEquals("https://files.example/s/0000000000", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Implements(ActivityManager.class)
    public static class RefusingActivityManager extends ShadowActivityManager {
        /**
         * Throwing with the package in the message lets the test check that the exception text
         * reaches the toast.
         */
        @Implementation
        protected void killBackgroundProcesses(String pkg) {
            throw new SecurityException("不许结束 " + pkg);
        }
    }

    @Test
    public void cleanReportsWhatItFreed() throws Exception {
        installApp("com.example.game", Intent.CATEGORY_LAUNCHER);
        HomeActivity home = home(ItemInfo.tool("quick:clean"));
        ActivityManager am = app.getSystemService(ActivityManager.class);
        click(home, "@clean");
        // The toast is awaited with waitFor rather than a single idle.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Under the shadow ActivityManager the freed amount is expected to be 0 MB.
        assertEquals("清理完成，腾出 0 MB 内存", ShadowToast.getTextOfLatestToast());
        // getBackgroundPackage returns the last package passed to killBackgroundProcesses, so the
        // installed launcher app is the one that was killed.
        assertEquals("com.example.game", ((ShadowActivityManager) org.robolectric.shadow.api.Shadow.extract(am)).getBackgroundPackage());
    }

    @Test
    @Config(shadows = RefusingActivityManager.class)
    public void cleanReportsItsError() throws Exception {
        installApp("com.example.game", Intent.CATEGORY_LAUNCHER);
        HomeActivity home = home(ItemInfo.tool("quick:clean"));
        click(home, "@clean");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast is "清理失败：" followed by the exception's message.
        assertEquals("清理失败：不许结束 com.example.game", ShadowToast.getTextOfLatestToast());
    }
}
