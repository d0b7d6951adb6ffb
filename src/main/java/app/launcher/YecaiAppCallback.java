/*
 * Refreshes the app list from the repository's current app snapshot whenever the worker reports it
 * is ready.
 */
package app.launcher;

import cn.wayecai.launcher.YecaiApp;

import worker.ReadyListener;

public final class YecaiAppCallback implements ReadyListener {
    public final YecaiApp app;

    public YecaiAppCallback(YecaiApp app) {
        this.app = app;
    }

    @Override
    public final void onReady() {
        app.appList.update(app.repository.getAppsSnapshot());
    }
}
