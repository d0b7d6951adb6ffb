/*
 * Robolectric tests for the keys, calib and companion settings pages, opened in SettingsActivity
 * against a local AppServer. Each test starts the server, points Server.baseUrl at it, signs in
 * for a fresh token and saves it in the "account" preferences, then stops the server afterwards.
 * Pages do their network calls off the main thread, so await alternates real sleeps with looper
 * runs until a view or toast shows the outcome. Results are checked on the server side through
 * DiagnosticsRoutes.received and CompanionRoutes.orders, and on the device through toasts, dialogs
 * and the StateStore written to storage.
 */
package membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.launcher2.StateStore;
import app.media.KeyLog;
import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.YecaiApp;
import core.Server;
import server.AppServer;
import server.CompanionRoutes;
import server.DiagnosticsRoutes;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DiagnosticsCompanionPagesTest {
    AppServer server;
    YecaiApp app;
    // A fresh sign-in per test: the stand-in's orders and redraws outlive a test.
    String token;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, and Server.baseUrl is redirected to it before any page is
        // opened.
        server = AppServer.start();
        Server.baseUrl = server.baseUrl();
        app = YecaiApp.instance;
        // Uses the QR login flow of MembershipPageTest, confirmed at once by the phone.
        token = MembershipPageTest.login("13800000000").getString("token");
        // commit writes synchronously, so the token is already stored when the page reads it.
        app.getSharedPreferences("account", 0).edit().putString("token", token).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds SettingsActivity through create, start and resume with the tag extra, and returns the
     * page it built.
     */
    BasePage open(String tag) {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("tag", tag)).setup().get().page;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals text; null when none
     * matches.
     */
    static TextView find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView v = find(((ViewGroup) root).getChildAt(i), text);
            if (v != null) return v;
        }
        return null;
    }

    // Runs the main looper, moving its clock by step each round, until done holds (at most 5 s of real time).
    static void await(long stepMs, BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of a 50 ms real sleep, about 5 s; a stepMs of 0 runs only tasks
        // already due, while a larger step also lets delayed polls come due.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // Fails the test if the condition never held within the rounds.
        assertTrue(done.getAsBoolean());
    }

    /**
     * The decor view of the most recent AlertDialog, for searching the dialog's contents.
     */
    static View dialogView() {
        return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
    }

    @Test
    public void keyLogIsSentTrimmedAndTheButtonComesBackOnError() throws Exception {
        // The header and the recent lines are filled while holding the lock of KeyLog.recent, so
        // no other holder of that lock sees them half written.
        synchronized (KeyLog.recent) {
            KeyLog.header.clear();
            KeyLog.header.add("车机：测试");
            KeyLog.recent.clear();
            // Each line is about 49 characters plus a newline, so 400 lines come to about 20000,
            // more than the 12000 the sent text is held to.
            for (int i = 0; i < 400; i++) KeyLog.recent.add("12:00:00 没认出的按键 scancode=" + i + " 来自 /dev/input/event3");
        }
        BasePage page = open("keys");
        Button send = (Button) find(page.root, "把日志发给作者");
        // Cleared so that index 0 below is this send.
        DiagnosticsRoutes.received.clear();
        send.performClick();
        // The button is disabled and relabelled for as long as the send runs.
        assertFalse(send.isEnabled());
        assertEquals("发送中…", send.getText().toString());
        await(0, () -> "已发送".contentEquals(send.getText()));
        assertFalse(send.isEnabled());
        // No recognised key in the log: the user is asked to press the keys and send again.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已发送。不过日志里没有认到按键"));
        JSONObject got = DiagnosticsRoutes.received.get(0);
        assertEquals(token, got.getString("token"));
        String text = got.getString("text");
        // The oldest lines give way to a marker; the header and the newest line stay.
        assertTrue(text.startsWith("【录键诊断】\n车机：测试\n…前面截掉了\n"));
        assertTrue(text.endsWith("scancode=399 来自 /dev/input/event3\n"));
        // The whole text, header and marker included, stays within 12000 characters plus a small
        // allowance.
        assertTrue(text.length() <= 12000 + 8);

        // With the server stopped, the next send fails, and the button must come back enabled with
        // a retry label.
        server.stop();
        // refresh rebuilds the views, so the button is looked up again.
        page.refresh();
        Button again = (Button) find(page.root, "把日志发给作者");
        again.performClick();
        await(0, () -> again.isEnabled());
        assertEquals("重新发送", again.getText().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没发出去："));
    }

    @Test
    public void keyMapPlanOpensSavesAndRefreshesThePage() throws Exception {
        app.stateStore.state().keyMaps.clear();
        // A single mapping with the "none" action, so the page shows one row with its edit button.
        app.stateStore.state().keyMaps.add(new JSONObject().put("key", "KEYCODE_MEDIA_NEXT").put("action", "none"));
        BasePage page = open("keys");
        assertNotNull(find(page.root, "不做事"));
        find(page.root, "改").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 4 of the action list is the one that sets "voice".
        shadowOf(dialog).clickOnItem(4);
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(1, app.stateStore.state().keyMaps.size());
        assertEquals("voice", app.stateStore.state().keyMaps.get(0).getString("action"));
        // A new StateStore reads from storage, showing the choice was saved and not only kept in
        // memory.
        assertEquals("voice", new StateStore(app, null).state().keyMaps.get(0).getString("action"));
        assertNotNull(find(page.root, "语音助手"));
    }

    @Test
    public void calibrationAnimationGoesOutToThePlayer() {
        BasePage page = open("calib");
        find(page.root, "播放").performClick();
        Intent sent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        Uri uri = sent.getData();
        // The player gets the server's grid path with the token as a query parameter.
        assertEquals(server.baseUrl() + "/play/grid?token=" + token, uri.toString());
        assertEquals("校准动画", sent.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(sent.getBooleanExtra("autoPlay", false));
    }

    @Test
    public void purchaseStaysUnpaidUntilTheTestPaysTheOrder() throws Exception {
        BasePage page = open("companion");
        await(0, () -> find(page.root, "还能生成 0 次") != null);
        find(page.root, "买").performClick();
        assertNotNull(find(dialogView(), "萌伴生成 · 1 次　¥9.9"));
        String waiting = "等待付款…付完回到这里点「＋」生成";
        await(0, () -> find(dialogView(), waiting) != null);
        // orders maps an order id to the token that placed it; the order placed with this test's
        // token is the one to pay.
        String order = CompanionRoutes.orders.entrySet().stream().filter(e -> e.getValue().equals(token))
                .findFirst().get().getKey();
        // Several polls go by: the stand-in never pays by itself.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
        assertNotNull(find(dialogView(), waiting));
        assertNotNull(find(page.root, "还能生成 0 次"));

        // payOrder marks the order paid; the 1000 ms step lets the next poll come due and see it.
        server.payOrder(order);
        await(1000, () -> find(dialogView(), "买好了，点「＋」生成吧") != null);
        await(0, () -> find(page.root, "还能生成 1 次") != null);
    }

    @Test
    public void companionIsChosenAndSavedAndADrawingRedrawnOnce() throws Exception {
        // Without a token the page only asks for a login; the token is then put back and the page
        // refreshed.
        app.getSharedPreferences("account", 0).edit().remove("token").commit();
        BasePage page = open("companion");
        assertNotNull(find(page.root, "先在「账号」页登录，萌伴的画和次数跟着账号走"));
        app.getSharedPreferences("account", 0).edit().putString("token", token).commit();
        page.refresh();
        await(0, () -> find(page.root, "小黑") != null);
        find(page.root, "小黑").performClick();
        // Tapping the companion sets its id in memory, and the new StateStore on the next line
        // checks the stored copy.
        assertEquals("d1-1", app.stateStore.state().companionId);
        assertEquals("d1-1", new StateStore(app, null).state().companionId);

        await(0, () -> find(page.root, "免费重画") != null);
        find(page.root, "免费重画").performClick();
        // Confirms the redraw in the dialog that the button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(0, () -> find(page.root, "这一组要重画：传一张新照片就开始画") != null);
        assertEquals("这三辆删掉了，传一张新照片就开始重画", ShadowToast.getTextOfLatestToast());
        assertNull(find(page.root, "免费重画"));
        // The free redraw is used: the server refuses another, and the page says so.
        new PageTask(11, page, new companion.Drawing("d1")).onClick(null, 0);
        await(0, () -> ShadowToast.getTextOfLatestToast().startsWith("没重画成："));
    }
}
