package panel;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.launcher.AppHost;
import app.launcher2.LauncherLayouts;
import app.media.CloneUtil;
import app.media.MediaLibrary;
import cn.wayecai.launcher.HomeActivity;
import cn.wayecai.launcher.MediaKeys;
import cn.wayecai.launcher.YecaiApp;

/**
 * Media actions shared by the control panel's tiles, and the tiles a desktop tool is shown as.
 */
public final class ActionUtils {
    private ActionUtils() {
    }

    // The app that plays now, else the chosen music app, else the first music app installed.
    public static void openMedia(Context context, MediaLibrary library) {
        // With several apps playing, the one chosen depends on the map's iteration order.
        String pkg = library.nowPlaying.isEmpty() ? null : library.nowPlaying.keySet().iterator().next();
        if (pkg == null) pkg = YecaiApp.instance.stateStore.state().musicApp;
        // An empty saved choice is treated the same as no choice.
        if (pkg == null || pkg.isEmpty()) pkg = YecaiApp.instance.repository.firstInstalled(LauncherLayouts.musicPackages);
        // A missing package, a missing launch intent and a failed start all lead to the same
        // toast.
        if (!launch(context, pkg)) {
            Toast.makeText(context, "没找到音乐软件，先装一个或在设置里选一个", Toast.LENGTH_SHORT).show();
        }
    }

    /** Starts playback when paused and pauses it when playing, in whatever app plays. */
    public static void play(Context context, MediaKeys player) {
        player.playPause();
    }

    /** Null when pkg has no launcher activity in this profile. */
    public static Intent launchIntent(Context context, String pkg) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity.
        return pkg == null || pkg.isEmpty() ? null : context.getPackageManager().getLaunchIntentForPackage(pkg);
    }

    public static boolean launch(Context context, String pkg) {
        Intent intent = launchIntent(context, pkg);
        return intent != null && CloneUtil.startIntent(context, intent);
    }

    /** The tile of a desktop tool ("media", "shortcuts", "quick:…"); null for a tool shown by name only. */
    public static View toolView(HomeActivity home, String tool) {
        // tool must not be null, because equals is called on it.
        if (tool.equals("media")) return new MediaTile(home, YecaiApp.instance.mediaLibrary);
        if (tool.equals("shortcuts")) return new ShortcutPanel(home, home.actions);
        // substring(6) drops the six characters of "quick:", so "quick:wifi,bt" passes "wifi,bt".
        if (tool.startsWith("quick:")) return new ControlPanel(home, new AppHost(home, home.workspace), tool.substring(6));
        return null;
    }
}
