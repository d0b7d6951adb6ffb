package cn.wayecai.launcher;

import android.content.Intent;

// Runs the quick-action keys ("@…") that neither the control panel nor its tiles handle themselves.
public final class HomeActions {
    public final HomeActivity home;

    public HomeActions(HomeActivity home) {
        this.home = home;
    }

    public final void handle(String key) {
        switch (key) {
            case "@settings":
                home.startActivity(new Intent(home, SettingsActivity.class));
                break;
            case "@syshome":
                home.goSystemHome();
                break;
            // An unknown key is named in a toast rather than ignored.
            default:
                home.showToast("这个快捷键没有用处：" + key);
                break;
        }
    }
}
