/*
 * Builds the account settings page. When signed out it shows only a QR-code login whose polling
 * task is started, replaced and cancelled here. When signed in it shows, in order, account and
 * membership status, PRO actions with coupon and notice cards, the invite-rebate section and the
 * device list. Invite and notice data live in static fields keyed by user id, so a rebuilt page
 * reuses them and refreshes them after 15 seconds. Background work is queued by handing three
 * action objects to BatchAction.run. onPause and onDestroy stop QR polling, and onResume restarts
 * it while the QR view is still on screen.
 */
package membership;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.IndexedAction;
import app.LogoutClick;
import app.launcher.ClickDispatcher;
import app.launcher.StrBuild;
import app.PageRunnable;
import app.QrStatusListener;
import app.Shortcuts;
import app.ViewAction;
import cn.wayecai.launcher.SettingsActivity;
import core.AccountState;
import tasks.BatchAction;
import core.BuildStatus;
import core.PurchaseSession;
import core.QrLoginStep;
import core.QrLoginTask;
import app.media.DeviceInfo;
import ui.UiFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MembershipPage extends BasePage {

    // ============ 邀请好友返利（登录用户才有）============
    // 邀请信息缓存进静态字段，离开 tab 再回来不用重拉；出错就停在那，不自动重试
    public static JSONObject inviteInfo;
    public static String inviteUserId;  // 缓存的属于哪个账号——账号变了得重新拉
    /**
     * Set in loadInvite before the fetch is queued. While it is true, further loadInvite calls
     * return at once, so rebuilding the page cannot stack duplicate requests.
     */
    public static boolean inviteLoading;
    /**
     * While non-null and nothing is cached, populate skips the automatic load and shows this text
     * with a retry button. loadInvite clears it before each fetch.
     */
    public static String inviteError;
    /**
     * Compared against SystemClock.elapsedRealtime, so it must be stamped with that clock and not
     * wall time. A gap of more than 15000 ms makes populate refresh in the background.
     */
    public static long inviteLoadedAt;

    // 会员区的优惠券和公告，按账号缓存，离开再回来不用重拉
    public static JSONObject noticeInfo;
    /**
     * Same keying rule as inviteUserId: a notice cache stored for another account is ignored.
     */
    public static String noticeUserId;
    /**
     * Guards against a second notice fetch while one is queued. populate sets it before calling
     * BatchAction.run.
     */
    public static boolean noticeLoading;
    /**
     * Also on the elapsedRealtime clock. The notice and coupon data is refetched once this is more
     * than 15 seconds old.
     */
    public static long noticeLoadedAt;

    // 搜索索引：[分区标题, 页面标签, 关键词]
    public static final String[][] searchIndex = {
            {"账号", "acct", "登录 会员 续费 兑换码 手机号 画中画 退出 修改密码 刷新登录状态 微信扫码 注册 其他登录方式"},
            {"PRO 会员", "acct", "PRO 会员权益 会员权益 权益 会员有什么 开通 续费 兑换码 台前调度 语音 云端存档 分享码 开机动画"},
            {"我的设备", "acct", "设备 下线 单设备 顶号"},
            {"邀请好友", "acct", "邀请 邀请码 好友 返利 提现 支付宝 绑定邀请码 我邀请的人 提现记录"},
    };

    // ============ 功能款项表 ============
    // 每行两格：[款项名, 怎么用]
    public static final String[][] FEATURE_GROUPS;
    /**
     * Its rows are the same array objects as FEATURE_GROUPS[0..3] and petAvatar, so writing into
     * an element of one row changes both tables.
     */
    public static final String[][] PRO_FEATURES;
    /**
     * Only petAvatar is shared here. The voice and cloud rows are separate arrays whose text
     * duplicates FEATURE_GROUPS[2] and [3], so wording changes must be made in both places.
     */
    public static final String[][] FREE_FEATURES;

    public boolean qrPending;
    /**
     * Non-null means a login poll is running. addQrLogin and onResume start a new one only when
     * this is null, and stopQrLogin nulls it.
     */
    public QrLoginTask qrTask;
    /**
     * Kept outside the view so addQrLogin can repaint the last code after the page is rebuilt.
     */
    public Bitmap qrBitmap;
    /**
     * Set only when zero, so pressing the refresh button keeps the original start time.
     * stopQrLogin resets it to 0.
     */
    public long qrStartedAt;                    // 扫码轮询起点
    /**
     * Cleared at the start of each login attempt. While true, setQr draws the image at 25%
     * opacity, and neither addQrLogin nor onResume restarts polling.
     */
    public boolean qrExpired;                   // 二维码已过期：旧图变淡
    public ImageView qrView;                    // 二维码控件
    public TextView statusView;                 // 扫码状态文字
    public boolean loginRefreshing;
    /**
     * Kept alongside qrBitmap so a freshly built status view shows the last status instead of
     * blank text.
     */
    public String statusText = "正在获取二维码…";
    /**
     * Posted 3 seconds after onResume restarts the QR login, and removed again in stopQrLogin.
     */
    public final PageRunnable refreshRunnable = new PageRunnable(this, 4);

    static {
        // A single row object placed in all three feature tables.
        String[] petAvatar = {"萌伴生成每月送 1 次",
                "传自家猫狗的照片画成宠物，或者传自己的照片、原创设定图画成二次元形象，会眨眼、会说话；开通会员后每月送 1 次（宠物、动漫、合照共用，新人试用期不送），用完可以按次购买。"};
        FEATURE_GROUPS = new String[][]{
                {"画中画不限个数", "地图、音乐、视频同时开在桌面上；到期后只留 1 个。"},
                {"台前调度", "一个大窗口加一排缩略图，点哪个换哪个；到期后只保留主屏那个窗口。"},
                {"语音",
                        "说一句就能切歌、导航、开应用、问天气，听不懂的交给大模型回答（新闻、油价这些也能问），「你好野菜」叫醒（要先在车机工具里装「野菜语音」）；到期后不能用。"},
                {"云端存档和分享码",
                        "布局和设置存到云端，换车一键恢复，还能生成分享码给别人；到期后旧存档还能用到本机，不能再存新的。"},
                {"开机动画每月免费 3 次", "用自己的图片或视频做开机画面；到期后按次付费。"},
                petAvatar,
        };
        // 与上表共用前四项
        PRO_FEATURES = new String[][]{
                FEATURE_GROUPS[0],
                FEATURE_GROUPS[1],
                FEATURE_GROUPS[2],
                FEATURE_GROUPS[3],
                petAvatar,
        };
        FREE_FEATURES = new String[][]{
                {"语音",
                        "说一句就能切歌、导航、开应用、问天气，听不懂的交给大模型回答（新闻、油价这些也能问），「你好野菜」叫醒（要先在车机工具里装「野菜语音」）；到期后不能用。"},
                {"云端存档和分享码",
                        "布局和设置存到云端，换车一键恢复，还能生成分享码给别人；到期后旧存档还能用到本机，不能再存新的。"},
                petAvatar,
        };
    }

    public MembershipPage(SettingsActivity activity) {
        super(activity);
    }

    // 优惠券提示文字；没有券或券已过期返回 null
    public static String couponText(JSONObject coupon, long now) {
        // Worked cases: no expires_at (optLong gives 0) yields the no-expiry sentence. 129600000
        // ms left (1.5 days) rounds up to (129600000 + 86399999) / 86400000 = 2 days. Under
        // 86400000 ms gives the "today" wording. Zero or negative time left returns null.
        String text = null;
        if (coupon != null) {
            String title = coupon.optString("title", "优惠券");
            long expiresAt = coupon.optLong("expires_at", 0L);
            if (expiresAt <= 0L) {
                text = StrBuild.concat("你有一张", title, "，开通时自动用上。");
            } else {
                long left = expiresAt - now;
                if (left > 0L) {
                    // 剩余天数向上取整
                    text = "你有一张" + title + "（" + (left < 86400000L ? "今天内有效"
                            : "还剩 " + (left + 86399999L) / 86400000L + " 天")
                            + "），开通时自动用上。";
                }
            }
        }
        return text;
    }

    /**
     * Zero or negative input, which optLong returns for a missing field, yields a dash. Other
     * values are formatted as month and day with Locale.CHINA in the device's default time zone,
     * using a new formatter on each call.
     */
    public static String formatDay(long time) {
        if (time <= 0L) {
            return "—";
        }
        return new SimpleDateFormat("M 月 d 日", Locale.CHINA).format(new Date(time));
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"acct"};
    }

    /**
     * Returns early while a fetch is pending. When the login has lapsed it records an error
     * instead of fetching, so populate shows the retry button rather than retrying on every
     * rebuild.
     */
    public final void loadInvite() {
        if (inviteLoading) {
            return;
        }
        AccountState account = this.account;
        if (!account.isLoggedIn()) {
            inviteError = "读不到邀请信息：登录已失效，请重新登录";
            return;
        }
        inviteLoading = true;
        inviteError = null;
        // The user id is captured now and passed to the fetch, so the result can be filed under
        // the account that asked for it even if the account changes meanwhile.
        String userId = account.getUserId();
        BatchAction.run(new AccountTask(this, 0), new AccountFetch(this, userId, 0), new AccountTask(this, 1));
    }

    /**
     * Appends a card-styled paragraph with 12/8 dp padding and 1.3 line spacing at the current end
     * of content, so the call order decides where the card appears.
     */
    public final void addNotice(String text) {
        int color = UiFactory.textPrimary;
        SettingsActivity activity = this.activity;
        TextView view = UiFactory.text(activity, text, 14.0F, color);
        view.setLineSpacing(0.0F, 1.3F);
        int horizontal = UiFactory.dp(activity, 12.0F);
        int vertical = UiFactory.dp(activity, 8.0F);
        view.setPadding(horizontal, vertical, horizontal, vertical);
        view.setBackground(UiFactory.roundedBackground(activity, UiFactory.cardColor, 12.0F));
        content.addView(view, builder.topMargin(10));
    }

    /**
     * Builds and shows the purchase dialog. Its root starts as price text (0), planHost (1), pay
     * QR (2) and pay status (3), and the plan picker is inserted at index 2 once the dialog is
     * showing. The price load is queued last, and PriceLoaded gets every view and shared holder it
     * needs to fill the dialog.
     */
    public final void showPurchaseDialog() {
        SettingsActivity activity;
        LinearLayout root = new LinearLayout(activity = this.activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView priceView = UiFactory.boldText(activity, "正在读取价格…", 18.0F, UiFactory.textPrimary);
        root.addView(priceView, Shortcuts.centeredParams(priceView, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout planHost = new LinearLayout(activity);
        planHost.setOrientation(LinearLayout.VERTICAL);
        root.addView(planHost, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout inviteBox = new LinearLayout(activity);
        inviteBox.setOrientation(LinearLayout.VERTICAL);
        // Starts hidden, and the invite code input inside it is optional.
        inviteBox.setVisibility(View.GONE);
        LayoutBuilder builder = this.builder;
        EditText inviteInput = builder.input("好友邀请码（选填）", false);
        // The invite code is typed in capitals.
        inviteInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        inviteBox.addView(inviteInput, builder.topMargin(0));
        inviteBox.addView(UiFactory.text(activity,
                "是好友邀请你来的就填他的码，第一次开会员之前才能填，填了不能改。",
                12.0F, UiFactory.mutedColor), builder.topMargin(4));
        planHost.addView(inviteBox, builder.topMargin(8));
        // inviteBox is handed to the ViewAction queued here and later to PriceLoaded, so
        // visibility changes come from those actions and not from this method.
        BatchAction.run(new AccountTask(this, 2), new ViewAction(inviteBox, 5), new IndexedAction(28));
        ImageView payQr = new ImageView(activity);
        payQr.setBackground(UiFactory.strokeRect(activity, UiFactory.surfaceColor, 12.0F, UiFactory.borderColor, 1.0F));
        payQr.setVisibility(View.GONE);
        int qrSize = builder.scaledSize(40, 220);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(qrSize, qrSize);
        params.topMargin = UiFactory.dp(activity, 12.0F);
        params.bottomMargin = UiFactory.dp(activity, 14.0F);
        root.addView(payQr, params);
        TextView payStatus = UiFactory.text(activity, "", 14.0F, UiFactory.textSecondary);
        root.addView(payStatus, Shortcuts.centeredParams(payStatus, Gravity.CENTER, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A new session is made for each dialog. DismissAction receives it, so closing the dialog
        // by any path reaches the session.
        PurchaseSession session = new PurchaseSession(account);
        AlertDialog dialog = dialogs.newBuilder().setTitle("开通野菜 PRO").setView(scrollWrap(root))
                .setNegativeButton("取消", null).create();
        // Registered before show(), so the cancel button, back and an outside touch all go through
        // the same dismiss handler.
        dialog.setOnDismissListener(new DismissAction(session, 0));
        dialog.show();
        // 选中的套餐和套餐选择器，供回调之间共享
        String[] selectedPlan = {""};
        PlanPicker[] pickerHolder = {null};
        PlanPicker picker = new PlanPicker(activity,
                new PlanSelected(this, payQr, priceView, payStatus, session, selectedPlan, dialog, pickerHolder));
        pickerHolder[0] = picker;
        // Index 2 places the picker between planHost and the pay QR, giving the order price,
        // planHost, picker, QR, status.
        root.addView(picker.root, 2, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        AccountTask before = new AccountTask(this, 3);
        PriceLoaded loaded;
        loaded = new PriceLoaded(this, priceView, planHost, selectedPlan, pickerHolder, payQr, session, dialog,
                payStatus, inviteBox, inviteInput);
        // Queued only after the dialog is showing and the picker is in place, so the price
        // callbacks find every view already attached.
        BatchAction.run(before, loaded, new PriceFailed(priceView, 0));
    }

    /**
     * Stores the bitmap and status before touching the views, so a later addQrLogin can replay
     * them. Either view may be null when the login section is not built.
     */
    public final void setQr(Bitmap bitmap, String status) {
        qrBitmap = bitmap;
        this.statusText = status;
        ImageView qrView = this.qrView;
        if (qrView != null) {
            qrView.setImageBitmap(bitmap);
            this.qrView.setAlpha(qrExpired ? 0.25F : 1.0F);
        }
        TextView statusView = this.statusView;
        if (statusView != null) {
            statusView.setText(status);
        }
    }

    /**
     * Cancels any previous task by setting its flag, detaching its listener and clearing its
     * handler queue, so a late result from an old code cannot overwrite the new one. It then
     * starts a fresh task through three QrLoginStep stages.
     */
    public final void startQrLogin() {
        QrLoginTask previous = this.qrTask;
        if (previous != null) {
            previous.cancelled = true;
            previous.listener = null;
            previous.handler.removeCallbacksAndMessages(null);
        }
        qrExpired = false;
        if (qrStartedAt == 0L) {
            qrStartedAt = System.currentTimeMillis();
        }
        this.qrTask = new QrLoginTask(account);
        // Clears the old image right away so a stale code is not shown while the new one is
        // fetched.
        setQr(null, "正在获取二维码…");
        QrLoginTask task = this.qrTask;
        task.listener = new QrStatusListener(this);
        task.cancelled = false;
        BatchAction.run(new QrLoginStep(task, 0), new QrLoginStep(task, 1), new QrLoginStep(task, 2));
    }

    /**
     * Mirrors the cancellation in startQrLogin and also nulls qrTask and resets the start time. As
     * a result addQrLogin or onResume will start a clean poll, and the pending refreshRunnable is
     * dropped.
     */
    public final void stopQrLogin() {
        QrLoginTask task = this.qrTask;
        if (task != null) {
            task.cancelled = true;
            task.listener = null;
            task.handler.removeCallbacksAndMessages(null);
        }
        this.qrTask = null;
        qrStartedAt = 0L;
        handler.removeCallbacks(refreshRunnable);
    }

    // Signed out, the page is the WeChat QR login; the views it draws are what setQr and onResume use.
    public final void addQrLogin() {
        section("登录", "用微信扫码登录；登录后才能开会员、邀请好友和管理设备。");
        // A new ImageView replaces any earlier one, so setQr and onResume always work on the view
        // now in content.
        qrView = new ImageView(activity);
        int qrSize = builder.scaledSize(40, 220);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(qrSize, qrSize);
        params.topMargin = UiFactory.dp(activity, 12.0F);
        content.addView(qrView, params);
        statusView = UiFactory.text(activity, statusText, 14.0F, UiFactory.textSecondary);
        content.addView(statusView, builder.topMargin(8));
        LinearLayout.LayoutParams again = builder.topMargin(8);
        again.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        // This button always starts a new code, and it is the only way out of the expired state,
        // since the automatic paths skip expired codes.
        content.addView(builder.button("换一张", v -> startQrLogin()), again);
        // Repaints whatever bitmap and status were stored, so a rebuild keeps the current code
        // instead of flashing the placeholder.
        setQr(qrBitmap, statusText);
        // An expired code stays until the user asks for a new one.
        if (qrTask == null && !qrExpired) {
            startQrLogin();
        }
    }

    @Override
    public final void populate(String query) {
        // Signed out, only the login section is built and every other section is skipped.
        if (!this.account.isLoggedIn()) {
            addQrLogin();
            return;
        }
        section("账号", null);
        StringBuilder phoneText = new StringBuilder();
        AccountState account = this.account;
        // The row value starts with the user id. The old-account note is appended only when prefs
        // hold no "phone" value, and an empty string is appended otherwise.
        StringBuilder withUser = phoneText.append(account.getUserId());
        SharedPreferences prefs = account.prefs;
        row("手机号",
                withUser.append(prefs.getString("phone", null) == null
                ? "（老账号，还没绑手机号）" : "").toString());
        boolean pro = account.isMember();
        ViewGroup content = this.content;
        LayoutBuilder builder = this.builder;
        SettingsActivity activity = this.activity;
        if (pro) {
            boolean lifetime = account.isLifetime();
            LinearLayout memberRow = builder.row();
            memberRow.setGravity(Gravity.CENTER_VERTICAL);
            memberRow.addView(UiFactory.text(activity, "会员", 15.0F, UiFactory.textSecondary), builder.weightParams());
            TextView badge = UiFactory.boldText(activity, lifetime ? "PRO 永久会员" : "PRO 会员", 15.0F,
                    lifetime ? UiFactory.theme.light ? UiFactory.darkText : -1 : UiFactory.proColor);
            badge.setBackground(lifetime
                    ? UiFactory.roundedBackground(activity, UiFactory.theme.light ? -2244468 : -5736417, 22.0F)
                    : UiFactory.chipBackground(activity, 22.0F, false));
            int horizontal = UiFactory.dp(activity, 14.0F);
            int vertical = UiFactory.dp(activity, 5.0F);
            badge.setPadding(horizontal, vertical, horizontal, vertical);
            memberRow.addView(badge);
            String remaining = lifetime ? "不用再续费"
                    : "还剩 " + account.daysLeft() + " 天（" + LayoutBuilder.formatDate(account.getExpiresAt()) + " 到期）";
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
            params.leftMargin = UiFactory.dp(activity, 10.0F);
            memberRow.addView(UiFactory.text(activity, remaining, 15.0F, UiFactory.textPrimary), params);
            content.addView(memberRow, builder.topMargin(10));
        } else {
            // A missing build status counts as "ok", so only the expiry check decides between the
            // expired text (expiresAt > 0, a membership existed) and not yet opened.
            BuildStatus status = account.getBuildStatus();
            String code;
            if (status != null) {
                code = status.code;
            } else {
                code = "ok";
            }
            row("会员",
                    "blocked_build".equals(code)
                    ? "这个安装包已被停用，会员不生效"
                    : "unofficial_build".equals(code)
                    ? "安装包不是官网那一份，会员不生效"
                    : "update_required".equals(code)
                    ? "版本太低，更新之后会员才生效"
                    : "must_change_password".equals(code)
                    ? "请先改密码，改完会员才生效"
                    : account.getExpiresAt() > 0L
                    ? "已到期 · 现在只能开 1 个画中画"
                    : "未开通");
        }
        // Each known build code adds one explanation below the row. blocked_build goes through
        // addHelp under its code name, while the other three use plain hints, and "ok" or an
        // unknown code adds nothing.
        if (!pro) {
            BuildStatus status = account.getBuildStatus();
            String code;
            if (status != null) {
                code = status.code;
            } else {
                code = "ok";
            }
            if ("blocked_build".equals(code)) {
                addHelp("blocked_build",
                        "这一份安装包被停用了（通常是流出去的破解或二次打包版本）。会员本身没问题，到 desk.example 重新下载覆盖安装即可，桌面配置和账号都不会丢；装完回这里点一下「刷新登录状态」。");
            } else if ("unofficial_build".equals(code)) {
                hint("这台设备上的野菜桌面不是官网那一份（经电脑、微信、网盘中转会改动安装包）。会员本身没问题：用这台车机打开 desk.example 重新下载覆盖安装，桌面配置和账号都不会丢；装完回这里点「刷新登录状态」。");
            } else if ("update_required".equals(code)) {
                hint("这个版本已经太旧。在 设置 → 野菜桌面 → 检查更新 里升级，或到 desk.example 重新下载。");
            } else if ("must_change_password".equals(code)) {
                hint("账号被要求改一次密码，改完会员立刻恢复。");
            }
        }
        // A lapsed login overrides every other state. Without PIP support the row is relabelled
        // and marked free, Integer.MAX_VALUE means unlimited, and any other limit is shown as a
        // count.
        int pipLimit = account.pipLimit();
        boolean pipSupported = DeviceInfo.supportsPip();
        // Passed to the logout and benefits handlers so they know which wording applies on this
        // device.
        boolean floatingMap = !pipSupported;
        row(!pipSupported ? "悬浮地图" : "画中画",
                !account.isLoginValid()
                ? "登录已过期，联网后点“刷新登录状态”"
                : !pipSupported ? "可以用（免费）"
                : pipLimit == Integer.MAX_VALUE ? "不限个数" : StrBuild.wrapInt(pipLimit, "可以开 ", " 个"));
        LinearLayout accountActions = builder.row();
        accountActions.addView(UiFactory.button(activity, "刷新登录状态", false, new AccountClick(this, 3)));
        accountActions.addView(UiFactory.button(activity, "修改密码", false, new AccountClick(this, 4)), gapParams());
        TextView logout = UiFactory.button(activity, "退出登录", false, new LogoutClick(this, floatingMap, 2));
        logout.setTextColor(UiFactory.dangerColor);
        logout.setBackground(UiFactory.ripple(activity,
                UiFactory.strokeRect(activity, UiFactory.backgroundColor, 12.0F, UiFactory.dangerColor, 1.2F), 12.0F));
        accountActions.addView(logout, gapParams());
        content.addView(builder.scroll(accountActions), builder.topMargin(12));
        // 登录有效期不足 5 天时提醒联网
        long loginExpiresAt = prefs.getLong("expiresAt", 0L);
        long loginLeft = loginExpiresAt - System.currentTimeMillis();
        if (loginExpiresAt > 0L && loginLeft < 432000000L) {
            hint("登录有效期到 " + LayoutBuilder.formatDate(loginExpiresAt) + "，" + Math.max(0L, loginLeft / 86400000L)
                    + " 天内需要联网一次（联网时自动顺延 10 天）。");
        }
        section("PRO 会员", null);
        // Lifetime members get no renew or redeem buttons. The benefits button is then first in
        // the row, so it takes plain params instead of the gap params.
        boolean lifetimePro = pro && account.isLifetime();
        LinearLayout proActions = builder.row();
        if (!lifetimePro) {
            proActions.addView(UiFactory.button(activity, pro ? "续费 PRO" : "开通 PRO", true, new AccountClick(this, 1)));
            proActions.addView(UiFactory.button(activity, "输入兑换码续期", false, new AccountClick(this, 2)), gapParams());
        }
        proActions.addView(UiFactory.button(activity, "会员权益", false, new BenefitsClick(this, pro, floatingMap, 3)),
                lifetimePro ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT) : gapParams());
        content.addView(builder.scroll(proActions), builder.topMargin(8));
        // The cached notices are drawn right away even when stale, while a refetch is queued if
        // none exist for this user or they are older than 15 seconds and no fetch is already
        // pending.
        if (!lifetimePro && account.isLoggedIn()) {
            String cachedUser = noticeUserId;
            JSONObject notices;
            if (cachedUser != null && cachedUser.equals(account.getUserId())) {
                notices = noticeInfo;
            } else {
                notices = null;
            }
            // 没缓存或缓存超过 15 秒才重新拉
            if (!noticeLoading && (notices == null || SystemClock.elapsedRealtime() - noticeLoadedAt > 15000L)) {
                noticeLoading = true;
                String userId = account.getUserId();
                BatchAction.run(new AccountTask(this, 4), new AccountFetch(this, userId, 2), new IndexedAction(29));
            }
            // The coupon card comes before the notice card. A coupon with no time left and a
            // notice with empty text both add nothing.
            if (notices != null) {
                String coupon = couponText(notices.optJSONObject("coupon"), System.currentTimeMillis());
                if (coupon != null) {
                    addNotice(coupon);
                }
                JSONObject notice = notices.optJSONObject("notice");
                if (notice != null && !notice.optString("text").isEmpty()) {
                    addNotice(notice.optString("text"));
                }
            }
        }
        section("邀请好友",
                "好友登录野菜后填你的邀请码，之后他每次开会员、续会员，你得实付金额的 10%，满 20 元能提现到支付宝。");
        // The invite details are built only when foldable returns true for the "invite_open"
        // state.
        if (foldable("invite_open", "邀请码、邀请记录和提现", "打开",
                "邀请好友")) {
            String cachedUser = inviteUserId;
            JSONObject invite;
            if (cachedUser != null && cachedUser.equals(account.getUserId())) {
                invite = inviteInfo;
            } else {
                invite = null;
            }
            // With nothing cached for this user, a load is attempted only when there is no
            // recorded error. inviteError is read after loadInvite because that call may set it.
            if (invite == null) {
                if (inviteError == null) {
                    loadInvite();
                }
                String error = inviteError;
                hint(error == null ? "正在读取…" : error);
                if (inviteError != null) {
                    content.addView(builder.button("再试一次", new AccountClick(this, 7)), builder.topMargin(6));
                }
            } else {
                // Cached data is drawn immediately, and a background refresh starts once it is
                // more than 15 seconds old.
                if (!inviteLoading && SystemClock.elapsedRealtime() - inviteLoadedAt > 15000L) {
                    loadInvite();
                }
                String code = invite.optString("code");
                LinearLayout codeRow = builder.row();
                codeRow.addView(UiFactory.text(activity, "我的邀请码", 15.0F, UiFactory.textSecondary),
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                TextView codeView = UiFactory.boldText(activity, code, 22.0F, UiFactory.accentColor);
                codeView.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                codeRow.addView(codeView);
                content.addView(codeRow,
                        Shortcuts.addTrailing(builder, 12, codeRow, builder.button("复制", new ClickDispatcher(3, this, code)), 10));
                JSONObject bound = invite.optJSONObject("bound");
                // A bound code shows who and when. Otherwise the bind input appears only if the
                // server allows binding, and with neither the section adds nothing.
                if (bound != null) {
                    row("我填的邀请码",
                            bound.optString("who") + " 的（" + formatDay(bound.optLong("at")) + "）");
                } else if (invite.optBoolean("can_bind")) {
                    LinearLayout bindRow = builder.row();
                    TextView bindInput = builder.input("好友的邀请码", false);
                    bindInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                    bindRow.addView(bindInput, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                    content.addView(bindRow,
                            Shortcuts.addTrailing(builder, 10, bindRow,
                                    builder.button("填好了", new ClickDispatcher(4, this, bindInput)), 8));
                    hint("是好友邀请你来的就填他的码，第一次开会员之前都能填，填了不能改。");
                }
                // All amounts are in fen and shown through yuan. Pending and withdrawn amounts are
                // appended only when above zero.
                int available = invite.optInt("available_fen");
                row("已邀请",
                        invite.optInt("invited") + " 人，其中 " + invite.optInt("paid_users")
                        + " 人开了会员");
                StringBuilder rebate = new StringBuilder("累计 ");
                rebate.append(BasePage.yuan(invite.optInt("earned_fen")));
                rebate.append(" 元 · 可提现 ");
                rebate.append(BasePage.yuan(available));
                rebate.append(" 元");
                if (invite.optInt("pending_fen") > 0) {
                    rebate.append(" · 待打款 ");
                    rebate.append(BasePage.yuan(invite.optInt("pending_fen")));
                    rebate.append(" 元");
                }
                if (invite.optInt("withdrawn_fen") > 0) {
                    rebate.append(" · 已到账 ");
                    rebate.append(BasePage.yuan(invite.optInt("withdrawn_fen")));
                    rebate.append(" 元");
                }
                row("返利", rebate.toString());
                boolean canWithdraw = invite.optBoolean("can_withdraw");
                LinearLayout withdrawRow = builder.row();
                TextView withdraw = UiFactory.button(activity,
                        canWithdraw ? "提现 " + BasePage.yuan(available) + " 元到支付宝"
                        : "提现到支付宝", canWithdraw, new WithdrawClick(this, canWithdraw, available, 2));
                // The handler is still attached, but disabling and dimming the button stops taps
                // while withdrawal is not allowed.
                if (!canWithdraw) {
                    withdraw.setEnabled(false);
                    withdraw.setAlpha(0.45F);
                }
                withdrawRow.addView(withdraw);
                withdrawRow.addView(UiFactory.button(activity, inviteLoading ? "正在刷新…" : "刷新", false,
                        new AccountClick(this, 0)), gapParams());
                content.addView(builder.scroll(withdrawRow), builder.topMargin(8));
                // A pending payout hint takes priority over the shortfall hint. Example: minimum
                // 2000 fen (the default when the field is missing) and available 1350 gives a
                // shortfall of 650 fen. A negative balance counts as 0, so the shortfall is the
                // full 2000.
                if (invite.optInt("pending_fen") > 0) {
                    hint("上一笔提现在处理，作者打款后会显示「已到账」，之后才能再申请。");
                } else if (!canWithdraw) {
                    int minWithdraw = invite.optInt("min_withdraw_fen", 2000);
                    hint("可提现满 " + BasePage.yuan(minWithdraw) + " 元才能申请，还差 "
                            + BasePage.yuan(minWithdraw - Math.max(0, available)) + " 元。");
                }
                JSONArray invitees = invite.optJSONArray("invitees");
                if (invitees != null && invitees.length() > 0) {
                    content.addView(UiFactory.boldText(activity, "我邀请的人", 14.0F, UiFactory.textSecondary),
                            builder.topMargin(16));
                    // At most 30 rows are drawn. With 45 invitees, 30 rows appear and the hint
                    // below reports 45.
                    for (int index = 0; index < Math.min(30, invitees.length()); index++) {
                        JSONObject invitee = invitees.optJSONObject(index);
                        if (invitee != null) {
                            row(invitee.optString("who"),
                                    new StringBuilder().append(formatDay(invitee.optLong("bound_at")))
                                    .append(" 填的码 · ")
                                    .append(invitee.optBoolean("member")
                                    ? "开了会员，返了 " + BasePage.yuan(invitee.optInt("rebate_fen"))
                                    + " 元" : "还没开会员").toString());
                        }
                    }
                    if (invitees.length() > 30) {
                        hint("只列最近 30 个，一共 " + invitees.length() + " 个。");
                    }
                }
                JSONArray withdrawals = invite.optJSONArray("withdrawals");
                if (withdrawals != null && withdrawals.length() > 0) {
                    content.addView(UiFactory.boldText(activity, "提现记录", 14.0F, UiFactory.textSecondary),
                            builder.topMargin(16));
                    // At most 5 records are drawn, with no overflow hint. "paid" and "rejected"
                    // have their own text, and any other status, including a missing one, reads as
                    // awaiting payment.
                    for (int index = 0; index < Math.min(5, withdrawals.length()); index++) {
                        JSONObject record = withdrawals.optJSONObject(index);
                        if (record != null) {
                            String state = record.optString("status");
                            String stateText = "paid".equals(state) ? "已到账"
                                    : "rejected".equals(state) ? "退回了：" + record.optString("note")
                                    : "等作者打款";
                            row(formatDay(record.optLong("at")) + " · " + BasePage.yuan(record.optInt("fen")) + " 元",
                                    stateText);
                        }
                    }
                }
            }
        }
        section("我的设备",
                "登录过的设备。让某台下线后，它需要重新登录才能用画中画。");
        DeviceList devices = this.devices;
        // A load starts only when there is no list and none is running. With no list, the hint is
        // the loading text while a load runs and empty otherwise.
        if (devices.items == null && !devices.loading) {
            devices.load(this);
        }
        if (devices.items == null) {
            hint(devices.loading ? "正在读取…" : "");
        } else {
            for (int index = 0; index < devices.items.length(); index++) {
                JSONObject device = devices.items.optJSONObject(index);
                if (device != null) {
                    ViewGroup deviceRow = newRow();
                    ViewGroup info = Shortcuts.linear(LinearLayout.VERTICAL, activity);
                    info.addView(UiFactory.boldText(activity, device.optString("name"), 16.0F, UiFactory.textPrimary));
                    TextView lastSeen = UiFactory.text(activity,
                            "最近使用 " + LayoutBuilder.formatDate(device.optLong("last_seen")),
                            12.0F, UiFactory.textSecondary);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.topMargin = UiFactory.dp(activity, 4.0F);
                    info.addView(lastSeen, params);
                    deviceRow.addView(info, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
                    // The current device gets a label instead of a button. Every other device gets
                    // an offline button carrying its id, which is 0 if the field is missing.
                    if (device.optBoolean("current")) {
                        deviceRow.addView(UiFactory.text(activity, "本机", 13.0F, UiFactory.accentColor));
                    } else {
                        long id = device.optLong("id");
                        deviceRow.addView(smallButton("下线", new DeviceOfflineClick(this, id)));
                    }
                    content.addView(deviceRow, builder.topMargin(8));
                }
            }
        }
    }

    @Override
    public final void onPause() {
        // Stops polling while the page is hidden. onResume decides whether to start it again.
        stopQrLogin();
    }

    @Override
    public final void onDestroy() {
        stopQrLogin();
    }

    @Override
    public final void onResume() {
        View qrView = this.qrView;
        // 二维码还在界面上、没在轮询且没过期时重新开始扫码登录
        if (qrView != null && qrView.isAttachedToWindow() && qrTask == null && !qrExpired) {
            startQrLogin();
            handler.postDelayed(refreshRunnable, 3000L);
        }
    }
}
