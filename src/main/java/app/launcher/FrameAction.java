package app.launcher;

import android.graphics.Bitmap;
import android.text.Layout;
import android.view.View;
import android.widget.TextView;

import app.media.AppEntry;
import app.media.AppRepository;
import tasks.ResultCallback;

import java.util.ArrayList;

// Small posted jobs; kind selects the job and a, b hold its arguments.
public final class FrameAction implements Runnable {
    public final int kind;
    public final Object a;
    public final Object b;

    public FrameAction(int kind, Object a, Object b) {
        this.kind = kind;
        this.a = a;
        this.b = b;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 3:
                // Posted on the main handler, so the background result arrives on the main thread.
                ((ResultCallback) a).accept(b);
                break;
            case 9: {
                // Runs after layout: a label that fits on its one line needs no 展开 toggle.
                Layout layout = ((TextView) a).getLayout();
                // getLayout is null before the first layout pass, and the toggle then stays
                // visible. Only the last line is checked, because that is where the ellipsis
                // appears.
                if (layout != null && layout.getLineCount() > 0
                        && layout.getEllipsisCount(layout.getLineCount() - 1) == 0) {
                    ((TextView) b).setVisibility(View.GONE);
                }
                break;
            }
            case 21: {
                // Icon warm-up on the repository's executor. Loading happens outside the lock, so
                // readers are never held up by a slow icon.
                AppRepository repo = (AppRepository) a;
                for (AppEntry entry : (ArrayList<AppEntry>) b) {
                    synchronized (repo) {
                        // A cached package is skipped. If another thread stores it during the
                        // load, the later put wins.
                        if (repo.bitmapCache.containsKey(entry.packageName)) continue;
                    }
                    Bitmap icon = repo.loadIcon(entry.packageName);
                    synchronized (repo) {
                        repo.bitmapCache.put(entry.packageName, icon);
                    }
                }
                break;
            }
        }
    }
}
