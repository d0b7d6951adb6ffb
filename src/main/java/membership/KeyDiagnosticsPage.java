package membership;

import android.os.Build;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import app.launcher.ClickDispatcher;
import app.launcher2.ActionParser;
import app.media.KeyLog;
import cn.wayecai.launcher.SettingsActivity;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import state.Plan;
import ui.UiFactory;

// 录键诊断: what the car keys send, and sending that log to the author.
public final class KeyDiagnosticsPage extends BasePage {
    // Names of ActionParser.TAP_ACTIONS, in the same order.
    static final String[] ACTION_LABELS = {"回桌面", "不做事", "返回", "最近任务", "语音助手", "控制面板", "应用抽屉"};
    // The last key recorded on this page; it can be mapped right away.
    public String lastKey;

    public KeyDiagnosticsPage(SettingsActivity activity) {
        super(activity);
        // Keys that no view uses reach the page while it is shown; each goes into the log.
        root.addOnUnhandledKeyEventListener((v, event) -> record(event));
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"keys"};
    }

    @Override
    public final void populate(String query) {
        section("录键诊断", "按几下方向盘或面板上的键，这里记下野菜认到了什么。认不出的键把日志发给作者，下一版就能认。");
        String[] lines;
        synchronized (KeyLog.recent) {
            lines = KeyLog.recent.toArray(new String[0]);
        }
        // The page shows the newest lines; the whole log goes with the send.
        hint(lines.length == 0 ? "还没有记录，先按几下要映射的键"
                : String.join("\n", Arrays.copyOfRange(lines, Math.max(0, lines.length - 20), lines.length)));
        Button send = new Button(activity);
        send.setText("把日志发给作者");
        send.setOnClickListener(new ClickDispatcher(20, this, send));
        send.setTextColor(0xFFFFFFFF);
        send.setBackground(UiFactory.roundedBackground(activity, UiFactory.accentColor, 12.0F));
        LinearLayout.LayoutParams params = builder.topMargin(10);
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        content.addView(send, params);
        section("按键映射", "给认到的键指定按下去做什么。");
        for (JSONObject map : store.state().keyMaps) {
            String key = map.optString("key");
            addValueRow(key, actionLabel(map.optString("action")), "改", new ClickDispatcher(21, this, new Plan(key)));
        }
        if (lastKey != null) {
            addValueRow("刚按的键", lastKey, "映射", new ClickDispatcher(21, this, new Plan(lastKey)));
        }
    }

    // Opens the key mapping plan for editing; done runs when it is closed.
    public final void open(Plan plan, PageRefresher done) {
        String current = "";
        for (JSONObject map : store.state().keyMaps) {
            if (plan.key.equals(map.optString("key"))) current = map.optString("action");
        }
        dialogs.newBuilder().setTitle("「" + plan.key + "」按下去做什么")
                .setSingleChoiceItems(ACTION_LABELS, Arrays.asList(ActionParser.TAP_ACTIONS).indexOf(current), (d, which) -> {
                    // One map per key: the new choice replaces the old one.
                    store.edit(s -> {
                        s.keyMaps.removeIf(m -> plan.key.equals(m.optString("key")));
                        s.keyMaps.add(new JSONObject(Map.of("key", plan.key, "action", ActionParser.TAP_ACTIONS[which])));
                    });
                    d.dismiss();
                })
                .setNegativeButton("取消", null).setOnDismissListener(d -> done.run()).show();
    }

    private static String actionLabel(String action) {
        int i = Arrays.asList(ActionParser.TAP_ACTIONS).indexOf(action);
        return i < 0 ? action : ACTION_LABELS[i];
    }

    // Key downs only, not their repeats; the key goes on to whoever handles it after the page.
    private boolean record(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) return false;
        lastKey = KeyEvent.keyCodeToString(event.getKeyCode());
        String time = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date());
        synchronized (KeyLog.recent) {
            if (KeyLog.header.isEmpty()) {
                KeyLog.header.add("车机：" + Build.MANUFACTURER + " " + Build.MODEL + "，Android " + Build.VERSION.RELEASE);
            }
            KeyLog.recent.add(time + " 认到 " + lastKey + "（" + event.getKeyCode() + "）");
            if (KeyLog.recent.size() > 200) KeyLog.recent.removeFirst();
        }
        refresh();
        return false;
    }
}
