package membership;

import app.launcher2.LauncherState;
import cn.wayecai.launcher.YecaiApp;

// The live launcher state of the app's single store, for code that has no page or activity at hand.
public final class ConfigProvider {
    private ConfigProvider() {
    }

    public static LauncherState get() {
        // Nothing is cached here; each call asks the store again. YecaiApp.instance must already
        // be set.
        return YecaiApp.instance.stateStore.state();
    }
}
