package membership;

import app.media.ToolInfo;
import tasks.ErrorCallback;
import tasks.ResultCallback;

/**
 * Answer of one tool's version check: the info or the error is kept under key, and when the last
 * of the round (remaining is shared) is back, loading ends. The page redraws every time.
 */
public final class ProbeCallback implements ResultCallback, ErrorCallback {
    public final ToolsPage page;
    public final String key;
    /**
     * One counter shared by every callback of a round; it has to start at the number of probes.
     */
    public final int[] remaining;

    public ProbeCallback(ToolsPage page, String key, int[] remaining) {
        this.page = page;
        this.key = key;
        this.remaining = remaining;
    }

    @Override
    public final void accept(Object result) {
        page.latestInfos.put(key, (ToolInfo) result);
        done();
    }

    @Override
    public final void onError(String message, Exception error) {
        // The error text is kept under the same key the info would have used.
        page.statusMessages.put(key, message);
        done();
    }

    private void done() {
        // Only the callback that brings the count to zero ends loading; the others only redraw.
        if (--remaining[0] == 0) {
            page.loading = false;
        }
        page.refresh();
    }
}
