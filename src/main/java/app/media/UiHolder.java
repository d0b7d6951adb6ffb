package app.media;

import android.content.Context;
import android.media.AudioManager;

public final class UiHolder {
    private UiHolder() {
    }

    // One step of the media volume; flags are AudioManager flags (1 shows the system volume bar).
    public static void adjustVolume(Context context, int direction, int flags) {
        AudioManager audio = context.getSystemService(AudioManager.class);
        if (audio != null) {
            // Only the music stream changes. Zero or a negative direction lowers; there is no way
            // to keep the level.
            audio.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    direction > 0 ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, flags);
        }
    }
}
