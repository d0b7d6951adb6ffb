/*
 * Turns a click on a settings row into a SettingsTask for that row's value, which is handed to the
 * activity's runGuarded method.
 */
package app.launcher;

import android.view.View;

import cn.wayecai.launcher.SettingsActivity;

// Click listener for settings rows; mode picks which settings task runs for value.
public final class SettingsClickListener implements View.OnClickListener {
    public final int mode;
    public final SettingsActivity activity;
    public final String value;

    public SettingsClickListener(SettingsActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        SettingsActivity activity = this.activity;
        String value = this.value;
        // Listener modes and task codes are offset: mode 0 builds task 1, mode 1 builds task 2,
        // and any other mode, negative ones included, builds task 0.
        switch (mode) {
            case 0: {
                activity.runGuarded(new SettingsTask(activity, value, 1));
                break;
            }
            case 1: {
                activity.runGuarded(new SettingsTask(activity, value, 2));
                break;
            }
            default: {
                activity.runGuarded(new SettingsTask(activity, value, 0));
                break;
            }
        }
    }
}
