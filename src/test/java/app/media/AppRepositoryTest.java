/*
 * Exercises the app repository held by the application the way the system would drive it: packages
 * are installed or removed in Robolectric's package manager, then the matching broadcast is sent
 * and the main looper idled so the repository reloads. Tests read back the ordered snapshot of
 * entries, labels, the installed check and the bitmap cache, which fills on another thread and is
 * touched only under the repository's lock. A package manager shadow whose query can be made to
 * throw drives the reload retry schedule. Other tests cover profile clones, listener calls and the
 * home screen's app picker.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IncrementalStatesInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherActivityInfoInternal;
import android.content.pm.LauncherApps;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;

import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.YecaiApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowUserManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AppRepositoryTest {
    // The package service failing, as a dying system server makes queryIntentActivities throw.
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class FailingQuery extends ShadowApplicationPackageManager {
        /**
         * Volatile because the test thread sets it and the shadow reads it; the test resets it in
         * a finally so later tests see a working query.
         */
        static volatile boolean fail;

        @Implementation
        protected List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
            // An exception rather than an empty list, so the repository's failure path runs
            // instead of a reload that finds no apps.
            if (fail) throw new IllegalStateException("package service died");
            return super.queryIntentActivities(intent, flags);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The application's instance, the same one that receives the broadcasts sent below.
     */
    private final AppRepository repo = YecaiApp.instance.repository;

    /**
     * nonLocalizedLabel gives a label that needs no resources to load.
     */
    private static ApplicationInfo appInfo(String pkg, String label) {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        return ai;
    }

    private static ActivityInfo activity(String pkg, String label) {
        ActivityInfo a = new ActivityInfo();
        a.packageName = pkg;
        // pkg + ".Main" matches the component install() registers, so both describe one activity.
        a.name = pkg + ".Main";
        a.nonLocalizedLabel = label;
        a.applicationInfo = appInfo(pkg, label);
        return a;
    }

    // Installs a launcher activity and tells the app as the system does.
    private void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = appInfo(pkg, label);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pi);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter is what makes the activity show up in launcher queries; an
        // installed package without it would not be listed.
        pm.addIntentFilterForActivity(main, f);
        broadcast(Intent.ACTION_PACKAGE_ADDED, pkg);
    }

    private void broadcast(String action, String pkg) {
        // Package broadcasts carry a package: URI; profile broadcasts pass null and carry none.
        app.sendBroadcast(pkg == null ? new Intent(action) : new Intent(action, Uri.fromParts("package", pkg, null)));
        // Idling lets the receiver and the reload it triggers finish before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * One "package=label;" per entry; the trailing semicolon lets contains() match a whole entry,
     * so "com.c.notes=便签;" cannot match a suffixed label.
     */
    private String names() {
        StringBuilder sb = new StringBuilder();
        for (Object o : repo.getAppsSnapshot()) {
            AppEntry e = (AppEntry) o;
            sb.append(e.packageName).append('=').append(e.displayName).append(';');
        }
        return sb.toString();
    }

    /**
     * Polls 200 times every 100 ms, about 20 s in all, because icons are filled off the main
     * thread; reads under the repository's monitor like the writes elsewhere in these tests.
     */
    private void awaitIcon(String key) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            synchronized (repo) {
                if (repo.bitmapCache.containsKey(key)) return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no icon for " + key);
    }

    @Test
    public void sameLabelsGetTheirEditionOrPackageSuffix() {
        install("com.tencent.qqmusic", "QQ音乐");
        install("com.tencent.qqmusiccar", "QQ音乐");
        install("com.a.player", "播放器");
        install("com.b.player", "播放器");
        install("com.c.notes", "便签");
        String n = names();
        assertTrue(n, n.contains("com.tencent.qqmusic=QQ音乐 · 手机版;"));
        // Two packages sharing a label and differing by a trailing segment get an edition word
        // each.
        assertTrue(n, n.contains("com.tencent.qqmusiccar=QQ音乐 · 车机版;"));
        // Same last segment "player": only the whole package tells them apart.
        assertTrue(n, n.contains("com.a.player=播放器 · com.a.player;"));
        // A label no other app shares stays bare.
        assertTrue(n, n.contains("com.c.notes=便签;"));
        // The cached label is the bare one, without the display suffix.
        assertEquals("QQ音乐", repo.getCachedLabel("com.tencent.qqmusic").toString());
        // The launcher's own package is left out of the list.
        assertFalse("the launcher lists itself", n.contains(app.getPackageName() + "="));
        // The app's ready list is the repository's.
        YecaiApp.instance.appList.update(new ArrayList());
        new app.launcher.YecaiAppCallback(YecaiApp.instance).onReady();
        // After the list is emptied, the ready callback fills it again to the repository's size.
        assertEquals(repo.getAppsSnapshot().size(), YecaiApp.instance.appList.apps.size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // LauncherActivityInfo keeps only labels with glyphs
    public void otherProfileAppAppearsAsClone() throws Exception {
        install("com.tencent.mm", "微信");
        // Adds user 10 as a profile of user 0, so apps for handle 10 count as another profile.
        shadowOf(app.getSystemService(UserManager.class)).addProfile(0, 10, "分身", ShadowUserManager.FLAG_PROFILE);
        UserHandle other = UserHandle.of(10);
        // Built by reflection because this constructor is not public API.
        LauncherActivityInfo info = ReflectionHelpers.callConstructor(LauncherActivityInfo.class,
                ClassParameter.from(Context.class, app),
                ClassParameter.from(LauncherActivityInfoInternal.class, new LauncherActivityInfoInternal(
                        activity("com.tencent.mm", "微信"), new IncrementalStatesInfo(false, 1f, 0L), other)));
        shadowOf(app.getSystemService(LauncherApps.class)).addActivity(other, info);
        // A profile broadcast carries no package, so the whole list reloads.
        broadcast("android.intent.action.MANAGED_PROFILE_ADDED", null);
        String n = names();
        // The clone does not count as a second app of the same label.
        assertTrue(n, n.contains("com.tencent.mm=微信;"));
        // The clone's key is the package, '#' and the user id; its display name takes the profile
        // label and an index starting at 1.
        assertTrue(n, n.contains("com.tencent.mm#10=微信 · 分身 1;"));
        assertTrue(repo.isInstalled("com.tencent.mm#10"));
        // A change of the base package drops the clone's cached icon too.
        awaitIcon("com.tencent.mm#10");
        // A 1 × 1 marker compared by identity to tell whether an entry was replaced.
        Bitmap stale = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        synchronized (repo) {
            repo.bitmapCache.put("com.tencent.mm#10", stale);
            // This key shares the package's text prefix but is another package; it must survive,
            // so the drop goes by package, not by string prefix.
            repo.bitmapCache.put("com.tencent.mmx", stale);
        }
        broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.tencent.mm");
        synchronized (repo) {
            assertTrue(repo.bitmapCache.get("com.tencent.mm#10") != stale);
            assertTrue(repo.bitmapCache.get("com.tencent.mmx") == stale);
        }
        // A change inside the other profile drops only the clone's icon.
        awaitIcon("com.tencent.mm");
        // Both icons must be filled before planting markers, for the same reason as above.
        awaitIcon("com.tencent.mm#10");
        synchronized (repo) {
            repo.bitmapCache.put("com.tencent.mm#10", stale);
            repo.bitmapCache.put("com.tencent.mm", stale);
        }
        // Called directly with the other profile's handle, as a change in that profile would
        // arrive.
        new AppCallback(repo).onPackageChanged("com.tencent.mm", other);
        synchronized (repo) {
            assertTrue(repo.bitmapCache.get("com.tencent.mm#10") != stale);
            assertTrue(repo.bitmapCache.get("com.tencent.mm") == stale);
        }
        // The home screen's picker lists the clone only when asked to.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        AtomicReference<String> picked = new AtomicReference<>();
        // The last argument true asks for clones to be listed.
        home.appPicker.show("选一个应用", picked::set, true);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        int last = d.getListView().getAdapter().getCount() - 1;
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i <= last; i++) items.add(String.valueOf(d.getListView().getAdapter().getItem(i)));
        assertTrue(items.toString(), items.contains("微信 · 分身 1"));
        shadowOf(d.getListView()).performItemClick(items.indexOf("微信 · 分身 1"));
        // The picked value is the clone's full key, profile part included.
        assertEquals("com.tencent.mm#10", picked.get());
        home.appPicker.show("选一个应用", picked::set, false);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Without clones the count equals the earlier last index, one fewer: the clone is the only
        // entry dropped.
        assertEquals(last, d.getListView().getAdapter().getCount());
    }

    @Test
    public void installAndRemovalRefreshListAndTellListeners() throws Exception {
        AtomicInteger told = new AtomicInteger();
        // Counts each notification the repository sends after a reload.
        repo.listeners.add((AppsListener) told::incrementAndGet);
        install("com.example.radio", "收音机");
        assertTrue(repo.isInstalled("com.example.radio"));
        assertEquals("收音机", repo.getLabel("com.example.radio").toString());
        // One install, one reload, one call.
        assertEquals(1, told.get());
        // The icon cache fills in the background after each reload.
        awaitIcon("com.example.radio");
        long[] stats = repo.iconCacheStats();
        assertTrue(stats[0] >= 1 && stats[1] > 0);
        // Icons are scaled to iconSize wide.
        assertEquals(repo.iconSize, repo.getIcon("com.example.radio").getBitmap().getWidth());
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("com.example.radio", "com.example.radio.Main"));
        // Both activity and package go, so the next query no longer finds the app.
        shadowOf(app.getPackageManager()).removePackage("com.example.radio");
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.radio");
        assertFalse(names().contains("com.example.radio"));
        assertFalse(repo.isInstalled("com.example.radio"));
        // The removal reload notifies once more.
        assertEquals(2, told.get());
        // An uninstalled key is its own label.
        assertEquals("com.example.radio", repo.getLabel("com.example.radio").toString());
    }

    @Test
    @Config(shadows = FailingQuery.class)
    public void failedQueryRetriesFiveTimesThreeSecondsApart() {
        AtomicInteger told = new AtomicInteger();
        repo.listeners.add((AppsListener) told::incrementAndGet);
        try {
            FailingQuery.fail = true;
            // The install's reload fails, so the app is not listed yet, though listeners are still
            // told once.
            install("com.example.tv", "电视");
            assertFalse(repo.isInstalled("com.example.tv"));
            // A retry that succeeds brings the list back and resets the count.
            FailingQuery.fail = false;
            // Exactly three seconds of looper time runs the first retry.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(repo.isInstalled("com.example.tv"));
            assertEquals(0, repo.retryCount);
            // Worked: 1 for the failed reload plus 1 for the successful retry.
            assertEquals(2, told.get());
            // The broadcast's reload plus five retries, then it gives up.
            FailingQuery.fail = true;
            broadcast(Intent.ACTION_PACKAGE_CHANGED, "com.example.tv");
            // 60 seconds is well past five retries three seconds apart, so a sixth attempt would
            // show in the count.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
            // Worked: 2 earlier, plus 1 for the broadcast's reload, plus 5 retries gives 8.
            assertEquals(8, told.get());
            assertTrue("the last good list stays", repo.isInstalled("com.example.tv"));
        } finally {
            FailingQuery.fail = false;
        }
    }
}
