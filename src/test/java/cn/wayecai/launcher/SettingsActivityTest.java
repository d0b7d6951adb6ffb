/*
 * Robolectric tests of SettingsActivity. open starts it at a page tag, find locates a button
 * inside a labelled row, click performs it and idles the looper, and installApp registers a
 * launchable package and returns its label. The tests cover switching pages by tab and by tag,
 * including the jump from the home screen's garden, the step and reset buttons of the
 * more-settings rows, the map-app picker, and how an unknown setting name and a failing action are
 * reported.
 */
package cn.wayecai.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.launcher.ClickDispatcher;
import floatmap.FloatMapManager;
import membership.DisplaySettingsPage;
import membership.MoreSettingsPage;
import membership.WindowSettingsPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

// The settings screen: its page list, opening by tag, and the keyed settings of 更多设置.
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    public static SettingsActivity open(String tag) {
        // setup() takes the activity to resumed, so the page for tag is already built.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("tag", tag)).setup().get();
    }

    // The button with text in the row whose first view reads label (a null label: any view).
    public static View find(View v, String label, String text) {
        // A row is a LinearLayout whose first child is a TextView reading label; inside it the
        // search restarts with a null label, so any TextView in that row, the label itself
        // included, can match text. Otherwise the label is carried down, so no view outside a
        // matching row is returned; with a null label the first TextView in pre-order with that
        // text wins.
        if (v instanceof LinearLayout && label != null && ((LinearLayout) v).getChildCount() > 0
                && ((LinearLayout) v).getChildAt(0) instanceof TextView
                && label.equals(((TextView) ((LinearLayout) v).getChildAt(0)).getText().toString())) {
            return find(v, null, text);
        }
        if (label == null && v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void click(SettingsActivity a, String label, String text) {
        // Searches the whole window; a missing button makes find return null and the click throw.
        find(a.getWindow().getDecorView(), label, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    // An app with a launcher activity, in the launcher's app list.
    public static String installApp(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        shadowOf(YecaiApp.instance.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(YecaiApp.instance.getPackageManager()).addIntentFilterForActivity(c, filter);
        // reloadApps lets the repository see the new package; its label, as a String, is what the
        // tests match against picker items.
        YecaiApp.instance.repository.reloadApps();
        return String.valueOf(YecaiApp.instance.repository.getLabel(pkg));
    }

    @Test
    public void listsItsPagesAndOpensEachByTag() {
        SettingsActivity a = open("window");
        assertTrue(a.page instanceof WindowSettingsPage);
        // One tab per entry of TITLES.
        assertEquals(SettingsActivity.TITLES.length, a.tabs.getChildCount());
        click(a, null, "更多设置");
        assertTrue(a.page instanceof MoreSettingsPage);
        assertTrue(find(a.getWindow().getDecorView(), null, "竖屏地图左右微调") != null);
        // The garden's «沉浸设置» (ClickDispatcher's default kind) puts the garden away and opens the display page at "immerse".
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The garden is opened first so its 沉浸设置 item is present.
        home.garden.open(false, false);
        find(home.garden.view, null, "沉浸设置").performClick();
        // The click starts a new settings activity; its intent is fed into a fresh activity below
        // to check the page it lands on.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertFalse(home.gardenOpen);
        assertEquals("immerse", next.getStringExtra("tag"));
        SettingsActivity display = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(display.page instanceof DisplaySettingsPage);
        assertEquals("immerse", display.page.query);
    }

    @Test
    public void settingsRowInEachMode() {
        SettingsActivity a = open("more");
        // Each step changes the stored value by 10: 0 → -10 for the portrait X shift, and 0 → 10 →
        // 20 for the landscape Y shift, whose row then shows 20 像素.
        click(a, "竖屏地图左右微调", "－10");
        assertEquals(-10, YecaiApp.instance.settingsStore.get().portraitX);
        click(a, "横屏地图上下微调", "＋10");
        click(a, "横屏地图上下微调", "＋10");
        assertEquals(20, YecaiApp.instance.settingsStore.get().landscapeY);
        assertTrue(find(a.getWindow().getDecorView(), "横屏地图上下微调", "20 像素") != null);
        // The third mode picks the custom map app; the floating map reads it from then on.
        String label = installApp("com.example.map");
        // 指定 opens an AlertDialog of app labels; clicking the newly installed app's label sets the
        // configured floating-map package and the row's text.
        click(a, "自定义悬浮地图", "指定");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf(label));
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.map", FloatMapManager.getConfiguredPackage());
        assertTrue(find(a.getWindow().getDecorView(), "自定义悬浮地图", label) != null);
    }

    @Test
    public void namedSettingThatExistsAndOneThatDoesNot() {
        SettingsActivity a = open("more");
        click(a, "竖屏地图上下微调", "－10");
        // 归零 resets the value after a step of -10 and toasts the row's name.
        click(a, "竖屏地图上下微调", "归零");
        assertEquals("已改好：竖屏地图上下微调", ShadowToast.getTextOfLatestToast());
        assertEquals(0, YecaiApp.instance.settingsStore.get().portraitY);
        assertTrue(find(a.getWindow().getDecorView(), "竖屏地图上下微调", "0 像素") != null);
        // A name and value for a setting this screen lacks: the dispatcher toasts, writes nothing,
        // and findSetting also returns null for it.
        new ClickDispatcher(9, a.page, new String[]{"倒车影像延时", "3"}).onClick(null);
        assertEquals("这一版没有这一项", ShadowToast.getTextOfLatestToast());
        assertFalse(YecaiApp.instance.settingsStore.prefs.contains("倒车影像延时"));
        assertNull(SettingsActivity.findSetting("倒车影像延时"));
        // A failing setting action is reported and leaves the screen open.
        a.runGuarded(() -> { throw new IllegalStateException("写不进去"); });
        // runGuarded caught the exception: its message is toasted after 没做成： and the activity is
        // not finishing.
        assertEquals("没做成：写不进去", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }
}
