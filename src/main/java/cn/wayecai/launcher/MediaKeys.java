package cn.wayecai.launcher;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

// Media transport for whatever app is playing: the keys go out as if pressed on the wheel.
public final class MediaKeys {
    public final Context context;

    public MediaKeys(Context context) {
        this.context = context;
    }

    public final void next() {
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    public final void previous() {
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    public final void playPause() {
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    // Down then up, as one press.
    public final void press(int keyCode) {
        // dispatchMediaKeyEvent goes to the app holding the active media session.
        AudioManager am = context.getSystemService(AudioManager.class);
        long now = SystemClock.uptimeMillis();
        // Down and up share one timestamp and repeat count 0, so receivers see a single short
        // press.
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0));
        am.dispatchMediaKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0));
    }
}
