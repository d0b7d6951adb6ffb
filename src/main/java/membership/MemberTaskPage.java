package membership;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import app.launcher.ClickDispatcher;
import app.launcher.LauncherSync;
import app.launcher.TaskRunnable;
import app.launcher2.TaskEntry;
import app.launcher2.TaskParser;
import cn.wayecai.launcher.SettingsActivity;
import ui.UiFactory;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

// 任务: the user's tasks and their steps.
public final class MemberTaskPage extends BasePage {
    // The steps a task can hold: the saved "do" value, then what the page shows.
    static final String[][] STEPS = {{"home", "回到桌面"}, {"nav", "打开导航"}, {"music", "放音乐"}, {"wait", "等 3 秒"}};

    public MemberTaskPage(SettingsActivity activity) {
        super(activity);
    }

    @Override
    public final String[] searchTags() {
        return new String[]{"tasks"};
    }

    @Override
    public final void populate(String query) {
        List<TaskParser> tasks = store.state().tasks;
        section("任务", tasks.isEmpty() ? "还没有任务" : "一个任务按顺序做它的每一步");
        for (TaskParser task : tasks) {
            StringBuilder steps = new StringBuilder();
            for (TaskEntry e : task.entries) {
                steps.append(steps.length() == 0 ? "" : " → ").append(label(e.json.optString("do")));
            }
            LinearLayout row = newRow();
            row.addView(UiFactory.text(activity, task.name + "：" + (steps.length() == 0 ? "还没有步骤" : steps),
                    15.0F, UiFactory.textPrimary), builder.weightParams());
            row.addView(builder.button("加一步", v -> pickStep(task)), gapParams());
            content.addView(row, builder.topMargin(8));
        }
        content.addView(builder.button("新建任务", v -> {
            tasks.add(new TaskParser("任务 " + (tasks.size() + 1)));
            LauncherSync.commit(store, store.appContext);
            refresh();
        }), builder.topMargin(12));
    }

    private static String label(String step) {
        for (String[] s : STEPS) {
            if (s[0].equals(step)) return s[1];
        }
        return step;
    }

    // A tapped choice (ClickDispatcher 16) becomes the task's last step (TaskRunnable 10), then is saved.
    private void pickStep(TaskParser task) {
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        AlertDialog[] dialog = new AlertDialog[1];
        ChoiceAdapter adapter = new ChoiceAdapter(value -> {
            dialog[0].dismiss();
            new TaskRunnable(this, task, new TaskEntry(new JSONObject(Collections.singletonMap("do", value))), 10).run();
            LauncherSync.commit(store, store.appContext);
        });
        for (String[] s : STEPS) {
            list.addView(UiFactory.optionRow(activity, s[1], false, new ClickDispatcher(16, adapter, s[0])));
        }
        dialog[0] = dialogs.newBuilder().setTitle("加一步").setView(scrollWrap(list)).setNegativeButton("取消", null).show();
    }
}
