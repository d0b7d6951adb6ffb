package app.playback;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Connection to the recognition engine app «野菜语音». status: below 0 not connected, 1 connected
 * but too old, 0 or 2 and up usable.
 */
public final class VoiceEngine {
    public final Context context;
    public volatile int status = -1;

    public VoiceEngine(Context context) {
        this.context = context;
    }

    public static boolean hasPackage(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Connects; the callback (may be null) runs once the outcome is known.
    public void register(Runnable callback) {
        throw new UnsupportedOperationException("unfinished");
    }
}
