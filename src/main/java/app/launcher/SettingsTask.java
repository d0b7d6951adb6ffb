package app.launcher;

import cn.wayecai.launcher.SettingsActivity;

// The three actions of a settings row, picked by SettingsClickListener's mode.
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
                throw new UnsupportedOperationException("unfinished");
            case 1:
                throw new UnsupportedOperationException("unfinished");
            case 2:
                throw new UnsupportedOperationException("unfinished");
        }
    }
}
