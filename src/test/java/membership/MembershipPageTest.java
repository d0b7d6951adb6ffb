/*
 * Robolectric tests for MembershipPage, the "acct" tab of SettingsActivity, run against a local
 * AppServer: QR login, invite codes and rebates, taking a device offline, buying a membership and
 * the membership checks in AccountState. The static caches on MembershipPage are cleared before
 * each test. login walks the QR ticket flow through Server.call, signIn stores the result in
 * AccountState, and open builds the page. until repeats idle, which moves the looper clock 100 ms
 * and sleeps 20 ms of real time, for up to 20 s of real time. scan decodes a QR bitmap with ZXing,
 * and find, click and text walk the view tree.
 */
package membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cn.wayecai.launcher.SettingsActivity;
import core.AccountState;
import core.Server;
import server.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class MembershipPageTest {
    AppServer server;

    @Before
    public void start() throws Exception {
        server = AppServer.start();
        Server.baseUrl = server.baseUrl();
        // These static fields outlive a single page, so each test starts with no invite or notice
        // data loaded or loading.
        MembershipPage.inviteInfo = null;
        MembershipPage.inviteUserId = null;
        MembershipPage.inviteLoading = false;
        MembershipPage.inviteError = null;
        MembershipPage.noticeUserId = null;
        MembershipPage.noticeLoading = false;
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void logsInByScanningTheQr() throws Exception {
        MembershipPage page = open();
        until(() -> page.qrView.getDrawable() != null);
        // The phone opens the code's link and confirms.
        String link = scan(page.qrView);
        // The ticket is everything after "ticket=" (7 characters), so for a link ending in
        // "?ticket=abc" it is "abc".
        Server.call("/login/qr/scan", null, new JSONObject().put("ticket", link.substring(link.indexOf("ticket=") + 7)));
        until(() -> text(page.root).contains("手机号"));
        assertTrue(page.account.isLoggedIn());
        assertTrue(text(page.root).contains("未开通"));
        // Once logged in, the page has stopped its QR polling task.
        assertEquals(null, page.qrTask);
    }

    @Test
    public void showsInviteRefusesAnEmptyCodeAndBindsOne() throws Exception {
        // A second account supplies the friend's invite code to bind to.
        String friendCode = Server.call("/invite", login("13900000001").getString("token"), null).getString("code");
        signIn(login("13800000000"));
        MembershipPage page = open();
        click(page.root, "打开");
        until(() -> text(page.root).contains("我的邀请码"));
        String myCode = Server.call("/invite", page.account.getString("token"), null).getString("code");
        assertTrue(text(page.root).contains(myCode));
        click(page.root, "填好了");
        assertEquals("先填好友的邀请码", ShadowToast.getTextOfLatestToast());
        // The first EditText on the page is the invite-code input.
        EditText input = (EditText) find(page.root, v -> v instanceof EditText);
        input.setText(friendCode);
        click(page.root, "填好了");
        until(() -> text(page.root).contains("我填的邀请码"));
        assertEquals("绑好了", ShadowToast.getTextOfLatestToast());
        assertTrue(text(page.root).contains("13900000001 的"));
        // An invitee who pays brings a rebate of 10%.
        server.payOrder(Server.call("/orders", login("13700000000").getString("token"), new JSONObject()
                .put("plan", "year").put("invite_code", myCode)).getString("order_id"));
        click(page.root, "刷新");
        until(() -> text(page.root).contains("开了会员，返了 12.8 元"));
    }

    @Test
    public void takesAnotherDeviceOffline() throws Exception {
        signIn(login("13800000000"));
        // A second login with the same phone opens a second session, so two devices are listed.
        String other = login("13800000000").getString("token");
        MembershipPage page = open();
        until(() -> page.devices.items != null && page.devices.items.length() == 2);
        assertTrue(text(page.root).contains("本机"));
        click(page.root, "下线");
        // Confirms in the dialog that the offline button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !page.devices.loading && page.devices.items.length() == 1);
        // Only this device remains, and it has no offline button.
        assertEquals(null, find(page.root, v -> v instanceof TextView && "下线".equals(((TextView) v).getText())));
        try {
            // The session taken offline must be refused with the expired-login message.
            Server.call("/account", other, null);
            fail("the device taken offline is still signed in");
        } catch (Exception e) {
            assertEquals("登录已失效，请重新登录", e.getMessage());
        }
    }

    @Test
    public void purchaseStaysUnpaidUntilTheTestPays() throws Exception {
        JSONObject me = login("13800000000");
        // org.json accepts this lenient text, with unquoted keys and single quotes; the coupon and
        // the notice both end up on the page.
        server.addNotice(me.getString("token"), new JSONObject("{coupon:{title:'新人券'},notice:{text:'周末维护'}}"));
        signIn(me);
        MembershipPage page = open();
        until(() -> text(page.root).contains("你有一张新人券，开通时自动用上。\n周末维护"));
        click(page.root, "开通 PRO");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View box = dialog.getWindow().getDecorView();
        until(() -> text(box).contains("年卡 128 元"));
        // Picking the year card loads a payment QR, visible once it has a drawable.
        click(box, "年卡 128 元 · 最划算");
        java.util.function.Predicate<View> payQr = v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && v.getVisibility() == View.VISIBLE;
        until(() -> find(box, payQr) != null);
        String link = scan((ImageView) find(box, payQr));
        // 4 s of real time in idle rounds, each moving the clock 100 ms, lets many polls run while
        // the order is still unpaid.
        long end = System.currentTimeMillis() + 4000;
        while (System.currentTimeMillis() < end) idle();
        assertTrue(dialog.isShowing());
        assertTrue(text(box).contains("等待付款"));
        assertFalse(page.account.isMember());
        // The order id is everything after "order=" (6 characters) in the scanned link.
        server.payOrder(link.substring(link.indexOf("order=") + 6));
        // The page is rebuilt as a member's once the account is read again.
        until(() -> !dialog.isShowing() && text(page.root).contains("续费 PRO"));
        assertTrue(page.account.isMember());
    }

    @Test
    public void membershipChecksStayInForce() throws Exception {
        AccountState account = new AccountState(RuntimeEnvironment.getApplication());
        JSONObject me = login("13800000000");
        // One day from now in milliseconds, so the paid period itself has not run out.
        long later = System.currentTimeMillis() + 86400000L;
        // Paid, but a flagged build or a lapsed login keeps membership off.
        account.update(new JSONObject(me.getJSONObject("account").toString()).put("member_expires_at", later)
                .put("build_status", new JSONObject().put("code", "blocked_build")), me.getString("token"));
        assertFalse(account.isMember());
        assertTrue(text(open().root).contains("这个安装包已被停用，会员不生效"));
        // login_expires_at of 1 ms after the epoch is long past, so the login counts as lapsed
        // even though membership is paid.
        account.update(new JSONObject(me.getJSONObject("account").toString()).put("member_expires_at", later).put("login_expires_at", 1L), null);
        assertFalse(account.isMember());
        // A non-member gets a limit of 1.
        assertEquals(1, account.pipLimit());
        // A code is good only once the test issues it, and only once.
        signIn(me);
        MembershipPage page = open();
        // Before issueCode the code is refused and the page still shows no membership.
        redeem(page, "兑换码不对或已经用过");
        assertTrue(text(page.root).contains("未开通"));
        server.issueCode("FREE-PRO");
        redeem(page, "兑换好了");
        assertTrue(text(page.root).contains("续费 PRO"));
        // A second use of the same code is refused.
        redeem(page, "兑换码不对或已经用过");
    }

    /**
     * Opens the redeem dialog, types "FREE-PRO" into its first EditText, confirms, then waits for
     * the given toast.
     */
    static void redeem(MembershipPage page, String toast) {
        click(page.root, "输入兑换码续期");
        ((EditText) find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(),
                v -> v instanceof EditText)).setText("FREE-PRO");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    // Signs in at the stand-in as the app's QR login does, with the phone confirming at once.
    static JSONObject login(String phone) throws Exception {
        // Starts a ticket, confirms it for the phone, then reads the status, whose reply carries
        // the token and the account.
        String ticket = Server.call("/login/qr", null, new JSONObject()).getString("ticket");
        Server.call("/login/qr/scan", null, new JSONObject().put("ticket", ticket).put("phone", phone));
        return Server.call("/login/qr/status?ticket=" + ticket, null, null);
    }

    static void signIn(JSONObject login) throws Exception {
        // Stores the account and token as the app would after a login, so pages opened afterwards
        // start signed in.
        new AccountState(RuntimeEnvironment.getApplication()).update(login.getJSONObject("account"), login.getString("token"));
    }

    static MembershipPage open() {
        // A page of another type under "acct" would fail the cast below.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class,
                new Intent().putExtra("tag", "acct")).setup().get();
        idle();
        return (MembershipPage) activity.page;
    }

    // The looper's clock moves on too, so the 2-3 s polls come due.
    static void idle() {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void until(BooleanSupplier condition) {
        // The 20 s budget is real time, not looper time; passing it fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle();
        }
    }

    static String scan(ImageView view) throws Exception {
        // Requires a BitmapDrawable; its ARGB pixels go through a luminance source and a hybrid
        // binarizer to the QR reader, which throws when it finds no code.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    static View find(View view, java.util.function.Predicate<View> match) {
        // Pre-order: the view itself is tested before its children, and the first match in child
        // order is returned.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(View root, String label) {
        // Matches the whole text exactly; a missing label fails the test instead of returning
        // quietly.
        View button = find(root, v -> v instanceof TextView && label.equals(((TextView) v).getText().toString()));
        if (button == null) fail("no " + label);
        button.performClick();
        idle();
    }

    static String text(View view) {
        StringBuilder all = new StringBuilder();
        // The predicate always returns false, so the walk visits every view and appends each shown
        // TextView's text followed by a newline.
        find(view, v -> {
            if (v instanceof TextView && v.isShown()) all.append(((TextView) v).getText()).append('\n');
            return false;
        });
        return all.toString();
    }
}
