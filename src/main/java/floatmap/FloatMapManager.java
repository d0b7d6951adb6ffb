/*
 * Singleton controller for an external map app that draws a floating map over a desktop slot. It
 * picks the current package, turns the slot's screen rectangle into the coordinates it broadcasts,
 * and sends show and close broadcasts. Visibility depends on holds, obscuring, desktop window
 * focus and the host's foreground state. State is shared through public fields that cards and
 * tasks read: currentPackage, shown/active, mapRect/lastRect, and the offsets from computeMapRect
 * that buildStatusText prints. Delayed work runs on one main-looper handler as FloatMapTask
 * runnables that are cancelled and reposted, and weakly held listeners are re-posted on visibility
 * changes.
 */
package floatmap;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import cn.wayecai.launcher.YecaiApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import app.launcher.AppHost;
import app.launcher.StrBuild;
import app.media.DeviceInfo;
import app.media.FloatMapTask;
import app.playback.KillTask;
import membership.PermissionChecker;
import settings.LauncherSettings;

/**
 * Manages floating map overlay: orchestrates focus detection, map visibility,
 * and overlay display positioning for external map app integration.
 */
public final class FloatMapManager {

    /**
     * Last coordinate report built by computeMapRect for each orientation; volatile so a reader on
     * another thread sees the latest string.
     */
    public static volatile String portraitReport;
    public static volatile String landscapeReport;

    /**
     * Main-looper handler for every delayed task; calling removeCallbacks before reposting keeps
     * at most one pending copy of each shared task.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean visibleFlag;
    public int floatCount;
    /**
     * Weak references, so a dropped listener doesn't stay reachable; cleared entries are pruned in
     * notifyListeners.
     */
    public final ArrayList<WeakReference<Runnable>> listeners = new ArrayList<>();
    public final Context context;
    /**
     * Starts as the first built-in map package until switchPackage changes it.
     */
    public String currentPackage = mapPackages[0];
    public AppHost hostWindow;
    /**
     * True from showMap until hideMap; isShowing and the repeat check in showMap read it.
     */
    public boolean shown;
    /** Show broadcast has been sent. */
    public boolean active;
    public boolean obscured;
    public long lastEventTime;
    /**
     * Rectangle of the last showmap broadcast; showMap skips a resend when the new target equals
     * it and the map is shown.
     */
    public final Rect lastRect = new Rect();
    /**
     * Target for the next showMap; null makes showMap do nothing, and hideMap clears it.
     */
    public Rect mapRect;
    public FloatHintView view;

    public String pendingWakePackage;
    /**
     * Uptime in milliseconds at which a package was marked as taking window focus; isFocusGrabbing
     * drops marks older than ten minutes.
     */
    public final HashMap<String, Long> focusTimes = new HashMap<>();
    /**
     * Packages exempt from the built-in focus-grabbing rule for navPackages[0].
     */
    public final HashSet<String> ignoredPackages = new HashSet<>();
    public boolean launched;
    public int retryCount;
    public boolean hasRetried;
    public long shownAt;
    public long lastCheckTime;
    public int checkCount;
    /** Above zero keeps the float map hidden. */
    public int holdCount;
    /** While set, a cell that wants its map app started leaves the package in pendingWakePackage. */
    public boolean wakePending;
    /**
     * Package whose focus check is pending after showMap; while it is non-null, canShow doesn't
     * hide the map for a lost desktop focus.
     */
    public String focusPackage;
    /**
     * Each task object is kept in a field so removeCallbacks can cancel exactly that pending
     * instance before it is posted again.
     */
    public final FloatMapTask focusRunnable = new FloatMapTask(this, 1);
    public final FloatMapTask hideRunnable = new FloatMapTask(this, 2);
    public final FloatMapTask timeoutRunnable = new FloatMapTask(this, 3);
    /**
     * Package closed by hideMap, recorded for the delayed close task posted along with it.
     */
    public String closedPackage;
    public final FloatMapTask closeRunnable = new FloatMapTask(this, 4);

    public FloatMapManager(Context context) {
        this.context = context;
    }

    /* ---------- 屏幕/窗口几何 ---------- */

    /**
     * 把地图位（屏幕绝对坐标）换算成发给高德的窗口矩形：先扣系统栏，再加用户微调。
     */
    public final Rect computeMapRect(View anchor, Rect visibleRect) {
        View root = anchor.getRootView();
        WindowInsets ins = anchor.getRootWindowInsets();
        // Before API 30 the legacy system-window insets are read; from API 30 the array is
        // refilled from the systemBars insets below. With no insets, all four values are zero.
        int[] bars = ins != null
                ? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                        ? new int[]{0, 0, 0, 0}
                        : new int[]{ins.getSystemWindowInsetLeft(), ins.getSystemWindowInsetTop(),
                                    ins.getSystemWindowInsetRight(), ins.getSystemWindowInsetBottom()})
                : new int[4];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ins != null) {
            Insets b=ins.getInsets(WindowInsets.Type.systemBars());
            bars[0] = b.left;bars[1] = b.top;bars[2] = b.right;bars[3] = b.bottom;
        }
        // The top bar height is stored only for buildStatusText; it is never subtracted from the
        // rectangle.
        statusBarTop = bars[1];
        // Orientation is judged by the root view's shape; a square root counts as landscape and
        // uses the landscape offsets.
        boolean portrait = root.getHeight() > root.getWidth();
        LauncherSettings settings = YecaiApp.instance.settingsStore.get();
        // User offsets per orientation come from settings and are added after the bar
        // compensation.
        offsetX = portrait ? settings.portraitX : settings.landscapeX;
        offsetY = portrait ? settings.portraitY : settings.landscapeY;

        Rect abs = new Rect(visibleRect);
        WindowInsets wi = anchor.getRootWindowInsets();
        DisplayCutout cut =
                wi != null ? wi.getDisplayCutout() : null;
        cutoutLeft = 0;
        // The safe area needs a root view with a size; with zero width or height the cutout is
        // ignored.
        if (cut != null && root.getWidth() > 0 && root.getHeight() > 0) {
            cutoutLeft = cut.getSafeInsetLeft();
            Rect safe = new Rect(cut.getSafeInsetLeft(), cut.getSafeInsetTop(),
                    root.getWidth() - cut.getSafeInsetRight(),
                    root.getHeight() - cut.getSafeInsetBottom());
            Rect inter = new Rect(abs);
            if (inter.intersect(safe)) {
                // 与安全区的交集超过半宽、半高时才收窄到安全区
                if (inter.width() > abs.width() / 2 && inter.height() > abs.height() / 2) {
                    // Example: for a 400x300 slot whose part inside the safe area is 380x300, the
                    // slot is narrowed to that part. If only 150 pixels of width are inside, the
                    // full rectangle is kept.
                    abs.set(inter);
                }
            }
        }

        // Left compensation starts at the left system-bar width. Below API 30, when a left cutout
        // exists and the bar is no wider than it, nothing is subtracted.
        int compensate = bars[0];
        if (DeviceInfo.getSdkInt() < Build.VERSION_CODES.R && cutoutLeft > 0 && compensate <= cutoutLeft) compensate=0;
        leftBarOffset = compensate;
        // Example: slot left 300, bar 80 and offsetX 10 give left 230, and offsetY -5 moves top up
        // by 5; right and bottom shift by the same amounts.
        abs.offset(-compensate + offsetX, offsetY);
        // Readable report of the sent rectangle and its inputs, kept per orientation in the static
        // report fields.
        String s = "发 " + abs.left + "," + abs.top + " → "
                + abs.right + "," + abs.bottom
                + "（地图位 " + visibleRect.left + "," + visibleRect.top
                + " → " + visibleRect.right + "," + visibleRect.bottom
                + "；系统栏左 " + bars[0] + (cutoutLeft > 0 ? "、刘海左 " + cutoutLeft : "")
                + "，扣了 " + leftBarOffset + "；微调 " + offsetX + "," + offsetY + "）";
        if (portrait) {
            portraitReport = s;
        } else {
            landscapeReport = s;
        }
        return abs;
    }

    /**
     * Values from the last computeMapRect call, reused by buildStatusText; they stay zero until it
     * first runs.
     */
    public int leftBarOffset, offsetX, offsetY, statusBarTop, cutoutLeft;

    /* ---------- 公开入口 ---------- */
    public static String getConfiguredPackage() {try {
        // Returns the trimmed custom package, or an empty string when it is unset or reading
        // settings throws, so callers can test isEmpty without a null check.
        String v=YecaiApp.instance.settingsStore.get().customPackage;
        return v != null ? v.trim() : "";
    } catch (Throwable ignored) {return "";}
    }

    /**
     * Known means the custom package or a scanned navigation package; unlike isAllowedPackage, the
     * built-in mapPackages don't count.
     */
    public static boolean isKnownPackage(String pkg) {return pkg != null && (pkg.equals(getConfiguredPackage()) ||FloatProtocolScan.navPackages.contains(pkg));
    }

    /**
     * Built-in map packages; the first is the default currentPackage and gets a specific launch
     * activity in wakeApp.
     */
    public static final String[] mapPackages = {
            "com.autonavi.amapautolite",
            "com.baidu.BaiduMap"
    };
    /**
     * navPackages[0] always counts as grabbing focus in isFocusGrabbing unless it is listed in
     * ignoredPackages.
     */
    public static final String[] navPackages = {
            "com.tencent.wecarnavi"
    };

    /**
     * Ordered list without duplicates: the custom package first, then the scanned navigation
     * packages, then mapPackages. Example: a custom package equal to a mapPackages entry appears
     * once, at the front.
     */
    public static java.util.ArrayList<String> buildPackageList() {
        java.util.ArrayList<String> list = new java.util.ArrayList<>();
        String custom = getConfiguredPackage();
        if (!custom.isEmpty()) {list.add(custom);
        }
        for (String pkg : FloatProtocolScan.navPackages) {
            if (!list.contains(pkg)) list.add(pkg);
        }
        for (String pkg : mapPackages) {
            if (!list.contains(pkg)) list.add(pkg);
        }
        return list;
    }

    /**
     * 取全局单例，持有应用级 Context。
     */
    public static synchronized FloatMapManager getInstance(Context context) {
        // The application context is stored; the first caller creates the instance, and later
        // calls ignore their context argument.
        if (instance == null) {instance=new FloatMapManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Same checks as isKnownPackage plus the built-in mapPackages; null is never allowed.
     */
    public static boolean isAllowedPackage(String pkg) {if (pkg == null) return false;if (pkg.equals(getConfiguredPackage())) return true;if (FloatProtocolScan.navPackages.contains(pkg)) return true;for (String mapPackage : mapPackages) {if (mapPackage.equals(pkg)) return true;
    }
        return false;
    }

    /**
     * 是否有没灭着的非主显示屏。
     */
    public static boolean hasExternalDisplay(Context context) {
        try {
            // Any display other than the default that isn't in STATE_OFF counts; a failure while
            // querying is logged and treated as no external display.
            for (Display d : context.getSystemService(DisplayManager.class).getDisplays()) {
                if (d.getDisplayId() != Display.DEFAULT_DISPLAY
                        && d.getState() != Display.STATE_OFF) {
                    return true;
                }
            }
        } catch (Throwable t) { StrBuild.log("查显示屏失败: ", t, "LauncherFloatMap"); }
        return false;
    }
    /**
     * Singleton created lazily by getInstance.
     */
    public static FloatMapManager instance;

    public final void updateHold(boolean add) {
        // Clamped at zero so an extra release can't drive the count negative. Example: at 0, a
        // release keeps it at 0, and one add then makes it 1, which makes canShow false.
        holdCount = Math.max(0, holdCount + (add ? 1 : -1));
        notifyListeners();
    }

    /**
     * Builds the multi-line card status: install state, overlay permission of currentPackage, and
     * the scan result, where null reads as still scanning. A non-empty rectangle adds its
     * coordinates with the bar and offset figures from the last computeMapRect. A closing hint
     * depends on whether the scan answered no.
     */
    public final String buildStatusText(Rect rect, Boolean hasProtocol) {
        StringBuilder builder = new StringBuilder("已装 ");
        // A missing package returns a single line, and the builder started above is discarded.
        if (!isInstalled(this.currentPackage)) {
            return "没装：" + this.currentPackage;
        }
        String pkg = this.currentPackage;
        Context context = this.context;
        Boolean overlayAllowed = null;
        // Overlay permission is read from app-ops for the package's uid, through PermissionChecker
        // from API 29 and by op name before that. Any failure leaves it null, which is printed as
        // unreadable.
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
            AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
            if (appOps != null) {
                overlayAllowed = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? PermissionChecker.checkOverlayOp(appOps, applicationInfo.uid, pkg)
                        : appOps.checkOpNoThrow("android:system_alert_window", applicationInfo.uid, pkg)) == AppOpsManager.MODE_ALLOWED;
            }
        } catch (Throwable ignored) {
        }
        builder.append(this.currentPackage);
        builder.append("\n悬浮窗权限：");
        builder.append(overlayAllowed == null
                ? "读不到，去它的应用信息里确认"
                : overlayAllowed ? "已开" : "没开 ← 先去开");
        builder.append('\n');
        builder.append(hasProtocol == null ? "正在翻安装包找悬浮协议…"
                : hasProtocol ? "安装包里找到悬浮协议"
                : "安装包里没找到悬浮协议 ← 多半不是悬浮版，换官网下载区那个");
        builder.append('\n');
        if (rect.width() > 0 && rect.height() > 0) {
            builder.append("已发坐标 ");
            builder.append(rect.left);
            builder.append(',');
            builder.append(rect.top);
            builder.append(" → ");
            builder.append(rect.right);
            builder.append(',');
            builder.append(rect.bottom);
            builder.append("\n系统栏 左 ");
            builder.append(leftBarOffset);
            builder.append(" 上 ");
            builder.append(statusBarTop);
            builder.append(cutoutLeft > 0 ? "，刘海 左 " + cutoutLeft : "");
            builder.append("，自动往左补 ");
            builder.append(leftBarOffset);
            builder.append("；手动微调 左右 ");
            builder.append(offsetX);
            builder.append(" 上下 ");
            builder.append(offsetY);
            builder.append('\n');
        }
        // Only an explicit false selects the hint that the app doesn't accept the protocol; true
        // or null get the not-running hint.
        return builder.append(Boolean.FALSE.equals(hasProtocol)
                ? "3 秒后还看得到这张卡：它不认这套协议，换悬浮版再试"
                : "3 秒后还看得到这张卡：它没在运行（点「打开」拉起），小米等系统还要给它开自启动、省电设成无限制")
                .toString();
    }

    public final boolean isShowing(String pkg) {
        // True only while the map is up for exactly this package and canShow still allows it.
        return shown && pkg != null && pkg.equals(currentPackage) && canShow();
    }

    public final void hideMap() {
        Handler handler = this.handler;
        // The pending tasks are cancelled and mapRect cleared even when nothing is shown, so none
        // of them runs after a hide.
        handler.removeCallbacks(hideRunnable);
        handler.removeCallbacks(timeoutRunnable);
        handler.removeCallbacks(focusRunnable);
        focusPackage = null;
        this.mapRect = null;
        if (!shown) {
            return;
        }
        shown = false;
        active = false;
        // The close broadcast is restricted to currentPackage through setPackage. The close task
        // is then re-armed for 800 ms, with closedPackage recording which package it concerns.
        context.sendBroadcast(new Intent("com.autonavi.plus.closemap").setPackage(this.currentPackage));
        String pkg = this.currentPackage;
        FloatMapTask close = closeRunnable;
        handler.removeCallbacks(close);
        closedPackage = pkg;
        handler.postDelayed(close, 800L);
    }

    public final boolean isInstalled(String pkg) {
        // Installed means PackageManager returns info for the name; null or empty names count as
        // not installed.
        if (pkg != null && !pkg.isEmpty()) {
            try {
                context.getPackageManager().getPackageInfo(pkg, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        return false;
    }

    public final boolean isViewShown() {
        View hint = this.view;
        // The card must be attached and visible through its whole ancestor chain, which isShown
        // checks.
        return hint != null && hint.isAttachedToWindow() && hint.isShown();
    }

    public final void notifyListeners() {
        ArrayList<WeakReference<Runnable>> listeners = this.listeners;
        // Walking backwards lets cleared references be removed by index without skipping an entry.
        // Live runnables are posted rather than run, so they run after this call returns.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            Runnable runnable = listeners.get(i).get();
            if (runnable == null) {
                listeners.remove(i);
            } else {
                handler.post(runnable);
            }
        }
    }

    public final void killPackage(String pkg) {
        // switchPackage runs first, so a map shown for another package is hidden and the kill
        // targets the new current package; the KillTask posted 800 ms later gets that package.
        switchPackage(pkg);
        try {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            if (activityManager != null) {
                activityManager.killBackgroundProcesses(this.currentPackage);
            }
        } catch (Throwable t) {
            StrBuild.log("kill: ", t, "LauncherFloatMap");
        }
        handler.postDelayed(new KillTask(4, this, this.currentPackage), 800L);
    }

    public final void showMap(boolean force) {
        Rect rect = this.mapRect;
        // With no target rectangle, nothing is sent.
        if (rect == null) {
            return;
        }
        Rect last = this.lastRect;
        // Unless forced, a map already shown at the same rectangle is not sent again.
        if (!force && shown && rect.equals(last)) {
            return;
        }
        boolean wasActive = active;
        Context context = this.context;
        // When an active map moves to a new rectangle, packages without the prefix tested here get
        // a close broadcast first; packages with it receive only the new showmap.
        if (wasActive && !rect.equals(last)) {
            String pkg = this.currentPackage;
            if (pkg == null || !pkg.startsWith("com.autonavi.")) {
                context.sendBroadcast(new Intent("com.autonavi.plus.closemap").setPackage(this.currentPackage));
            }
        }
        boolean activeBefore = active;
        // The extras named w and h carry rect.right and rect.bottom, the far edges rather than the
        // width and height. Example: (100,50)-(500,350) sends x=100, y=50, w=500, h=350.
        context.sendBroadcast(new Intent("com.autonavi.plus.showmap").setPackage(this.currentPackage)
                .putExtra("x", rect.left).putExtra("y", rect.top)
                .putExtra("w", rect.right).putExtra("h", rect.bottom));
        shown = true;
        active = true;
        shownAt = SystemClock.uptimeMillis();
        last.set(rect);
        AppHost host = hostWindow;
        Handler handler = this.handler;
        // The focus check is armed only on a show that follows an inactive state, and only while
        // the desktop window has focus; focusPackage stops canShow from hiding the map during its
        // 2.5 s wait.
        if (!activeBefore && host != null && host.rootView.hasWindowFocus()) {
            focusPackage = this.currentPackage;
            FloatMapTask focus = this.focusRunnable;
            handler.removeCallbacks(focus);
            handler.postDelayed(focus, 2500L);
        }
        // Every show restarts the 15 s timeout task.
        FloatMapTask timeout = timeoutRunnable;
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, 15000L);
    }

    public final void setObscured(boolean obscured) {
        // Repeating the same value neither logs nor notifies.
        if (obscured == this.obscured) {
            return;
        }
        this.obscured = obscured;
        FloatLog.log(obscured ? "无障碍看到别的画面盖住了地图位，悬浮地图收起"
                : "盖住地图位的画面挪开了，悬浮地图放回");
        notifyListeners();
    }

    public final boolean isFocusGrabbing() {
        // navPackages[0] always counts unless ignored. Other packages count while their focusTimes
        // mark is under ten minutes old, and an expired mark is removed on the first check after
        // it expires.
        if (navPackages[0].equals(this.currentPackage) && !ignoredPackages.contains(this.currentPackage)) {
            return true;
        }
        HashMap<String, Long> focusTimes = this.focusTimes;
        Long flaggedAt = focusTimes.get(this.currentPackage);
        if (flaggedAt == null) {
            return false;
        }
        // 标记 10 分钟内有效
        if (SystemClock.uptimeMillis() - flaggedAt < 600000L) {
            // Example: a mark at 1,000,000 ms uptime checked at 1,500,000 ms gives 500,000 <
            // 600,000, so the result is still true.
            return true;
        }
        focusTimes.remove(this.currentPackage);
        FloatLog.log("「会抢焦点」的记号过了 10 分钟作废，丢焦点照常收地图");
        return false;
    }

    public final void switchPackage(String pkg) {
        // A new package hides the old map and resets active, launched and hasRetried, so launch
        // and retry state starts fresh; a null or unchanged package leaves everything as it is.
        if (pkg != null && !pkg.equals(this.currentPackage)) {
            hideMap();
            this.currentPackage = pkg;
            active = false;
            launched = false;
            hasRetried = false;
        }
    }

    public final boolean canShow() {
        AppHost host = hostWindow;
        // A desktop that lost the window focus puts the map away, unless the map app took it: its
        // focus check (focusPackage) is still pending or has marked it.
        if (host != null && host.home.focusLost && !host.home.focusRestored && focusPackage == null
                && !isFocusGrabbing()) {
            return false;
        }
        // Apart from that case, the map shows only with no holds, nothing obscuring the slot, and
        // a host that exists and is in the foreground.
        return holdCount == 0 && !obscured && host != null && host.isForeground();
    }

    public final void wakeApp(String pkg) {
        // Makes pkg current and, if it is installed, launches it, then posts follow-up tasks at 5
        // s and at 7, 10 and 14 s.
        switchPackage(pkg);
        if (!isInstalled(this.currentPackage)) {
            return;
        }
        String target = this.currentPackage;
        Context context = this.context;
        PackageManager packageManager = context.getPackageManager();
        Intent intent = null;
        // For the first built-in map package, a fixed main activity is used when PackageManager
        // finds it; otherwise the package's launch intent is used, and when neither exists nothing
        // happens.
        if (target.equals(mapPackages[0])) {
            ComponentName name = new ComponentName(target, "com.autonavi.amapauto.MainMapActivity");
            try {
                packageManager.getActivityInfo(name, 0);
                intent = new Intent(Intent.ACTION_MAIN).setComponent(name);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        if (intent == null) {
            intent = packageManager.getLaunchIntentForPackage(target);
        }
        if (intent == null) {
            return;
        }
        launched = true;
        // shown is cleared before launching so a later showMap isn't skipped as a repeat of the
        // same rectangle.
        shown = false;
        try {
            // NEW_TASK is required because, when created through getInstance, the manager's
            // context is the application context, not an activity.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            StrBuild.log("wake: ", t, "LauncherFloatMap");
            // A failed start returns before any follow-up task is posted, while launched stays
            // true.
            return;
        }
        Handler handler = this.handler;
        handler.postDelayed(new FloatMapTask(this, 0), 5000L);
        // The three delayed tasks are new objects, so removeCallbacks on the shared task fields
        // doesn't cancel them.
        long[] delays = {7000L, 10000L, 14000L};
        for (long delay : delays) {
            handler.postDelayed(new FloatMapTask(this, 5), delay);
        }
    }

}
