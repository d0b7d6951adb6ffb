/*
 * Robolectric tests for the tools page, opened with the "market" tag, against a local AppServer
 * whose ToolRoutes serve packages from a per-test temporary folder. setUp writes six small package
 * files; the last part of each file name is the version the page shows, so tts-3-0.3 appears as
 * latest 0.3. Installed apps are faked through the shadow package manager, and logins are stored
 * in the "account" preferences. The page loads and refreshes asynchronously and rebuilds its
 * cards, so every lookup waits through await until the exact text appears. A failed wait prints
 * the screen captured when it began.
 */
package membership;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.media.ToolRegistry;
import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.YecaiApp;
import core.Server;
import server.AppServer;
import server.ToolRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

// Each test works on its own tools: the download state per package outlives a test.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ToolsPageTest {
    /**
     * A fresh folder per test, so package files written or changed by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    AppServer server;
    YecaiApp app;
    ShadowPackageManager pm;

    @Before
    public void setUp() throws Exception {
        // A new server per test, with Server.baseUrl pointed at it; tearDown stops it.
        server = AppServer.start();
        Server.baseUrl = server.baseUrl();
        // Tool routes read their packages from this test's folder.
        ToolRoutes.dir = folder.getRoot();
        app = YecaiApp.instance;
        pm = shadowOf(app.getPackageManager());
        // Each file holds "package " plus its own name; the download test compares these bytes
        // with what the installer receives.
        for (String f : new String[]{"voice-12-1.2", "tts-3-0.3", "gps-4-0.4", "bootanim-7-0.7", "carplay-2-2.0", "usbcam-20-2.0"}) {
            Files.write(new File(folder.getRoot(), f + ".apk").toPath(), ("package " + f).getBytes());
        }
    }

    @After
    public void tearDown() {
        // Stops the server started in setUp, so the next test starts its own.
        server.stop();
    }

    @Test
    public void showsInstalledAndLatestVersions() throws Exception {
        // Installed 0.9 against 1.2 on the server gives the new-version line, and the .txt file
        // next to the package adds the release note shown under it.
        install("cn.wayecai.voice", "0.9", 5);
        Files.writeString(new File(folder.getRoot(), "voice-12-1.2.txt").toPath(), "唤醒更灵");
        String s = screen(open());
        assertTrue(s, s.contains("野菜语音\n识别引擎：装了常用的话在本机就能认出来，「你好野菜」唤醒也要靠它\n有新版 1.2（本机 0.9） · 1 KB\n唤醒更灵"));
        // A package of a few bytes is still listed as 1 KB.
        assertTrue(s, s.contains("野菜播报\n车机自带的播报不会说中文时，用它念出结果\n未安装 · 最新 0.3 · 1 KB"));
        // Without a login, the download action asks the user to log in first.
        assertTrue(s, s.contains("登录后下载"));
    }

    @Test
    public void opensAndUninstallsAnInstalledTool() throws Exception {
        // Installed 0.4 matches the server's 0.4, so the card reports it as up to date and offers
        // to open it.
        install("cn.qinghe.gpsshare", "0.4", 4);
        SettingsActivity a = open();
        find(a.page.root, "已安装 0.4 · 已是最新");
        find(a.page.root, "打开").performClick();
        assertEquals("cn.qinghe.gpsshare", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
        // A long click on the card asks the system to uninstall the package, through ACTION_DELETE
        // with a package: URI.
        assertTrue(card(a, "GPS共享").performLongClick());
        Intent delete = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:cn.qinghe.gpsshare", delete.getDataString());
    }

    @Test
    public void downloadsChecksAndOpensInstaller() throws Exception {
        login();
        // Allowing package installs lets the page go on to start the system installer after the
        // download.
        pm.setCanRequestPackageInstalls(true);
        SettingsActivity a = open();
        find(a, "开机动画安装器", "下载").performClick();
        // The progress text shows straight after the click, before the download finishes.
        find(a, "开机动画安装器", "正在下载 0%");
        await(() -> ToolRegistry.cacheFor("cn.qinghe.bootanim").installerOpened);
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The mask keeps only the read-grant bit, so other flags on the intent do not matter.
        assertEquals((Intent.FLAG_GRANT_READ_URI_PERMISSION), install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The installer reads the package through the app's provider.
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals("package bootanim-7-0.7".getBytes(), in.readAllBytes());
        }
        String s = screen(a);
        assertTrue(s, s.contains("开机动画安装器\n把做好的开机动画装进车机\n已打开系统安装器，按提示点「安装」\n立即安装"));
    }

    @Test
    public void withoutInstallerTheDownloadIsSavedToDownloads() throws Exception {
        login();
        pm.setCanRequestPackageInstalls(true);
        // With checkActivities on, Robolectric throws ActivityNotFoundException for intents no
        // activity resolves, so opening the installer fails and the page falls back to saving the
        // file.
        shadowOf(app).checkActivities(true);
        SettingsActivity a = open();
        find(a, "CarPlay 投屏", "下载").performClick();
        find(a, "CarPlay 投屏", "打不开系统安装器");
        find(a, "CarPlay 投屏", "装不上的话：点「存到下载文件夹」，再用车机的文件管理打开它自己装。");
        find(a, "CarPlay 投屏", "存到下载文件夹").performClick();
        // After saving, the card names the file under Download, built from the tool name and
        // version, and offers to save it again.
        find(a, "CarPlay 投屏", "安装包已存到：Download/CarPlay 投屏-2.0.apk。打开车机的文件管理，点这个文件就能装。");
        find(a, "CarPlay 投屏", "再存一次");
    }

    @Test
    public void aPackageThatDiffersFromTheServersIsRefused() throws Exception {
        login();
        pm.setCanRequestPackageInstalls(true);
        SettingsActivity a = open();
        // Swapped on the shelf after the version was read: the checksum no longer matches.
        Files.write(new File(folder.getRoot(), "tts-3-0.3.apk").toPath(), "tampered".getBytes());
        find(a, "野菜播报", "下载").performClick();
        // On a mismatch the download is refused, the installer is never opened and the cached file
        // is deleted.
        find(a, "野菜播报", "下载失败：安装包和原厂的对不上，已删掉");
        assertFalse(ToolRegistry.cacheFor("cn.wayecai.tts").installerOpened);
        assertFalse(new File(app.getCacheDir(), "tools/tts-3.apk").exists());
    }

    @Test
    public void membersOnlyToolIsLockedForNonMembers() throws Exception {
        // The token is kept so the same account can be made a member later.
        String token = login();
        String s = screen(open());
        assertTrue(s, s.contains("USB 倒车摄像头\n插上 USB 摄像头就能当倒车影像用\n未安装 · 最新 2.0 · 1 KB · 会员才能下载\n开通会员"));
        // After the server marks the account as a member, a newly opened page offers the download.
        server.markMember(token);
        find(open(), "USB 倒车摄像头", "下载");
        // Locked to members with more than 30 days left; this one has 30.
        Files.writeString(new File(folder.getRoot(), "usbcam.lock").toPath(), "30");
        SettingsActivity a = open();
        // With exactly 30 days left, the over-30-days rule still blocks the download, and the card
        // offers a renewal instead.
        find(a, "USB 倒车摄像头", "未安装 · 最新 2.0 · 1 KB · 会员剩余超过 30 天才能下载（现在剩 30 天）");
        find(a, "USB 倒车摄像头", "去续费");
    }

    @Test
    public void failedVersionQueriesAreShown() throws Exception {
        // Without its package file on the server, the tool's latest version cannot be looked up.
        new File(folder.getRoot(), "tts-3-0.3.apk").delete();
        SettingsActivity a = open();
        String s = screen(a);
        // Not on the shelf, and members-only without a login.
        assertTrue(s, s.contains("野菜播报\n车机自带的播报不会说中文时，用它念出结果\n未安装 · 查不到最新版本"));
        assertTrue(s, s.contains("USB 倒车摄像头\n插上 USB 摄像头就能当倒车影像用\n未安装 · 登录后查看"));
        find(a.page.root, "去登录").performClick();
        // The login button opens settings on the "acct" page.
        assertEquals("acct", shadowOf(a).getNextStartedActivity().getStringExtra("tag"));
    }

    @Test
    public void descriptionAndLabelExpand() throws Exception {
        SettingsActivity a = open();
        String desc = "车机要在开发者选项里把它设成「模拟位置信息应用」。";
        assertFalse(screen(a).contains(desc));
        // Tapping a tool's title shows its long description, and tapping it again hides it.
        find(a.page.root, "GPS共享").performClick();
        find(a.page.root, desc);
        find(a.page.root, "GPS共享").performClick();
        assertFalse(screen(a).contains(desc));
        // 展开 on a missing tool's label, hidden when the line fits, still toggles it.
        TextView label = find(a.page.root, "把手机定位共享给车机用");
        ((ViewGroup) label.getParent()).getChildAt(1).performClick();
        // expandedItems is static, so the expanded set is shared by every page instance in the
        // process.
        assertTrue(ToolsPage.expandedItems.contains("cn.qinghe.gpsshare"));
        find(a.page.root, "收起");
    }

    /**
     * Logs in through the membership test helper, then stores the token and a uid of 7 the way the
     * app reads them from the "account" preferences.
     */
    String login() throws Exception {
        String token = MembershipPageTest.login("13800000000").getString("token");
        app.getSharedPreferences("account", 0).edit().putString("token", token).putLong("uid", 7L).commit();
        return token;
    }

    /**
     * Fakes an installed app with the given version name and code, plus a launcher activity so it
     * can be opened.
     */
    void install(String pkg, String version, long code) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionName = version;
        pi.setLongVersionCode(code);
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
    }

    /**
     * Opens the tools page and waits until its first load has finished, so callers start from a
     * filled screen.
     */
    SettingsActivity open() throws Exception {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class, new Intent().putExtra("tag", "market")).setup().get();
        ToolsPage page = (ToolsPage) a.page;
        await(() -> !page.loading);
        return a;
    }

    // The screen when the last wait began, shown when a wait fails.
    static String shown = "";
    /**
     * Checks once before idling, so a condition that already holds returns at once; otherwise it
     * polls up to 100 times, 50 ms apart, and fails with the last captured screen.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        boolean ok = done.getAsBoolean();
        for (int i = 0; i < 100 && !ok; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            ok = done.getAsBoolean();
        }
        assertTrue(shown, ok);
    }

    // Waits until a view shows exactly this text.
    static TextView find(View root, String text) throws InterruptedException {
        // A one-element array lets the lambda hand the found view back to this method.
        TextView[] hit = new TextView[1];
        await(() -> (hit[0] = search(root, text)) != null);
        return hit[0];
    }

    /**
     * Returns the first exact match in depth-first order, or null when no view in the tree
     * matches.
     */
    static TextView search(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView hit = search(((ViewGroup) v).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    // Waits until the card of this tool shows exactly this text; cards are rebuilt on each refresh.
    static TextView find(SettingsActivity a, String title, String text) throws InterruptedException {
        TextView[] hit = new TextView[1];
        // The screen is captured before waiting, so a failure shows what was on display at the
        // start.
        shown = screen(a);
        // Searching only inside the titled card keeps the same text on another tool's card from
        // matching.
        await(() -> card(a, title) != null && (hit[0] = search(card(a, title), text)) != null);
        return hit[0];
    }

    /**
     * Climbs from the title's view up to its ancestor that is a direct child of the page content;
     * returns null when the title is not on screen.
     */
    static View card(SettingsActivity a, String title) {
        View v = search(a.page.root, title);
        while (v != null && v.getParent() != a.page.content) v = (View) v.getParent();
        return v;
    }

    /**
     * Visible texts joined with a newline after each, which is why the assertions match cards as
     * newline-separated lines.
     */
    static String screen(SettingsActivity a) {
        StringBuilder sb = new StringBuilder();
        collect(a.page.root, sb);
        return sb.toString();
    }

    static void collect(View v, StringBuilder sb) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
