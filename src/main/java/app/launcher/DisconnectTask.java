package app.launcher;

import android.media.browse.MediaBrowser;

// Posted to drop a media browser connection once it is no longer needed.
public final class DisconnectTask implements Runnable {
    public final MediaBrowser browser;
    public final int kind;

    public DisconnectTask(MediaBrowser browser, int kind) {
        this.browser = browser;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Any other kind does nothing.
        switch (kind) {
            case 28:
                try {
                    // Catching Throwable keeps a failing disconnect from breaking the handler that
                    // posted this task.
                    browser.disconnect();
                } catch (Throwable t) {
                    // The other app may already be gone; there is nothing left to release then.
                    StrBuild.log("disconnect: ", t, "SongPlayer");
                }
                break;
        }
    }
}
