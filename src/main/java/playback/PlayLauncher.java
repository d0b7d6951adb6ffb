package playback;

import android.content.Context;

/**
 * Starts playing a request on its target.
 */
public final class PlayLauncher {
    private PlayLauncher() {
    }

    public static void launch(Context context, String token, PlayRequest request) {
        throw new UnsupportedOperationException("unfinished");
    }
}
