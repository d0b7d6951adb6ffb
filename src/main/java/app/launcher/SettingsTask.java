package app.launcher;

import cn.wayecai.launcher.SettingsActivity;
import cn.wayecai.launcher.YecaiApp;
import membership.AppPickerDialog;

// The three actions of a settings row, picked by SettingsClickListener's mode: value is the setting's key.
public final class SettingsTask implements Runnable {
    public final SettingsActivity activity;
    public final String value;
    public final int kind;

    public SettingsTask(SettingsActivity activity, String value, int kind) {
        this.activity = activity;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // A package setting: the picked app becomes its value.
                AppPickerDialog.show(activity.page, "选一个地图应用", pkg -> apply(pkg));
                // The picker returns at once; apply and its refresh run later, when an app is
                // picked.
                break;
            case 1:
                // Steps of 10, as in 30 becoming 20 here or 40 below. No bound is applied at this
                // point.
                apply(String.valueOf(YecaiApp.instance.settingsStore.number(value) - 10));
                break;
            case 2:
                apply(String.valueOf(YecaiApp.instance.settingsStore.number(value) + 10));
                break;
        }
    }

    // Applied the way every keyed setting is, so what FloatMapManager reads next is the new value; the row shows it.
    private void apply(String v) {
        new TaskRunnable(activity, value, v, 4).run();
        activity.page.refresh();
    }
}
