package app.playback;

import android.os.Handler;
import android.os.Looper;

// Runs one spoken exchange; its pending timeout lives on this handler.
public final class SpeechTrigger {
    public final Handler handler = new Handler(Looper.getMainLooper());
}
