/*
 * Exercises three settings pages under Robolectric: the window page's per-app default window and
 * its layout picker, and font deletion from the display page and from the font store page. Each
 * test opens a page, acts on a row, answers any dialog, idles the main looper so the posted
 * handling runs, then checks the views still shown and the state returned by saved(). Checking
 * saved() rather than the live state makes a test fail when a change is made in memory but not
 * stored.
 */
package membership;

import static cn.wayecai.launcher.SettingsActivityTest.click;
import static cn.wayecai.launcher.SettingsActivityTest.find;
import static cn.wayecai.launcher.SettingsActivityTest.installApp;
import static cn.wayecai.launcher.SettingsActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import app.launcher2.ItemInfo;
import app.launcher2.LauncherState;
import app.launcher2.StateStore;
import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.YecaiApp;
import fonts.FontNames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

// The window, display and font pages, through their rows and dialogs.
@RunWith(RobolectricTestRunner.class)
public class WindowAndFontPagesTest {
    // The state as the next start reads it back from its save.
    static LauncherState saved() {
        // A new StateStore is built on each call instead of reusing the app's store, so the result
        // reflects what was stored, not the live object.
        return new StateStore(YecaiApp.instance, new LauncherState()).state();
    }

    @Test
    public void defaultWindowChosen() {
        String label = installApp("com.example.video");
        // A desktop slot that can take an app window.
        LauncherState live = YecaiApp.instance.stateStore.state();
        // This takes the second index in slotGroup(false)'s list, so the test needs at least two
        // indices there.
        int slot = live.slotGroup(false).slotIndices().get(1);
        live.slots[slot] = new ItemInfo();
        SettingsActivity a = open("window");
        click(a, label, "更改");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(label + " 默认开在哪", shadowOf(dialog).getTitle().toString());
        // Item 1 is the full-screen choice, as the fullApps assert and the "全屏" row below show.
        shadowOf(dialog).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(saved().fullApps.contains("com.example.video"));
        assertNotNull(find(a.getWindow().getDecorView(), label, "全屏"));
        // A window number replaces full screen; the list offers 0-based slots counted from 1.
        click(a, label, "更改");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Items are matched by their text, which counts from 1; for example, slot index 3 is
        // offered as "4 号窗口".
        int item = Arrays.asList(shadowOf(dialog).getItems()).indexOf((slot + 1) + " 号窗口");
        shadowOf(dialog).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        LauncherState s = saved();
        // Picking a window also drops the app from fullApps, so the two choices exclude each
        // other.
        assertFalse(s.fullApps.contains("com.example.video"));
        assertEquals(slot, s.defaultWindowFor("com.example.video"));
    }

    @Test
    public void membersOnlyLayoutRefusedForNonMember() {
        SettingsActivity a = open("window");
        // The layout is recorded first, so the test can show that the refused attempt leaves the
        // live state untouched.
        String before = YecaiApp.instance.stateStore.state().layoutId;
        // The test relies on the starting account not being a member; nothing here makes it one.
        click(a, "横屏 · 台前调度", "用这个");
        assertEquals("台前调度是会员功能，开通会员后可用", ShadowToast.getTextOfLatestToast());
        assertEquals(before, YecaiApp.instance.stateStore.state().layoutId);
        // A layout for everyone is applied, saved, and portrait follows it.
        click(a, "横屏 · 主侧", "用这个");
        LauncherState s = saved();
        assertEquals("main_side", s.layoutId);
        assertEquals("p_main_side", s.portraitLayoutId);
        assertNotNull(find(a.getWindow().getDecorView(), "横屏 · 主侧", "在用"));
    }

    @Test
    public void fontDeletedAfterConfirming() throws Exception {
        File dir = FontNames.dir(YecaiApp.instance);
        // The empty files stand for two installed fonts, and mkdirs covers a font folder that does
        // not exist yet.
        dir.mkdirs();
        File kai = new File(dir, "Kai.ttf"), song = new File(dir, "Song.ttf");
        kai.createNewFile();
        song.createNewFile();
        // Making Kai.ttf the face in use checks that deleting it resets uiFace to the empty
        // string.
        YecaiApp.instance.stateStore.state().uiFace = "Kai.ttf";
        SettingsActivity a = open("display");
        click(a, "Kai.ttf", "删掉");
        // Only the dialog's positive button performs the delete.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(kai.exists());
        assertEquals("", saved().uiFace);
        // A null result means the deleted font's row is gone from the page.
        assertNull(find(a.getWindow().getDecorView(), "Kai.ttf", "删掉"));
        // The font store's delete takes the downloaded package away too.
        SettingsActivity store = open("fonts");
        // The store lists the font as "Song", without ".ttf", and deleting it removes Song.ttf
        // from the same folder.
        click(store, "Song", "删除");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除「Song」？", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(song.exists());
        // With no fonts left, the page shows its empty-list text; the null first argument skips
        // the row label.
        assertNotNull(find(store.getWindow().getDecorView(), null, "还没有下载字体。"));
    }
}
