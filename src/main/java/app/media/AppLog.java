package app.media;

import android.util.Log;

public final class AppLog {
    private AppLog() {
    }

    // Failures that are only worth a log line; the caller carries on.
    public static void error(String tag, Throwable t) {
        // String.valueOf turns a null message into the text "null".
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }
}
