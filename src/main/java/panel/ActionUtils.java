package panel;

import android.content.Context;

import app.media.MediaLibrary;
import cn.wayecai.launcher.MediaKeys;

/**
 * Media actions shared by the control panel's tiles.
 */
public final class ActionUtils {
    private ActionUtils() {
    }

    public static void openMedia(Context context, MediaLibrary library) {
        throw new UnsupportedOperationException("unfinished");
    }

    /** Starts playback when paused and pauses it when playing, in whatever app plays. */
    public static void play(Context context, MediaKeys player) {
        player.playPause();
    }
}
