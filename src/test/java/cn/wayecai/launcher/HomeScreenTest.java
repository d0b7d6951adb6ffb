/*
 * Robolectric tests of the launcher's home screen on a 1280×720 dp landscape screen. setUp
 * installs three fake apps and seeds the desktop slots and dock; each test then starts
 * HomeActivity and drives it by clicks, long presses, dialogs and settings pages. The recursive
 * finders locate views by text, content description or type. tap idles the main looper after a
 * click, and saved reads back what the state store persisted, so each change is checked both on
 * screen and in storage.
 */
package cn.wayecai.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.launcher.HomePanel;
import app.launcher2.LauncherFolder;
import app.launcher2.LauncherState;
import app.launcher2.ItemInfo;
import app.launcher2.StateStore;
import app.layout.editor.GridEditor;
import core.Server;
import floatmap.FloatHintView;
import server.AppServer;
import server.FeedbackRoutes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * mdpi has density 1, so dp, sp and pixel values coincide at the default font scale; the 1280
 * wallpaper width and the text sizes below rely on that.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class HomeScreenTest {
    static final String MAP = "com.autonavi.amapautolite", MUSIC = "com.example.music", NEWS = "com.example.news";
    YecaiApp app;
    LauncherState st;

    @Before
    public void setUp() {
        app = YecaiApp.instance;
        install(MAP, "高德地图");
        install(MUSIC, "音乐");
        install(NEWS, "新闻");
        // reloadApps picks up the packages just installed, before any slot refers to them.
        app.repository.reloadApps();
        st = app.stateStore.state();
        // cells[i][0] is the first slot of cell i; the four cells get an app, an app, a tool and a
        // group holding one tool and one app.
        int[][] cells = st.slotGroup(false).cells;
        st.slots[cells[0][0]] = ItemInfo.app(MAP);
        st.slots[cells[1][0]] = ItemInfo.app(NEWS);
        st.slots[cells[2][0]] = ItemInfo.tool("clock");
        st.slots[cells[3][0]] = ItemInfo.group(Collections.singletonList("weather"), Collections.singletonList(MUSIC));
        // Cleared first so the dock holds exactly MUSIC then MAP, the order addToDockThenDockFull
        // extends.
        st.dockApps.clear();
        st.dockApps.addAll(Arrays.asList(MUSIC, MAP));
    }

    void install(String pkg, String label) {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        // The same nonLocalizedLabel goes on the application and on its activity, so the label
        // shows without string resources.
        pi.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        // MAIN plus LAUNCHER makes the activity show up as a launchable app.
        pm.addIntentFilterForActivity(main, f);
    }

    HomeActivity start() {
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static View find(View root, String text) {
        // Pre-order depth-first: the view matches by content description or, for a TextView, exact
        // text; otherwise children are searched in order and the first hit wins. Null when nothing
        // matches.
        if (text.equals(root.getContentDescription())
                || root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    static <T> T first(View root, Class<T> type) {
        // Same pre-order walk, matching by class; isInstance also accepts subclasses.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = first(((ViewGroup) root).getChildAt(i), type);
            if (v != null) return v;
        }
        return null;
    }

    View settings(String tag) {
        // Opens a separate settings activity at tag; changes made there reach the home activity
        // started earlier, as quickBarAfterFillAll relies on.
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("tag", tag)).setup().get().page.root;
    }

    // What was saved, read back as the app reads it at start.
    LauncherState saved() {
        return new StateStore(app, new LauncherState()).state();
    }

    AlertDialog menuFrom(View appView) {
        appView.performLongClick();
        // Returns the most recent AlertDialog, so if the long press opened none an older dialog
        // would come back.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void tap(View v) {
        v.performClick();
        // Idles the main looper so work the click posted, such as dialog or redraw updates, has
        // run before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void desktopAndDockShown() {
        HomeActivity home = start();
        Workspace ws = home.workspace;
        assertNotNull(first(ws.grid, FloatHintView.class));
        assertNotNull(find(ws.grid, "clock"));
        assertNotNull(find(ws.grid, "组合：weather"));
        assertNotNull(find(ws.bars.get(0), "音乐"));
        assertNotNull(find(ws.bars.get(0), "高德地图"));
        // No idling needed: the launch is recorded as the next started activity at once.
        find(ws.grid, "新闻").performClick();
        assertEquals(NEWS, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // A group opens its apps in the one popup; a long press there swaps it for the app's menu.
        tap((View) find(ws.grid, "1 个应用").getParent());
        // The tap went to the group cell, the parent of its 1 个应用 text, and opened the shared
        // popup.
        assertTrue(home.popupMenu.isShowing());
        View inPopup = find(home.popupMenu.window.getContentView(), "音乐");
        assertEquals("音乐", shadowOf(menuFrom(inPopup)).getTitle().toString());
        // Opening the app's menu from the popup closed the popup.
        assertFalse(home.popupMenu.isShowing());
        // A reloaded app list redraws the desktop.
        install(NEWS, "今日新闻");
        // refresh re-reads one package; the redraw it causes is posted, hence the idle before
        // looking for the new label.
        app.repository.refresh(NEWS);
        ShadowLooper.idleMainLooper();
        assertNotNull(find(ws.grid, "今日新闻"));
    }

    @Test
    public void emptyFrameTakesAnApp() {
        int slot = st.slotGroup(false).cells[1][0];
        // A blank ItemInfo makes this slot an empty frame labelled 空.
        st.slots[slot] = new ItemInfo();
        HomeActivity home = start();
        // A long press opens the canvas editor, a tap offers what to put in.
        ((View) find(home.workspace.grid, "空").getParent()).performLongClick();
        // The long press on the empty frame's cell put a GridEditor into the content view.
        assertNotNull(first(home.findViewById(android.R.id.content), GridEditor.class));
        tap((View) find(home.workspace.grid, "空").getParent());
        // The tap opened the current dialog, whose 放入应用 choice brings up the app picker.
        tap(find(home.dialogs.current.getWindow().getDecorView(), "放入应用"));
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Picker items are app labels; clicking the one for 新闻 places that package in the slot and
        // persists it.
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf("新闻"));
        assertNotNull(find(home.workspace.grid, "新闻"));
        assertEquals(NEWS, saved().slots[slot].packageName);
    }

    @Test
    public void addToDockThenDockFull() {
        HomeActivity home = start();
        // A docked app added again stays once.
        for (int i = 0; i < 2; i++) tap(menuFrom(find(home.workspace.grid, "新闻")).getButton(AlertDialog.BUTTON_POSITIVE));
        // After two adds through the menu's positive button the dock holds NEWS once, at the end.
        assertEquals(Arrays.asList(MUSIC, MAP, NEWS), st.dockApps);
        // Only the first three saved entries are compared.
        assertEquals(Arrays.asList(MUSIC, MAP, NEWS), saved().dockApps.subList(0, 3));
        assertNotNull(find(home.workspace.bars.get(0), "新闻"));
        // Capping the dock at its present three entries makes the next add fail.
        st.dockCount = 3;
        tap(menuFrom(find(home.workspace.grid, "新闻")).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("Dock 满了，先清空一格，或在设置里调大数量", ShadowToast.getTextOfLatestToast());
        assertEquals(3, st.dockApps.size());
    }

    @Test
    public void quickBarAfterFillAll() {
        HomeActivity home = start();
        // 全填入 is searched only inside the row holding 加一个地图, reached through that label's parent,
        // so a same-named button elsewhere is not hit.
        tap(find((View) find(settings("components"), "加一个地图").getParent(), "全填入"));
        View quick = home.workspace.bars.get(1);
        assertNotNull(find(quick, "音乐"));
        find(quick, "新闻").performClick();
        assertEquals(NEWS, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void wallpaperAndFontLevelsDrawn() throws Exception {
        // Dim 40 gives the overlay alpha 255 × 0.40 = 102; fontBase 150 and fontUi 120 are the 1.5
        // and 1.2 factors below, and size 150 scales the clock tool by a further 1.5.
        st.wallpaperDim = 40;
        st.fontBase = 150;
        st.fontUi = 120;
        st.slots[st.slotGroup(false).cells[2][0]].size = 150;
        Workspace ws = start().workspace;
        // The wallpaper is applied off the click, so its toast is awaited.
        find(settings("editor"), "用这张").performClick();
        assertEquals("壁纸换好了", awaitToast());
        LayerDrawable wall = (LayerDrawable) ws.getBackground();
        // Layer 0 is the picture, as wide as the 1280-pixel screen; layer 1 is black with alpha
        // 102, i.e. 102 << 24.
        assertEquals(1280, wall.getDrawable(0).getIntrinsicWidth());
        assertEquals(102 << 24, ((ColorDrawable) wall.getDrawable(1)).getColor());
        // Keys by the base and interface levels (15 × 1.5 × 1.2), a tool by its size too (16 × 1.5 × 1.5).
        assertEquals(27F, ((TextView) find(ws.bars.get(0), "应用")).getTextSize(), 0.01F);
        // 16 × 1.5 × 1.5 = 36 px for the clock tool.
        assertEquals(36F, ((TextView) find(ws.grid, "clock")).getTextSize(), 0.01F);
    }

    @Test
    public void openingChoiceAndNavigationMap() {
        HomeActivity home = start();
        AlertDialog menu = menuFrom(find(home.workspace.bars.get(0), "高德地图"));
        View dialog = menu.getWindow().getDecorView();
        // Choosing the unmarked option updates the same dialog to ● and saves full at once.
        find(dialog, "○ 全屏打开").performClick();
        assertEquals("full", st.selectedOption);
        assertNotNull(find(dialog, "● 全屏打开"));
        assertEquals("full", saved().selectedOption);
        // The neutral button makes this app the navigation map and confirms it with a toast.
        tap(menu.getButton(AlertDialog.BUTTON_NEUTRAL));
        assertEquals(MAP, st.navMapChoice);
        assertEquals(MAP, saved().navMapChoice);
        assertEquals("导航用的地图：高德地图", ShadowToast.getTextOfLatestToast());
        // Only a map app offers itself for navigation.
        assertFalse(menuFrom(find(home.workspace.grid, "新闻")).getButton(AlertDialog.BUTTON_NEUTRAL).isShown());
    }

    @Test
    public void renameFolderAndRefuseEmptyName() {
        LauncherFolder folder = new LauncherFolder("f1", "工具");
        folder.apps.add(NEWS);
        // Added before start so the drawer lists the folder.
        st.folders.add(folder);
        HomeActivity home = start();
        Workspace ws = home.workspace;
        // The dock's 应用 key opens the drawer.
        find(ws.bars.get(0), "应用").performClick();
        assertTrue(home.drawer.isOpen());
        find(ws.editor, "新闻").performLongClick();
        // The long press fills the detail text with label, package and folder.
        assertEquals("新闻\ncom.example.news\n在文件夹「工具」里", ws.editor.detailText.getText().toString());
        find(ws.editor, "改名").performClick();
        assertTrue(ws.editor.menu.isShowing());
        View box = ws.editor.menu.getContentView();
        EditText field = first(box, EditText.class);
        // A name of spaces only is refused: toast, the menu stays and the name is unchanged.
        field.setText("  ");
        find(box, "好").performClick();
        assertEquals("名字不能是空的", ShadowToast.getTextOfLatestToast());
        assertTrue(ws.editor.menu.isShowing());
        assertEquals("工具", folder.name);
        // The name is trimmed: ' 常用 ' becomes 常用, the menu closes, and the folder list, detail
        // text and saved state all follow.
        field.setText(" 常用 ");
        find(box, "好").performClick();
        assertFalse(ws.editor.menu.isShowing());
        assertEquals("常用", folder.name);
        assertEquals("常用", saved().folderById("f1").name);
        assertNotNull(find(ws.editor, "文件夹：常用（1）"));
        assertEquals("新闻\ncom.example.news\n在文件夹「常用」里", ws.editor.detailText.getText().toString());
    }

    @Test
    public void drawerPanelPicksMusicAppAndSendsText() throws Exception {
        HomeActivity home = start();
        HomePanel panel = first(home.workspace.drawerView, HomePanel.class);
        home.drawer.open();
        find(panel, "选音乐软件").performClick();
        // Choosing the button closes the drawer before the picker shows.
        assertFalse(home.drawer.isOpen());
        ShadowAlertDialog picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        picker.clickOnItem(Arrays.asList(picker.getItems()).indexOf("音乐"));
        assertEquals(MUSIC, st.musicApp);
        assertEquals(MUSIC, saved().musicApp);
        assertEquals("音乐软件：音乐", panel.musicLabel.getText().toString());

        // Feedback is sent to a local AppServer through Server.baseUrl with the token from the
        // account preferences; FeedbackRoutes.received records what arrived.
        AppServer server = AppServer.start();
        Server.baseUrl = server.baseUrl();
        app.getSharedPreferences("account", 0).edit().putString("token", "t1").commit();
        FeedbackRoutes.received.clear();
        panel.input.setText("地图太小");
        find(panel, "发送").performClick();
        assertEquals("收到了，谢谢", awaitToast());
        assertEquals("地图太小", FeedbackRoutes.received.get(0).getString("text"));
        assertEquals("t1", FeedbackRoutes.received.get(0).getString("token"));
        // A successful send clears the input.
        assertEquals("", panel.input.getText().toString());
        // With the server stopped the send fails: the toast starts with 没发出去： and the text stays
        // for another try.
        server.stop();
        panel.input.setText("再试");
        find(panel, "发送").performClick();
        assertTrue(awaitToast().startsWith("没发出去："));
        assertEquals("再试", panel.input.getText().toString());
    }

    String awaitToast() throws InterruptedException {
        // Reset first so an earlier toast is not returned; then up to 100 polls of idling plus 50
        // ms sleep, about 5 s, returning null if none appears.
        ShadowToast.reset();
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
