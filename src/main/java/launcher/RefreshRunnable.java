package launcher;

import android.widget.TextView;

import app.media.CacheEntry;
import app.media.ToolRegistry;
import membership.ToolsPage;

/**
 * Periodic refresh of the car-tools page (kind 8): rewrites the progress texts of running
 * downloads, and rebuilds the page once a download has ended. It reposts itself until the page
 * stops polling.
 */
public final class RefreshRunnable implements Runnable {
    public final ToolsPage page;
    public final int kind;

    public RefreshRunnable(ToolsPage page, int kind) {
        this.page = page;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 8: {
                boolean ended = false;
                // Keys go through the same cacheFor lookup the download writes progress to.
                for (Object key : page.statusViews.keySet()) {
                    CacheEntry cache = ToolRegistry.cacheFor((String) key);
                    // Negative progress means no download is running, or one has just ended.
                    if (cache.progress >= 0) {
                        ((TextView) page.statusViews.get(key)).setText("正在下载 " + cache.progress + "%");
                    } else {
                        ended = true;
                    }
                }
                // Rebuilding clears statusViews, so it runs after the loop.
                if (ended) {
                    page.refresh();
                }
                // Posted on root again each time, one second later; only removing it from root
                // stops the cycle.
                page.root.postDelayed(this, 1000L);
                return;
            }
        }
    }
}
