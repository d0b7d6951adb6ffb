/*
 * Builds the settings page of downloadable tools, showing each tool's installed version, its
 * latest server version, its download or install state and the buttons that fit that state.
 * populate first starts a batch of version probes when nothing is loaded yet or the signed-in user
 * has changed. It then renders one card per visible ToolSpec from latestInfos, statusMessages, the
 * package manager and the per-package CacheEntry. Expand and collapse state lives in the static
 * expandedItems set, so it carries across re-renders. onResume schedules refreshTask after three
 * seconds, and onPause cancels it.
 */
package membership;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tasks.BatchAction;
import app.launcher.ClickDispatcher;
import launcher.DownloadClickListener;
import app.launcher.FrameAction;
import launcher.LaunchClickListener;
import launcher.RefreshRunnable;
import app.launcher.StrBuild;
import launcher.ToolRequest;
import app.media.CacheEntry;
import app.media.DeviceInfo;
import app.media.InstallPermission;
import app.media.ToolInfo;
import app.media.ToolRegistry;
import app.media.ToolSpec;
import ui.UiFactory;
import util.FileNameUtil;

import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.fyt7870.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class ToolsPage extends BasePage {
    /**
     * Holds one search entry of title, tag and keywords; its tag matches the single tag that
     * searchTags returns.
     */
    public static final String[][] searchIndex = {{"车机工具", "market",
            "usb 摄像头 倒车 音量 100 工具 应用 市场 安装 更新 carplay diplay 苹果 iphone 投屏 连接助手 wifi 蓝牙 中兴 语音 唤醒 小兴小兴 智慧语音 lsposed 播报 装不上 手动安装 安装包 存到下载文件夹 shizuku 真画中画 gps共享 gps 共享定位 手机定位 模拟位置"}};

    /**
     * Static, so expand state is shared by every ToolsPage instance. Raw package names track label
     * expansion, and "i:"-prefixed package names track the description panel.
     */
    public static final HashSet expandedItems = new HashSet();
    /**
     * Maps spec.key to the latest ToolInfo. populate only reads or clears this map, and an empty
     * map together with an empty statusMessages map triggers a new probe batch.
     */
    public final HashMap latestInfos = new HashMap();
    /**
     * Set while a probe batch is running so that re-renders do not start a second batch. While it
     * is set, cards without info show the "checking" text.
     */
    public boolean loading;
    /**
     * The user id the cached infos belong to, with -1 for logged out. It starts at Long.MIN_VALUE
     * so it never matches before the first batch.
     */
    public long lastUserId = Long.MIN_VALUE;
    /**
     * Maps spec.key to a message. An entry with no matching ToolInfo is rendered as "not found",
     * or as "log in to view" for account-only tools when logged out.
     */
    public final HashMap statusMessages = new HashMap();
    /**
     * Maps package names to the status TextView of each card whose download is in progress. It is
     * rebuilt on every populate.
     */
    public final HashMap statusViews = new HashMap();
    public final RefreshRunnable refreshTask = new RefreshRunnable(this, 8);

    public final HashSet pendingItems = new HashSet();

    public ToolsPage(SettingsActivity owner) {
        super(owner);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"market"};
    }

    @Override
    public final void populate(String query) {
        Context ctx = this.activity;
        final ToolSpec[] specs = ToolRegistry.tools;
        // Selects the section hint. It is empty when install permission is held, otherwise it
        // points to the permission setting or, if the device has no such setting, explains that
        // downloads go to the browser.
        boolean canInstall = InstallPermission.canInstall(ctx);
        section("车机工具", "装上的工具长按卡片可以卸载。"
                + (canInstall ? "" : DeviceInfo.hasInstallSetting()
                ? "先到「系统与工具 → 权限」里开「安装未知应用」才能直接安装，没开的话点「下载」会交给浏览器。" : "这个版本没有安装权限，点「下载」会交给浏览器。"));

        if (!this.account.isLoggedIn()) {
            hint("登录后才能下载、安装车机工具。");
            this.content.addView(UiFactory.button(ctx, "去登录", true, new PageActionListener(this, 0)), builder.topMargin(8));
        }

        // Reloads only when idle and either nothing is known yet or the login identity differs
        // from lastUserId. For example, signing in changes the id from -1 to the user's id and
        // forces a fresh batch.
        if (!this.loading && (this.latestInfos.isEmpty() && this.statusMessages.isEmpty()
                || this.lastUserId != (this.account.isLoggedIn() ? this.account.getUserIdLong() : -1L))) {
            this.loading = true;
            // Old messages are always discarded, but infos are kept unless the user changed, so
            // same-user refreshes still show the last known versions.
            this.statusMessages.clear();
            long userId = this.account.isLoggedIn() ? this.account.getUserIdLong() : -1L;
            if (userId != this.lastUserId) {
                this.latestInfos.clear();
            }
            this.lastUserId = userId;
            // A one-element array is handed to both callbacks of every request, so they all share
            // a single count of visible specs being probed.
            int[] remaining = new int[]{0};
            // Both loops index exactly ten specs, so ToolRegistry.tools must hold at least ten
            // entries.
            for (int i = 0; i < 10; i++) {
                if (specs[i].isVisible()) {
                    remaining[0]++;
                }
            }
            for (int i = 0; i < 10; i++) {
                ToolSpec spec = specs[i];
                if (spec.isVisible()) {
                    // A token is sent only for specs that need an account. Other tools are probed
                    // anonymously.
                    String token = spec.needsAccount() ? this.account.getString("token") : null;
                    ToolRequest request = new ToolRequest(19, spec, token);
                    String key = spec.key;
                    BatchAction.run(request, new ProbeCallback(this, key, remaining), new ProbeCallback(this, key, remaining));
                }
            }
        }

        this.statusViews.clear();
        for (int i = 0; i < 10; i++) {
            ToolSpec spec = specs[i];
            if (!spec.isVisible()) {
                continue;
            }
            String key = spec.key;
            ToolInfo info = (ToolInfo) this.latestInfos.get(key);
            String statusMsg = (String) this.statusMessages.get(key);
            String pkg = spec.packageName;
            // Stays -1 when the spec has no package or the package is not installed. Every later
            // "installed < 0" check means not installed.
            long installed = -1L;
            if (pkg != null && !pkg.isEmpty()) {
                try {
                    installed = ctx.getPackageManager().getPackageInfo(pkg, 0).getLongVersionCode();
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            String installedVer = null;
            try {
                installedVer = ctx.getPackageManager().getPackageInfo(pkg, 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            CacheEntry cache = ToolRegistry.cacheFor(pkg);

            // 已装版本不低于缓存安装包的版本时，删掉缓存文件
            if (cache.file != null && installed >= cache.versionCode) {
                cache.file.delete();
                cache.file = null;
            }
            // Drops the "installer opened" state once nothing is known about the server version or
            // the installed code has reached it.
            if (cache.installerOpened && (info == null || installed >= info.versionCode)) {
                cache.installerOpened = false;
            }

            // A tool that is not installed (-1) counts as having a newer version whenever any info
            // exists.
            boolean hasNewer = info != null && installed < info.versionCode;
            // The cached file is usable only if it exists on disk and matches the server's current
            // version code exactly.
            boolean cacheValid = cache.file != null && info != null && cache.versionCode == info.versionCode && cache.file.isFile();

            String sizeLine = "";
            if (info != null && info.sizeBytes > 0L) {
                // 3,670,016 bytes becomes "3.5 MB". Below 1 MiB the size is floored to whole KB
                // with a minimum of 1, so 500 bytes shows as "1 KB".
                String human = info.sizeBytes >= 1048576L
                        ? String.format(Locale.CHINA, "%.1f MB", info.sizeBytes / 1048576.0)
                        : Math.max(1L, info.sizeBytes / 1024L) + " KB";
                sizeLine = " · " + human;
            }

            final LinearLayout card = newRow();
            card.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(LinearLayout.VERTICAL);
            View name = UiFactory.boldText(ctx, spec.title, 16.0F, UiFactory.textPrimary);
            if (spec.description != null) {
                LinearLayout nameRow = new LinearLayout(ctx);
                nameRow.setOrientation(LinearLayout.HORIZONTAL);
                nameRow.setGravity(Gravity.CENTER_VERTICAL);
                nameRow.addView(name, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The "i:" prefix keeps this description toggle separate from the label toggle,
                // which uses the bare package name in the same set.
                final String infoKey = "i:" + pkg;
                ImageView icon = UiFactory.icon(ctx, R.drawable.ic_info, expandedItems.contains(infoKey) ? UiFactory.accentColor : UiFactory.mutedColor);
                FrameLayout target = new FrameLayout(ctx);
                target.setBackground(UiFactory.roundedBackground(ctx, 0, 16.0F));
                target.setContentDescription("展开说明：" + spec.title);
                target.addView(icon, new FrameLayout.LayoutParams(UiFactory.dp(ctx, 18.0F), UiFactory.dp(ctx, 18.0F), Gravity.CENTER));
                ClickDispatcher toggleInfo = new ClickDispatcher(14, this, infoKey);
                target.setOnClickListener(toggleInfo);
                name.setOnClickListener(toggleInfo);
                LinearLayout.LayoutParams targetLp = new LinearLayout.LayoutParams(UiFactory.dp(ctx, 32.0F), LinearLayout.LayoutParams.MATCH_PARENT);
                targetLp.leftMargin = UiFactory.dp(ctx, 2.0F);
                nameRow.addView(target, targetLp);
                textCol.addView(nameRow);
            } else {
                textCol.addView(name);
            }

            boolean notInstalled = installed < 0L;
            boolean descExpanded = expandedItems.contains(pkg);
            boolean hasNote = info != null && hasNewer && !info.note.isEmpty();
            // For tools that are not installed, the update note stays hidden behind the label's
            // expand toggle. For installed tools with an update, it is always shown.
            boolean noteNeedsExpand = notInstalled && hasNote;
            LinearLayout labelRow = new LinearLayout(ctx);
            labelRow.setOrientation(LinearLayout.HORIZONTAL);
            labelRow.setGravity(Gravity.TOP);
            TextView effect = UiFactory.text(ctx, spec.label, 13.0F, UiFactory.captionColor);
            labelRow.addView(effect, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
            if (notInstalled) {
                boolean labelExpanded = expandedItems.contains(pkg);
                if (!labelExpanded) {
                    effect.setMaxLines(1);
                    effect.setEllipsize(TextUtils.TruncateAt.END);
                }
                TextView toggle = UiFactory.text(ctx, labelExpanded ? "收起" : "展开", 13.0F, UiFactory.accentColor);
                int tp = UiFactory.dp(ctx, 10.0F);
                int tv = UiFactory.dp(ctx, 2.0F);
                toggle.setPadding(tp, tv, 0, tv);
                toggle.setOnClickListener(new ClickDispatcher(15, this, spec));
                labelRow.addView(toggle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // The posted action runs only for a collapsed label with no hidden note, after the
                // label has been attached.
                if (!labelExpanded && !noteNeedsExpand) {
                    effect.post(new FrameAction(9, effect, toggle));
                }
            }
            textCol.addView(labelRow);

            // The description panel appears only when the info icon's key is in expandedItems.
            if (spec.description != null && expandedItems.contains("i:" + pkg)) {
                TextView desc = UiFactory.text(ctx, spec.description, 12.0F, UiFactory.mutedColor);
                desc.setLineSpacing(0.0F, 1.3F);
                textCol.addView(desc);
            }

            int color;
            String statusLine;
            String installedTag = installed < 0L ? "未安装" : (installedVer != null ? "已安装 " + installedVer : "已安装 版本号 " + installed);
            final String unsupported = spec.unsupportedReason();
            boolean supported = unsupported == null;
            // Checks run in order, so an unsupported device beats an active download, which beats
            // an opened installer, which beats missing info, and so on. A non-negative progress
            // marks a running download.
            if (!supported) {
                color = UiFactory.warnColor;
                statusLine = installedTag + " · " + unsupported + "，这台机器装不了";
            } else if (cache.progress >= 0L) {
                color = UiFactory.accentColor;
                statusLine = StrBuild.format(cache.progress, "%", new StringBuilder("正在下载 "));
            } else if (cache.installerOpened) {
                color = UiFactory.accentColor;
                statusLine = "已打开系统安装器，按提示点「安装」";
            } else if (info == null) {
                color = UiFactory.mutedColor;
                statusLine = installedTag + (loading ? " · 正在查最新版本…"
                        : statusMsg != null ? spec.needsAccount() && !this.account.isLoggedIn() ? " · 登录后查看" : " · 查不到最新版本" : "");
            } else if (spec.needsAccount() && !info.freeToDownload && hasNewer) {
                color = UiFactory.warnColor;
                String lock = info.lockDays <= 0 ? " · 会员才能下载" :
                        StrBuild.format(info.remainDays, " 天）", new StringBuilder(" · 会员剩余超过 ").append(info.lockDays).append(" 天才能下载（现在剩 "));
                statusLine = (installed < 0L ? "未安装 · 最新 " + info.versionName : "有新版 " + info.versionName) + sizeLine + lock;
            } else if (installed < 0L) {
                color = UiFactory.mutedColor;
                statusLine = StrBuild.join(new StringBuilder("未安装 · 最新 "), info.versionName, sizeLine);
            } else if (hasNewer) {
                color = UiFactory.warnColor;
                statusLine = "有新版 " + info.versionName + "（本机 " + (installedVer != null ? installedVer : installed) + "）" + sizeLine;
            } else {
                color = UiFactory.mutedColor;
                statusLine = FileNameUtil.concat(installedTag, " · 已是最新");
            }
            final TextView statusText = UiFactory.text(ctx, statusLine, 12.0F, color);
            textCol.addView(statusText);
            // Only cards with a running download register their status line, keyed by package, so
            // the view can be reached without rebuilding the page.
            if (cache.progress >= 0L) {
                this.statusViews.put(pkg, statusText);
            }
            if (cache.errorText != null) {
                textCol.addView(UiFactory.text(ctx, cache.errorText, 12.0F, UiFactory.bodyColor));
            }

            // The save-to-downloads hint and button appear only for a valid, fully downloaded
            // newer package whose installer has not been opened.
            final boolean saveNeeded = supported && cacheValid && hasNewer && cache.downloaded && !cache.installerOpened;
            if (saveNeeded) {
                String where = cache.savedPath != null
                        ? StrBuild.join(new StringBuilder("安装包已存到："), cache.savedPath, "。打开车机的文件管理，点这个文件就能装。")
                        : "装不上的话：点「存到下载文件夹」，再用车机的文件管理打开它自己装。";
                TextView saveHint = UiFactory.text(ctx, where, 12.0F, UiFactory.captionColor);
                saveHint.setLineSpacing(0.0F, 1.3F);
                LinearLayout.LayoutParams shLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                shLp.topMargin = UiFactory.dp(ctx, 4.0F);
                textCol.addView(saveHint, shLp);
            }
            // hasNote already implies a newer version. A folded note shows only once the label is
            // expanded.
            if (hasNote && (!noteNeedsExpand || descExpanded)) {
                TextView history = UiFactory.text(ctx, info.note, 12.0F, UiFactory.mutedColor);
                history.setLineSpacing(0.0F, 1.3F);
                LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                noteLp.topMargin = UiFactory.dp(ctx, 4.0F);
                textCol.addView(history, noteLp);
            }
            card.addView(textCol, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));

            LinearLayout actions = new LinearLayout(ctx);
            actions.setOrientation(LinearLayout.VERTICAL);
            actions.setGravity(Gravity.END);
            LinearLayout.LayoutParams actionLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // Buttons are omitted while a download runs, when the device is unsupported or when no
            // info has arrived. Logged-out users with an update see a login button. Free,
            // non-account or up-to-date tools fall into the install or download branch, and locked
            // ones get a membership button.
            if (supported && cache.progress < 0L && info != null) {
                if (hasNewer && !this.account.isLoggedIn()) {
                    actions.addView(UiFactory.button(ctx, "登录后下载", installed < 0L, new PageActionListener(this, 1)), actionLp);
                } else if (!hasNewer || !spec.needsAccount() || info.freeToDownload) {
                    // A valid cache skips the download and offers install directly, plus a save
                    // button whose label reflects saving, already saved or not yet saved.
                    if (cacheValid && hasNewer) {
                        actions.addView(UiFactory.button(ctx, "立即安装", true, new InstallClickListener(this, spec, info, 0)), actionLp);
                        if (saveNeeded) {
                            LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            saveLp.topMargin = UiFactory.dp(ctx, 8.0F);
                            actions.addView(builder.button(cache.saving ? "正在存…" : cache.savedPath != null ? "再存一次" : "存到下载文件夹", new InstallClickListener(this, spec, info, 1)), saveLp);
                        }
                    } else if (hasNewer) {
                        String downloadLabel = installed < 0L ? "下载" : "下载更新";
                        actions.addView(UiFactory.button(ctx, downloadLabel, installed < 0L, new DownloadClickListener(this, spec, info, canInstall)), actionLp);
                    }
                } else {
                    // Shows "join" only when there is no day threshold and no remaining
                    // membership. Otherwise it shows "renew".
                    String joinLabel = info.lockDays <= 0 && info.remainDays <= 0 ? "开通会员" : "去续费";
                    actions.addView(UiFactory.button(ctx, joinLabel, installed < 0L, new PageActionListener(this, 2)), actionLp);
                }
            }

            Intent launch = null;
            // A launch intent is looked up only for installed, supported tools. Packages without a
            // launcher activity yield null and get no Open button.
            if (installed >= 0L && supported) {
                launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
            }
            if (launch != null) {
                View openBtn = UiFactory.button(ctx, "打开", false, new LaunchClickListener(this, launch, spec, 5));
                if (actions.getChildCount() == 0) {
                    actions.addView(openBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                } else {
                    // When another button already exists, the first one moves into a horizontal
                    // row with Open on its left, and that row goes back at index 0.
                    View primary = actions.getChildAt(0);
                    actions.removeViewAt(0);
                    LinearLayout row = new LinearLayout(ctx);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.addView(openBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    LinearLayout.LayoutParams gapLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    gapLp.leftMargin = UiFactory.dp(ctx, 8.0F);
                    row.addView(primary, gapLp);
                    actions.addView(row, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }

            // Only installed tools get the long-press handler, which matches the section hint that
            // long-pressing a card uninstalls it.
            if (installed >= 0L) {
                card.setOnLongClickListener(new LongClickDispatcher(0, this, spec));
            }
            // The action column is attached only if it holds at least one button, so the text
            // takes the full width otherwise.
            if (actions.getChildCount() > 0) {
                card.addView(actions, builder.margin(12));
            }
            this.content.addView(card, builder.topMargin(8));
        }

        boolean hasSetting = DeviceInfo.hasInstallSetting();
        ViewGroup header = newRow();
        header.addView(UiFactory.text(ctx, "这些工具从哪来", 13.0F, UiFactory.captionColor));
        this.content.addView(header, builder.topMargin(12));
        // The sentence is assembled from device checks, so tools absent on this device are left
        // out of the attribution text.
        addHelp("tool_src", "USB 倒车摄像头、音量工具" + (DeviceInfo.hasVoiceAssistant() ? "和中兴语音助手唤醒控制器" : "") + "由「星河工坊」提供，开机动画安装器、GPS共享" + (hasSetting ? "和青禾连接助手" : "") + "是青禾自己的" + (hasSetting && DeviceInfo.getSdkInt() >= Build.VERSION_CODES.Q ? "；Shizuku 是第三方开源工具，这里提供的是官方原版" : "") + "。青禾只负责查版本、下载和核对安装包是不是原厂的，装好之后各用各的。");
    }

    @Override
    public final void onPause() {
        // Cancels any pending refresh so it cannot fire while the page is hidden.
        this.root.removeCallbacks(this.refreshTask);
    }

    @Override
    public final void onResume() {
        // Schedules a single refresh three seconds after the page becomes visible. onPause removes
        // it again.
        this.root.postDelayed(this.refreshTask, 3000L);
    }
}
