/*
 * Applies one keyed setting on the settings activity when run with kind 1, then confirms the
 * change with a short toast naming the setting.
 */
package app.launcher;

import android.widget.Toast;

import cn.wayecai.launcher.SettingsActivity;

// Applies one named setting from the 更多设置 page and says which one changed.
public final class SettingTask implements Runnable {
    public final SettingsActivity activity;
    public final String key;
    public final String name;
    public final String value;
    public final int kind;

    public SettingTask(SettingsActivity activity, String key, String name, String value, int kind) {
        this.activity = activity;
        this.key = key;
        this.name = name;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                activity.applySetting(key, value);
                Toast.makeText(activity, "已改好：" + name, Toast.LENGTH_SHORT).show();
                // The page is refreshed only after the setting is applied, so it redraws with the
                // new value; other kinds do nothing.
                activity.page.refresh();
                break;
        }
    }
}
