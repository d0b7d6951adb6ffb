/*
 * Routes the click handling of many launcher screens through one listener class. Each instance
 * holds a numeric kind, a host object and one captured value, and onClick casts both objects to
 * the types that kind expects before acting. Most cases open a dialog, picker or page, or hand
 * work to BatchAction.run together with result handlers built from the same host. A few cases
 * change shared launcher state directly and then persist, commit or refresh it. The kind fixed at
 * construction decides the casts, so a mismatched target or extra only fails with a
 * ClassCastException when the view is clicked.
 */
package app.launcher;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.media.AppEntry;
import app.media.Catalog;
import app.media.CloneUtil;
import app.media.DeviceInfo;
import app.media.FontPackage;
import app.media.KeyLog;
import app.media.ResultHandler;
import app.media.ToolSpec;

import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.SettingsActivity;

import companion.Drawing;
import companion.Offer;

import editor.ComponentItem;
import editor.ComponentPicker;
import editor.EditorSession;
import editor.Overlay;
import editor.OverlayListener;
import editor.PanelController;
import editor.PendingAction;

import fonts.FontNames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.function.Consumer;
import java.util.function.Function;

import layout.LayoutEntry;

import membership.AppPickerDialog;
import membership.BackgroundTask;
import membership.CalibrationPage;
import membership.ChoiceAdapter;
import membership.CompanionCallback;
import membership.CompanionPage;
import membership.ComponentsPage;
import membership.DisplaySettingsPage;
import membership.FontStorePage;
import membership.HealthCheckPage;
import membership.KeyDiagnosticsPage;
import membership.MembershipPage;
import membership.MembershipCallback;
import membership.MembershipTask;
import membership.MicTestStarter;
import membership.MoreSettingsPage;
import membership.PageCallback;
import membership.PageRefresher;
import membership.PageTask;
import membership.PickAction;
import membership.SendResultHandler;
import membership.ToolsPage;
import membership.VoiceSettings;
import membership.WindowSettingsPage;

import org.json.JSONObject;

import playback.PlayLauncher;
import playback.PlayRequest;

import report.ReportBuilder;

import state.FontEntry;
import app.launcher2.LauncherState;
import app.launcher2.PickFilters;
import state.Plan;
import app.launcher2.StateStore;
import state.WindowSlot;

import app.playback.VoiceAssistant;

import tasks.BatchAction;

// 多个点击回调合成一类，按 kind 选择执行哪一个。
public final class ClickDispatcher implements View.OnClickListener {
    /**
     * Kinds 0 through 28 each have their own case; any other value falls to the default branch,
     * which hides a PanelController and opens the display settings.
     */
    public final int kind;       // 回调种类
    public final Object target;  // 宿主
    /**
     * Its type depends on kind (a Runnable, an EditText, a list, a JSON object, a button and more)
     * and it is cast without a check.
     */
    public final Object extra;   // 捕获的值
    public ClickDispatcher(int kind, Object target, Object extra) { this.kind = kind; this.target = target; this.extra = extra; }
    /**
     * Every case returns right after its own work, so no case falls through into the next.
     */
    @Override public final void onClick(View view) {
        switch (kind) {
            case 0: {
                final HomePanel p = (HomePanel) target;
                p.home.drawer.close();
                // The drawer is closed before the picker opens, and the Runnable captured in extra
                // is handed on to the pick handler together with the panel.
                p.home.appPicker.show("选一个音乐软件", new PickedAppHandler(p, (Runnable) extra), false);
                return;
            }
            case 1:
                {
                final HomePanel p = (HomePanel) target;
                // The text is read at click time, so it reflects whatever has been typed by then;
                // the account token is read in the same step and both go to PanelTask variant 0,
                // with PanelCallback variants 0 and 1 as the other two arguments of
                // BatchAction.run.
                String input = ((EditText) extra).getText().toString().trim();
                HomeActivity home = p.home;
                final String token = home.account.getString("token");
                home.drawer.close();
                BatchAction.run(new PanelTask(p, input, token, 0), new PanelCallback(p, 0), new PanelCallback(p, 1));
                return;
                }
            case 2:
                {
                final HealthCheckPage owner = (HealthCheckPage) target;
                // The captured raw list is turned into report text with the page's activity, and
                // the result is shown in a text view.
                String report = ReportBuilder.build(owner.activity, (ArrayList) extra);
                owner.showText("野菜桌面体检报告", report);
                return;
                }
            case 3:
                {
                final MembershipPage owner = (MembershipPage) target;
                owner.showText("野菜邀请码", (String) extra);
                return;
                }
            case 4:
                {
                final MembershipPage owner = (MembershipPage) target;
                        String v = ((EditText) extra).getText().toString().trim();
                        // An empty code stops here with a prompt, so no request is made; otherwise
                        // MembershipTask variant 1 carries the code and variant 3 carries the
                        // confirmation text.
                        if (v.isEmpty()) { owner.toast("先填好友的邀请码"); return; }
                        BatchAction.run(new MembershipTask(owner, v, 1),
                                new MembershipTask(owner, "绑好了", 3), new MembershipCallback(owner, 6));
                return;
                }
            case 5:
                {
                PickFilters page = (PickFilters) target;
                Function labeler = (Function) extra;
                AppPickerDialog.show(page.page, "选一个应用", new PickAction(page, labeler, 2));
                return;
                }
            case 6:
                {
                JSONObject json = (JSONObject) extra;
                CalibrationPage page = (CalibrationPage) target;
                PlayRequest request = new PlayRequest();
                request.autoPlay = true;
                // optString does not throw when the JSON has no id, unlike getString, so the play
                // request is built either way.
                request.itemId = json.optString("id");
                request.targetId = page.targetId;
                request.title = "校准动画";
                String token = page.account.getString("token");
                PlayLauncher.launch(page.activity, token, request);
                // The page is refreshed right after the launch call returns.
                page.refresh();
                return;
                }
            case 7:
                {
                String profile = (String) extra;
                final WindowSettingsPage p = (WindowSettingsPage) target;
                LauncherState s = p.store.state();
                int cur = s.defaultWindowFor(profile);
                final ArrayList<String> labels = new ArrayList<>();
                final ArrayList<Integer> windows = new ArrayList<>();
                // The two fixed choices use -1 and -2, which cannot collide with slot indices
                // starting at 0; labels and windows grow together so a chosen position maps
                // straight to a window code.
                labels.add("自动（挑一个空的或最久没用的窗口）"); windows.add(-1);
                labels.add("全屏打开（不进画中画）"); windows.add(-2);
                // Only slots from slotGroup(false) that are neither locked nor hidden are offered;
                // with slots 0, 1 and 2 where 1 is locked, the list reads auto, full screen,
                // window 1, window 3.
                for (Integer n : s.slotGroup(false).slotIndices()) {
                    int index = n;
                    WindowSlot[] slots = s.windowSlots();
                    if (slots[index].isLocked() || slots[index].isHidden()) continue;
                    // Slots are shown to the user counted from 1, while windows keeps the 0-based
                    // index.
                    labels.add((index + 1) + " 号窗口"); windows.add(n);
                }
                // If the stored default is not among the choices, for example a slot that is now
                // locked, indexOf gives -1 and Math.max preselects the automatic entry at position
                // 0.
                int next = windows.indexOf(cur);
                p.dialogs.newBuilder()
                        .setTitle(p.appRepository.getLabel(profile) + " 默认开在哪")
                        .setSingleChoiceItems(labels.toArray(new String[0]), Math.max(0, next),
                                new ChoiceListener(p, windows, profile, 1))
                        .setNegativeButton("取消", null).show();
                return;
                }
            case 8:
                {
                FontStorePage page = (FontStorePage) target;
                FontPackage f = (FontPackage) extra;
                // The file name is taken before the dialog opens and is passed with the package to
                // ChoiceListener variant 2, which only runs if the user confirms.
                String fn = f.fileName();
                page.dialogs.newBuilder()
                        .setTitle("删除「" + f.name + "」？")
                        .setMessage("用到它的地方改回默认字体。以后还能再下载。")
                        .setPositiveButton("删除", new ChoiceListener(page, f, fn, 2))
                        .setNegativeButton("取消", null).show();
                return;
                }
            case 9:
                {
                MoreSettingsPage page = (MoreSettingsPage) target;
                String[] pair = (String[]) extra;
                String name = pair[0], value = pair[1];
                SettingsActivity activity = page.activity;
                // A null key means the named setting does not exist in this build; the user gets a
                // toast and no task is started.
                String key = SettingsActivity.findSetting(name);
                if (key == null) { page.toast("这一版没有这一项"); return; }
                activity.runGuarded(new SettingTask(activity, key, name, value, 1));
                return;
                }
            case 10:
                {
                final WindowSettingsPage b = (WindowSettingsPage) target;
                final LayoutEntry entry = (LayoutEntry) extra;
                // Entries marked members-only are refused for non-members before anything is
                // edited, so the stored layout stays unchanged.
                if (entry.membersOnly && !b.account.isMember()) { b.toast("台前调度是会员功能，开通会员后可用"); return; }
                Task task = new Task(16, b, entry);
                // The change goes through store.edit with Task variant 16 carrying the chosen
                // entry.
                b.store.edit(task);
                return;
                }
            case 11:
                {
                DisplaySettingsPage page = (DisplaySettingsPage) target;
                FontEntry f = (FontEntry) extra;
                String id = f.id;
                // The title uses the font's display name looked up by id, while PageTask variant 5
                // receives the raw id for the deletion.
                String nm = FontNames.displayName(page.activity, id);
                page.dialogs.newBuilder()
                    .setTitle("删掉「" + nm + "」？")
                    .setMessage("用这个字体的地方回到默认黑体。")
                    .setPositiveButton("删掉", new PageTask(5, page, id))
                    .setNegativeButton("取消", null).show();
                return;
                }
            case 12:
                {
                ComponentsPage page = (ComponentsPage) target;
                final StateStore store = page.store;
                // Removing the key unhides the item; if the key is not in the set, remove changes
                // nothing but the commit still runs.
                store.state().hiddenItems.remove((String) extra);
                LauncherSync.commit(store, store.appContext);
                return;
                }
            case 13:
                {
                final ComponentsPage page = (ComponentsPage) target;
                PageCallback callback = new PageCallback(page, 1);
                Catalog catalog = (Catalog) extra;
                // One PageCallback is shared, reached through ResultHandler for the catalog result
                // and through Relay variant 15 as the third argument.
                BatchAction.run(new BackgroundTask(11), new ResultHandler(0, catalog, callback), new Relay(callback, 15));
                return;
                }
            case 14:
                {
                ToolsPage page = (ToolsPage) target;
                HashSet expanded = ToolsPage.expandedItems;
                String id = (String) extra;
                // Set.remove returns true only when the id was present, so a tap on an expanded
                // item collapses it and a tap on a collapsed one expands it; expandedItems is
                // static on ToolsPage, so this state outlives the page instance.
                if (!expanded.remove(id)) expanded.add(id);
                page.refresh();
                return;
                }
            case 15:
                {
                ToolsPage page = (ToolsPage) target;
                HashSet expanded = ToolsPage.expandedItems;
                String id = ((ToolSpec) extra).packageName;
                // The toggle is the same as the case above, but it is keyed by the tool's package name.
                if (!expanded.remove(id)) expanded.add(id);
                page.refresh();
                return;
                }
            case 16:
                ((ChoiceAdapter) target).onPick.accept((String) extra);
                return;
            case 17:
                {
                CompanionPage page = (CompanionPage) target;
                final Offer card = (Offer) extra;
                // Product id and price come from the tapped offer; the two texts after the price
                // are the waiting and done messages, and CompanionCallback variant 0 gets the
                // outcome.
                page.startPurchase(card.productId, "萌伴生成 · 买一次", "萌伴生成 · 1 次", card.price,
                        "等待付款…付完回到这里点「＋」生成", "买好了，点「＋」生成吧",
                        new CompanionCallback(page, 0));
                return;
                }
            case 18:
                {
                CompanionPage page = (CompanionPage) target;
                // PageTask variant 11 receives the drawing only when the user confirms the redraw.
                page.dialogs.newBuilder()
                .setTitle("免费重画一次？")
                .setMessage("这三辆就不要了。要重新传一张照片（照片还是只用这一次、不保存）；车头侧前方、整辆车入镜、车大一点画得最像。每辆车只能免费重画一次。")
                .setPositiveButton("重画", new PageTask(11, page, (Drawing) extra))
                .setNegativeButton("取消", null).show();
            return;}
            case 19:
                {
                CompanionPage page = (CompanionPage) target;
                // The new id is written into state first, so persist, notifyChanged and the store
                // refresh all see it; the page refresh comes last.
                StateStore store = page.store; store.state().companionId = (String) extra; store.persist(store.appContext); store.notifyChanged(); store.refresh();
                page.refresh();
                return;
                }
            case 20:
                {
                    KeyDiagnosticsPage page = (KeyDiagnosticsPage) target;
                    final Button sendBtn = (Button) extra;
                    StringBuilder sb = new StringBuilder("【录键诊断】\n");
                    StringBuilder lines = new StringBuilder();
                    // The lock on KeyLog.recent is held while the header, recent lines and
                    // suppressed count are copied, so code locking the same list cannot change it
                    // mid-copy.
                    synchronized (KeyLog.recent) {
                        for (String s : KeyLog.header) sb.append(s).append('\n');
                        for (String s : KeyLog.recent) lines.append(s).append('\n');
                        if (KeyLog.suppressed > 0) lines.append("（同一来源反复出现、认不出键的日志另有 "
                                + KeyLog.suppressed + " 行没写）\n");
                    }
                    // 日志太长时只保留最近的部分。
                    int max = Math.max(2000, 12000 - sb.length());
                    // Replacing the leading excess with the marker keeps the newest lines, so the
                    // body can exceed the budget by the marker's length.
                    if (lines.length() > max) lines.replace(0, lines.length() - max, "…前面截掉了\n");
                    sb.append(lines);
                    String body = sb.toString();
                    // 看日志里有没有认到键、新广播或日志的记录。
                    boolean diag = false;
                    synchronized (KeyLog.recent) {
                        // The scan stops at the first line holding any of the three markers.
                        for (String l : KeyLog.recent) if (l.contains(" 认到 ") || l.contains(" 新广播 ")
                                || l.contains(" 日志 ")) { diag = true; break; }
                    }
                    // True when no line matched, meaning the log holds no recognised key, new
                    // broadcast or log entry; this is passed to SendResultHandler.
                    boolean noKeyLog = !diag;
                    // The button is disabled and relabeled before sending starts; both
                    // SendResultHandler and Task variant 24 get the button back.
                    sendBtn.setEnabled(false);
                    sendBtn.setText("发送中…");
                    BatchAction.run(
                        new Task(23, body, page),
                            new SendResultHandler(sendBtn, page, noKeyLog, 1),
                            new Task(24, sendBtn, page));
                }
                return;
            case 21:
                {
                KeyDiagnosticsPage page = (KeyDiagnosticsPage) target;
                // The plan is opened with PageRefresher variant 1 so the page can be redrawn
                // afterwards.
                page.open((Plan) extra, new PageRefresher(page, 1));
                return;
                }
            case 22:
                {
                VoiceSettings page = (VoiceSettings) target;
                final ArrayList<String> pkgs = new ArrayList<>();
                final ArrayList<String> labels = new ArrayList<>();
                String current = (String) extra;
                // The empty package name stands for the automatic choice and always comes first.
                // pkgs and labels stay the same length, so a tapped position maps straight to a
                // package.
                pkgs.add(""); labels.add("自动" + (current.isEmpty() ? "　← 现在用的" : ""));
                // Clone packages and packages not installed on this device are skipped; the
                // current package gets the marker appended to its label.
                for (AppEntry r : (ArrayList<AppEntry>) page.appRepository.getAppsSnapshot()) {
                    if (CloneUtil.isClone(r.packageName)) continue;
                    if (!DeviceInfo.isInstalled(page.activity, r.packageName)) continue;
                    pkgs.add(r.packageName);
                    labels.add(String.valueOf(r.label) + (r.packageName.equals(current) ? "　← 现在用的" : ""));
                }
                page.dialogs.newBuilder()
                        .setTitle("导航用的地图")
                        .setItems(labels.toArray(new String[0]),
                                new PageTask(18, page, pkgs))
                        .setNegativeButton("取消", null).show();
                return;
                }
            case 23:
                {
                    VoiceSettings page = (VoiceSettings) target;
                    final VoiceAssistant voice = (VoiceAssistant) extra;
                    final int rounds = voice.micCount() + 1; // 系统默认加上每个麦克风各试一次
                    page.dialogs.newBuilder()
                    .setTitle("挑麦克风")
                    .setMessage("点「开始」后请一直对着车机说话（比如从一数到二十），" +
                    "野菜把系统默认和这台车机上的 " + voice.micCount() + " 个麦克风各听 2 秒，大约 "
                    + 2 * rounds + " 秒，以后用听得最清楚的那个。")
                    .setNegativeButton("取消", null)
                    .setPositiveButton("开始", new MicTestStarter(page, rounds, voice)).show();
                    return;
                }
            case 24:
                ((Activity) target).getSharedPreferences("shell", Context.MODE_PRIVATE).edit().putBoolean("autoSortBannerOff", true).apply();
                ((LinearLayout) extra).setVisibility(View.GONE);

                return;
            case 25:
                {
                final EditText et = (EditText) this.target;
                String cur = (String) this.extra;
                et.setText(cur);
                // The caret is moved to the end of the restored text.
                et.setSelection(cur.length());
                return;
                }
            case 26:
                {
                ComponentPicker picker = (ComponentPicker) this.target;
                // The selection is read before dismiss; if nothing was selected, the picker still
                // closes but the consumer is not called.
                ComponentItem comp = picker.selected;
                picker.dismiss();
                if (comp != null) ((Consumer) extra).accept(comp);
                return;
                }
            case 27:
                {
                final OverlayListener listener = ((Overlay) this.target).listener;
                // With no listener set, the tap does nothing.
                if (listener != null) {
                    listener.onSelected((String) extra);
                }
                return;
                }
            case 28:
                ((EditorSession) target).close();
                ((PendingAction) extra).run();
                return;
            default:
                ((PanelController) target).hide();
                DisplaySettingsPage.open((Context) extra, "immerse");
                return;
        }
    }
}
