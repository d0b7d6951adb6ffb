/*
 * Robolectric tests that drive HomeActivity with map packages placed in workspace slots, and check
 * FloatMapManager through the broadcasts it sends, the activities it starts and the texts and
 * buttons on each FloatHintView card. Each test installs packages with install, builds the home
 * with home(), then moves the main looper's clock with idle so delayed steps come due. Assertions
 * read the last broadcast, which is the show or close action with the card's rectangle as extras,
 * along with the manager's shown flag. fresh clears the manager singleton first, so no test sees a
 * manager bound to an earlier test's application.
 */
package floatmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import app.launcher2.ItemInfo;
import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.YecaiApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FloatMapTest {
    /**
     * The first two entries of FloatMapManager.mapPackages, used as package names to install and
     * to put into slots.
     */
    static final String AMAP = FloatMapManager.mapPackages[0], BAIDU = FloatMapManager.mapPackages[1];
    YecaiApp app;

    @Before
    public void fresh() {
        // The manager is a process-wide singleton; each test has its own application.
        FloatMapManager.instance = null;
        // Read after the runner has created this test's application, so the stores and package
        // manager below belong to this test.
        app = YecaiApp.instance;
    }

    // An installed package whose APK holds a classes.dex with the given text.
    void install(String pkg, String dex) throws Exception {
        // Builds a temporary zip with a single classes.dex entry holding dex as UTF-8 text, so a
        // scan of the package's APK has something to search.
        File apk = File.createTempFile("map", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(dex.getBytes("UTF-8"));
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // 1234 is what later shows up as the prefix of the cached scan answer "1234:1" in
        // buttonsDoTheirWork.
        pi.lastUpdateTime = 1234L;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // sourceDir points at the temporary zip, so code that opens the installed APK reads the
        // entry written above.
        pi.applicationInfo.sourceDir = apk.getPath();
        // Registering with the shadow package manager makes the package visible to lookups made by
        // the home and the manager.
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    /**
     * Writes maps[i] into slot i before the activity is built, so the workspace lays out with
     * those apps; more names than slots would throw ArrayIndexOutOfBoundsException.
     */
    ActivityController<HomeActivity> home(String... maps) {
        for (int i = 0; i < maps.length; i++) app.stateStore.state().slots[i] = ItemInfo.app(maps[i]);
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup()
                .windowFocusChanged(true);
        // 200 ms of looper time lets the work posted during setup and focus gain run, including
        // the first show.
        idle(200);
        return c;
    }

    /**
     * Runs every main-looper task due within ms, moving the clock forward; idle(0) runs only what
     * is already due.
     */
    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Depth-first walk in child order that collects each FloatHintView without looking inside it.
     */
    static List<FloatHintView> cards(View v, List<FloatHintView> out) {
        if (v instanceof FloatHintView) out.add((FloatHintView) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cards(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /**
     * The n-th card in that order; fewer cards than n + 1 throws IndexOutOfBoundsException.
     */
    static FloatHintView card(ActivityController<HomeActivity> c, int n) {
        return cards(c.get().workspace, new ArrayList<>()).get(n);
    }

    /**
     * Every child of buttonRow is cast to TextView; each one whose text equals label is clicked,
     * and no match clicks nothing, silently. idle(0) then runs what the click posted.
     */
    static void click(FloatHintView card, String label) {
        for (int i = 0; i < card.buttonRow.getChildCount(); i++) {
            TextView b = (TextView) card.buttonRow.getChildAt(i);
            if (b.getText().toString().equals(label)) b.performClick();
        }
        idle(0);
    }

    /**
     * Throws if nothing has been broadcast yet.
     */
    Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Uses a smaller landscape screen so a left-side system bar is in play and the sent rectangle
     * must be shifted by its width.
     */
    @Test
    @Config(qualifiers = "w560dp-h320dp-land-mdpi")
    public void showSendsTheCardRectLessTheLeftBarPlusOffsets() throws Exception {
        // Robolectric's system UI puts the button navigation bar on the left of a small screen at 90°.
        Class<?> ui = Class.forName("org.robolectric.shadows.SystemUi");
        // SystemUi is reached by reflection, with setAccessible on each member, to pick
        // three-button navigation for the default display.
        Method of = ui.getMethod("systemUiForDefaultDisplay"), set = ui.getMethod("setNavigationBarBehavior",
                Class.forName("org.robolectric.shadows.SystemUi$NavigationBarBehavior"));
        of.setAccessible(true);
        set.setAccessible(true);
        java.lang.reflect.Field three = ui.getField("THREE_BUTTON_NAVIGATION");
        three.setAccessible(true);
        // systemUiForDefaultDisplay is static, hence the null receiver; its result then gets the
        // three-button behavior.
        set.invoke(of.invoke(null), three.get(null));
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        install(AMAP, "");
        // Stored offsets the manager adds to the rectangle in landscape: +10 horizontally, -5
        // vertically.
        app.settingsStore.put("landscapeX", "10");
        app.settingsStore.put("landscapeY", "-5");
        ActivityController<HomeActivity> c = home(AMAP);
        FloatHintView card = card(c, 0);
        int bar = card.getRootWindowInsets().getInsets(WindowInsets.Type.systemBars()).left;
        assertTrue(bar > 0);
        int[] at = new int[2];
        card.getLocationOnScreen(at);
        Intent show = lastBroadcast();
        assertEquals("com.autonavi.plus.showmap", show.getAction());
        assertEquals(AMAP, show.getPackage());
        // x is the card's screen left less the bar plus the offset; with the card at 200 and a 48
        // px bar, x = 200 - 48 + 10 = 162.
        assertEquals(at[0] - bar + 10, show.getIntExtra("x", -1));
        assertEquals(at[1] - 5, show.getIntExtra("y", -1));
        // w and h are the right and bottom edges in the same shifted space, not a width and
        // height: with the card at 200, 300 px wide and a 48 px bar, w = 200 + 300 - 48 + 10 =
        // 462.
        assertEquals(at[0] + card.getWidth() - bar + 10, show.getIntExtra("w", -1));
        assertEquals(at[1] + card.getHeight() - 5, show.getIntExtra("h", -1));
    }

    @Test
    public void aPopupHoldsTheMapAndTheCardLeavingClosesIt() throws Exception {
        install(AMAP, "");
        ActivityController<HomeActivity> c = home(AMAP);
        FloatMapManager m = FloatMapManager.getInstance(app);
        assertTrue(m.shown);
        // Opening a choices dialog counts as a hold on the map, so a close is expected once the
        // looper runs.
        c.get().dialogs.showChoices("菜单", null, new ArrayList<>());
        idle(200);
        assertEquals("com.autonavi.plus.closemap", lastBroadcast().getAction());
        assertFalse(m.shown);
        // While held, the card's title gains the put-away suffix.
        assertTrue(card(c, 0).titleView.getText().toString().endsWith("先收起来了"));
        c.get().dialogs.close();
        idle(200);
        assertEquals("com.autonavi.plus.showmap", lastBroadcast().getAction());
        // An extra release cannot cancel a later hold.
        m.updateHold(false);
        m.updateHold(true);
        idle(200);
        assertFalse(m.shown);
        m.updateHold(false);
        idle(200);
        assertTrue(m.shown);
        // The card leaves the window: the map closes, and again 800 ms later.
        int sent = shadowOf(app).getBroadcastIntents().size();
        // Removing every view detaches the card; 1000 ms covers the repeat close 800 ms later,
        // hence exactly two new broadcasts.
        c.get().workspace.removeAllViews();
        idle(1000);
        assertFalse(m.shown);
        assertEquals(sent + 2, shadowOf(app).getBroadcastIntents().size());
        assertEquals("com.autonavi.plus.closemap", lastBroadcast().getAction());
    }

    @Test
    public void theHomeStartsTheMapOnceAndPutsItAwayUnderAMenuAndFocusLoss() throws Exception {
        install(AMAP, "");
        // Registering the map's main activity lets the start intent resolve, so the first start
        // can be checked.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(AMAP, "com.autonavi.amapauto.MainMapActivity"));
        // The second slot holds an ordinary app whose long-press opens a menu below.
        ActivityController<HomeActivity> c = home(AMAP, "com.example.app");
        FloatMapManager m = FloatMapManager.getInstance(app);
        assertEquals(AMAP, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // Showing the workspace again must send a show but start nothing: the map app is started
        // once per home.
        c.get().workspace.show();
        idle(200);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("com.autonavi.plus.showmap", lastBroadcast().getAction());
        // An app's long-press menu puts the map away until it closes.
        ((ViewGroup) c.get().workspace.grid.getChildAt(1)).getChildAt(0).performLongClick();
        idle(200);
        assertFalse(m.shown);
        c.get().dialogs.close();
        idle(200);
        assertTrue(m.shown);
        // So does the drawer that the dock's «应用» key opens, until its «收起».
        ArrayList<View> key = new ArrayList<>();
        // The dock's key is found by its text inside the first bar.
        c.get().workspace.bars.get(0).findViewsWithText(key, "应用", View.FIND_VIEWS_WITH_TEXT);
        key.get(0).performClick();
        idle(200);
        assertEquals("com.autonavi.plus.closemap", lastBroadcast().getAction());
        assertTrue(card(c, 0).titleView.getText().toString().endsWith("先收起来了"));
        assertEquals("关掉弹出的面板后，地图会回到这里", card(c, 0).subtitleView.getText().toString());
        // The drawer's first child is its close key.
        c.get().workspace.drawerView.getChildAt(0).performClick();
        idle(200);
        assertTrue(m.shown);
        // Once the map's own focus check is over, a focus loss puts it away until the focus is back.
        idle(3000);
        c.windowFocusChanged(false);
        idle(200);
        assertFalse(m.shown);
        c.windowFocusChanged(true);
        idle(200);
        assertTrue(m.shown);
        // A map app that takes the focus as it floats up keeps its map.
        c.windowFocusChanged(false);
        // 30 s with the focus still lost: the map stays shown, unlike the earlier loss once the
        // focus returned.
        idle(30000);
        assertTrue(m.shown);
    }

    /**
     * First with no package installed, then with two map packages, where only one card may hold
     * the floating map.
     */
    @Test
    public void cardTexts() throws Exception {
        ActivityController<HomeActivity> missing = home(AMAP);
        FloatHintView card = card(missing, 0);
        assertEquals("地图位", card.titleView.getText().toString());
        assertEquals("装好悬浮地图后，地图显示在这里", card.subtitleView.getText().toString());
        // Tapping the title of a card with no map installed reveals its download and how-to
        // buttons.
        card.titleView.performClick();
        assertEquals("下载悬浮地图", ((TextView) card.buttonRow.getChildAt(0)).getText().toString());
        assertEquals("怎么装", ((TextView) card.buttonRow.getChildAt(1)).getText().toString());
        // The first home is torn down so its card does not count among the cards of the next one.
        missing.pause().stop().destroy();

        install(AMAP, "");
        install(BAIDU, "");
        ActivityController<HomeActivity> c = home(AMAP, BAIDU);
        assertTrue(card(c, 0).titleView.getText().toString().endsWith("显示在这里"));
        assertEquals("同时只能显示一个悬浮地图", card(c, 1).titleView.getText().toString());
        assertTrue(card(c, 1).subtitleView.getText().toString().contains("已经浮在另一格上"));
        // Something covers the desktop: the map is tucked away and the card says why.
        c.pause();
        idle(200);
        assertEquals("com.autonavi.plus.closemap", lastBroadcast().getAction());
        assertTrue(card(c, 0).titleView.getText().toString().endsWith("先收起来了"));
        assertEquals("桌面不在最前面，回到桌面后地图会回到这里", card(c, 0).subtitleView.getText().toString());
    }

    /**
     * Button clicks are checked by the intent or dialog they cause, then by the scan result and
     * its cache.
     */
    @Test
    public void buttonsDoTheirWork() throws Exception {
        ActivityController<HomeActivity> missing = home(AMAP);
        FloatHintView card = card(missing, 0);
        click(card, "装好了，去指定");
        // The install-done button opens the settings page tagged "more".
        assertEquals("more", shadowOf(app).getNextStartedActivity().getStringExtra("tag"));
        card.titleView.performClick();
        click(card, "下载悬浮地图");
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        click(card, "怎么装");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        missing.pause().stop().destroy();

        // The dex text holds the showmap action string, so the package scan finds it.
        install(AMAP, "..com.autonavi.plus.showmap..");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName(AMAP, "com.autonavi.amapauto.MainMapActivity"));
        ActivityController<HomeActivity> c = home(AMAP);
        // Drops the map start made by home(), so the next started activity is the one the button
        // causes.
        shadowOf(app).clearNextStartedActivities();
        card = card(c, 0);
        click(card, "悬浮窗权限");
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The app-details settings screen is opened for the map package through a "package:" URI.
        assertEquals("package:" + AMAP, details.getDataString());
        // «打开» kills the map app and starts it again 800 ms later; at 5 s the show is sent again.
        click(card, "打开");
        // 800 ms brings the delayed restart of the map's main activity due.
        idle(800);
        assertEquals("com.autonavi.amapauto.MainMapActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The count before the 5 s wait; a larger count afterwards shows the show was sent again.
        int sent = shadowOf(app).getBroadcastIntents().size();
        idle(5000);
        assertTrue(shadowOf(app).getBroadcastIntents().size() > sent);
        assertEquals("com.autonavi.plus.showmap", lastBroadcast().getAction());
        // «测试悬浮» shows the scan's answer, cached for this installed version.
        click(card, "测试悬浮");
        // The scan does not finish inside the looper run, so this polls up to 50 times with 100 ms
        // real sleeps, about 5 s, running the looper each round.
        for (int i = 0; i < 50 && !card.subtitleView.getText().toString().contains("找到悬浮协议"); i++) {
            Thread.sleep(100);
            idle(0);
        }
        assertTrue(card.subtitleView.getText().toString().contains("安装包里找到悬浮协议"));
        // The answer is cached under the package name in "floatscan2", prefixed by the
        // lastUpdateTime 1234 from install, so the entry is tied to that installed version.
        assertEquals("1234:1", app.getSharedPreferences("floatscan2", Context.MODE_PRIVATE).getString(AMAP, null));
    }
}
