/*
 * Robolectric tests that open SettingsActivity on one page at a time, chosen by the "tag" extra,
 * and drive it the way a user would, by clicking views found by their exact text. The results are
 * checked in the shared LauncherState, in a StateStore read back from storage, and in toasts and
 * dialogs. tap() idles the main looper after each click, so posted work and newly shown dialogs
 * settle before the next assertion. Steps that need the network start an AppServer and point
 * Server.baseUrl at it. Background work is awaited with waitFor.
 */
package membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.launcher2.ItemInfo;
import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.YecaiApp;
import core.Server;
import pet.render.RenderRequests;
import server.AppServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SettingsPagesTest {
    /**
     * Both fields come from the app singleton, so a change a test makes to st is the same state
     * the opened pages read and change.
     */
    final YecaiApp app = YecaiApp.instance;
    final LauncherState st = app.stateStore.state();

    /**
     * Runs the activity through create, start and resume with the page tag, then returns the page
     * it built; the concrete page class depends on the tag, so tests that need page fields cast
     * it.
     */
    BasePage open(String tag) {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("tag", tag)).setup().get().page;
    }

    /**
     * Depth-first walk that adds every TextView, buttons included, whose whole text equals the
     * given string; the result is in tree order, which the nth index in tap relies on.
     */
    static ArrayList<View> all(View root, String text, ArrayList<View> out) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) out.add(root);
        // The instanceof test in the loop condition makes leaf views end the recursion without a
        // separate branch.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all(((ViewGroup) root).getChildAt(i), text, out);
        }
        return out;
    }

    /**
     * Clicks the nth match in tree order, then runs the main looper until idle; an nth past the
     * matches throws IndexOutOfBoundsException and fails the test.
     */
    static void tap(View root, String text, int nth) {
        all(root, text, new ArrayList<>()).get(nth).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Window root of the most recently shown dialog, so pickers and editors opened by a tap can be
     * searched like the page.
     */
    static View dialogRoot() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Polls at most 100 times, idling the main looper and sleeping 50 ms between checks, about
     * five seconds in all, so background threads get real time and their posted results run; the
     * final assert fails the test if the condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void hiddenComponentShownAgain() {
        // Hiding the item in the live state first makes the components page list it with a show
        // button.
        st.hiddenItems.add("weather");
        BasePage page = open("components");
        tap(page.root, "显示", 0);
        assertFalse(st.hiddenItems.contains("weather"));
        // A fresh StateStore reads what was persisted, so this proves the unhide was saved and not
        // only kept in memory.
        assertFalse(new StateStore(app, new LauncherState()).state().hiddenItems.contains("weather"));
        assertEquals(1, all(page.root, "没有隐藏的组件", new ArrayList<>()).size());
    }

    @Test
    public void catalogueLoadedAddedToDesktopThenFails() throws Exception {
        AppServer server = AppServer.start();
        Server.baseUrl = server.baseUrl();
        // Second slot index in the group returned by slotGroup(false), emptied with a new ItemInfo
        // so the picked component has a slot to fill.
        int free = st.slotGroup(false).slotIndices().get(1);
        st.slots[free] = new ItemInfo();
        ComponentsPage page = (ComponentsPage) open("components");
        tap(page.root, "读组件列表", 0);
        // The catalogue loads off the main thread, so the page is polled until its loaded flag
        // flips.
        waitFor(() -> page.catalog.loaded);
        assertEquals(1, all(page.root, "天气：当地天气和接下来几小时", new ArrayList<>()).size());
        // The picker's OK hands the marked component on; it takes the free slot.
        tap(page.root, "加到桌面", 0);
        tap(dialogRoot(), "○ 停车　记下车停在哪", 0);
        tap(dialogRoot(), "好", 0);
        assertEquals("parking", st.slots[free].toolName);
        // With the server gone, the reload can only fail, and that failure must surface as a toast
        // starting with the error prefix.
        server.stop();
        tap(page.root, "重新读", 0);
        // String.valueOf turns a missing toast into "null", so the check stays false instead of
        // throwing while nothing has been shown yet.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("读不到组件列表："));
    }

    @Test
    public void healthReportShown() {
        BasePage page = open("health");
        tap(page.root, "生成体检报告", 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("野菜桌面体检报告", shadowOf(dialog).getTitle().toString());
        ArrayList<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        // The collected texts serve as the failure message, so a mismatch shows everything the
        // dialog displayed.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("野菜桌面体检报告\n设备：") && t.contains("· 应用：")));
    }

    /**
     * Unlike all(), gathers the text of every TextView, visible or not, in tree order.
     */
    static void collect(View v, ArrayList<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void appPickedIntoFilter() {
        // A fake package with one launcher activity, labelled so the app picker can list it by
        // name.
        String pkg = "com.example.nav";
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main).nonLocalizedLabel = "小导航";
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, f);
        // The repository is reloaded after the shadow installs; otherwise the page would not see
        // the new app.
        app.repository.reloadApps();
        ComponentsPage page = (ComponentsPage) open("components");
        tap(page.root, "加一个地图", 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the item by the position of its label; if the label were missing, indexOf would
        // give -1 and the click would not pick the app.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf("小导航"));
        assertTrue(page.picks.fallbackFilter.test(pkg));
        assertEquals("加上了：小导航", ShadowToast.getTextOfLatestToast());
        assertEquals(1, all(page.root, "当地图用的应用：小导航", new ArrayList<>()).size());
        // 全填入 then takes the picked app for the main slot and locks it.
        st.slots[st.slotGroup(false).slotIndices().get(2)] = ItemInfo.app(pkg);
        // The second 全填入 on the page is the one under test, hence index 1.
        tap(page.root, "全填入", 1);
        assertEquals(pkg, st.slots[0].packageName);
        assertTrue(st.lockedSlots[0]);
    }

    @Test
    public void wallpaperPlacedEditedAndConfirmed() throws Exception {
        EditorPage page = (EditorPage) open("editor");
        // Index 1 picks the second 调整 button, which selects the wallpaper with id 1.
        tap(page.root, "调整", 1);
        assertEquals("wall:builtin:1", page.wallpaperKind + ":" + page.wallpaperId);
        assertEquals(1, all(page.root, "调整壁纸", new ArrayList<>()).size());
        tap(page.root, "放上去", 1);
        // A placed entry holds x, y and scale; a new placement starts centred at scale 1.
        assertEquals("[0.5, 0.5, 1.0]", Arrays.toString(page.placed.get(1)));
        tap(page.root, "编辑", 1);
        tap(dialogRoot(), "右", 0);
        tap(dialogRoot(), "小", 0);
        // One step right moves x from 0.5 to 0.55, and one step smaller divides the scale by 1.1,
        // so 1.0 becomes about 0.909.
        assertEquals(0.55F, page.placed.get(1)[0], 1e-4F);
        assertEquals(1 / 1.1F, page.placed.get(1)[2], 1e-4F);
        Dialog session = ShadowDialog.getLatestDialog();
        // Clicked without idling the looper, so the in-flight render key can still be seen before
        // the background work finishes.
        all(dialogRoot(), "用这张", new ArrayList<>()).get(0).performClick();
        assertFalse(session.isShowing());
        // rendering[0] holds the key of the wallpaper being rendered and is cleared back to null
        // once the result arrives.
        assertEquals("builtin:1", page.rendering[0]);
        waitFor(() -> st.wallpaperDay.startsWith("lib:"));
        // wallpaperDay is "lib:" followed by a file path; substring(4) strips that prefix to check
        // the rendered file exists.
        assertTrue(new File(st.wallpaperDay.substring(4)).isFile());
        assertEquals("壁纸换好了", ShadowToast.getTextOfLatestToast());
        assertNotNull(all(page.root, "壁纸 2（在用）（选中）", new ArrayList<>()).get(0));
        assertEquals(null, page.rendering[0]);
    }

    @Test
    public void renderResultReachesEveryWaiter() throws Exception {
        BasePage page = open("editor");
        // Three quick taps on the same wallpaper: the first starts a render and the next two wait
        // on it, so two waiters are queued under "builtin:0".
        for (int i = 0; i < 3; i++) tap(page.root, "用这张", 0);
        assertEquals(2, RenderRequests.waiters.get("builtin:0").size());
        // Each of the three taps gets its own toast once the single render finishes, and both
        // tables are then empty.
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(RenderRequests.pending.isEmpty() && RenderRequests.waiters.isEmpty());
        // A later tap renders again rather than waiting for the finished one.
        tap(page.root, "用这张", 0);
        // The finished request is gone from pending, so this tap starts a new render and gives a
        // fourth toast.
        assertTrue(RenderRequests.pending.contains("builtin:0"));
        waitFor(() -> ShadowToast.shownToastCount() == 4);
    }

    @Test
    public void taskStepAdded() {
        BasePage page = open("tasks");
        // Creating a task comes first, since the step is added to task 1.
        tap(page.root, "新建任务", 0);
        tap(page.root, "加一步", 0);
        tap(dialogRoot(), "○ 打开导航", 0);
        // The step's JSON stores the chosen action under "do".
        assertEquals("nav", st.tasks.get(0).entries.get(0).json.optString("do"));
        assertEquals(1, all(page.root, "任务 1：打开导航", new ArrayList<>()).size());
        assertEquals(1, new StateStore(app, new LauncherState()).state().tasks.get(0).entries.size());
    }
}
